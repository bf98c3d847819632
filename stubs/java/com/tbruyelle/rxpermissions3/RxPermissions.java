// Stand-in for RxPermissions' com.tbruyelle.rxpermissions3.RxPermissions (the library is not
// served by any registry): asks the framework for the permissions not yet granted, through a
// headless child fragment, and reports the combined result as an RxJava 3 Observable.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public class RxPermissions {

    private static final String TAG = "RxPermissionsRequest";

    private final Fragment fragment;

    public RxPermissions(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Emits one Permission, granted when all the given permissions are granted. Permissions
     * already granted are not asked again; when all are, the answer comes at once.
     */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emitter.onNext(new Permission(true));
                emitter.onComplete();
                return;
            }
            RequestFragment request = new RequestFragment();
            request.emitter = emitter;
            request.permissions = missing.toArray(new String[0]);
            fragment.getChildFragmentManager().beginTransaction().add(request, TAG).commitAllowingStateLoss();
        });
    }

    /** Headless fragment that asks for the permissions once and removes itself with the answer. */
    public static class RequestFragment extends Fragment {

        private final ActivityResultLauncher<String[]> launcher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        ObservableEmitter<Permission> emitter;
        String[] permissions;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Re-created by the framework after the request that made it was gone.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            launcher.launch(permissions);
        }

        private void onResult(Map<String, Boolean> result) {
            boolean granted = !result.isEmpty() && !result.containsValue(Boolean.FALSE);
            if (emitter != null) {
                emitter.onNext(new Permission(granted));
                emitter.onComplete();
                emitter = null;
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
