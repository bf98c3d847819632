package jp.minodex.guide;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.sensor.CoreLocationManager;
import localserver.LocalServer;

/** Shared steps of the guide list and form tests: the app started at Kamakura, waits, rows. */
public final class GuideTests {

    /** The controller of the activity the last start() made (to pause and resume it). */
    public static ActivityController<MainActivity> controller;

    private GuideTests() { }

    /** MainActivity started by Robolectric, with the map location at Kamakura city hall. */
    public static MainActivity start() {
        LocalServer.start();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Location location = new Location("test");
        location.setLatitude(35.3192);
        location.setLongitude(139.5467);
        CoreLocationManager.getInstance().setMapViewLocation(location);
        return activity;
    }

    /** Taps the tab bar's button of this title and returns the tab's container. */
    public static BaseContainerFragment tapTab(MainActivity activity, String title) {
        ViewGroup tabBar = activity.findViewById(R.id.tab_bar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            if (title.contentEquals(((TextView) tabBar.getChildAt(i)).getText())) tabBar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getCurrentTabContainer();
    }

    /** Runs the main looper until the condition holds (background requests post back to it). */
    public static void waitUntil(BooleanSupplier condition) {
        // counted in sleeps: Robolectric's clock stands still while the looper idles
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (i > 750) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The fragment on top of a container's own stack (the fragment_container or container_framelayout). */
    public static Fragment top(BaseContainerFragment container, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return container.getChildFragmentManager().findFragmentById(id);
    }

    /** The list view a list screen added to its list_layout (null before it is built). */
    public static ListView list(View root) {
        ViewGroup layout = root.findViewById(R.id.list_layout);
        return layout.getChildCount() == 0 ? null : (ListView) layout.getChildAt(layout.getChildCount() - 1);
    }

    /** Number of rows the screen's list shows, 0 before it is built. */
    public static int rows(View root) {
        ListView list = list(root);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The row view of a position, as the list draws it. */
    public static View row(View root, int position) {
        ListView list = list(root);
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    /** Position of the first row whose title shows the text, -1 when none does. */
    public static int find(View root, String title) {
        for (int i = 0; i < rows(root); i++) {
            TextView t = row(root, i).findViewById(R.id.title);
            if (t != null && t.getText().toString().equals(title)) return i;
        }
        return -1;
    }

    /** Taps the row of a position, as a user does. */
    public static void tap(View root, int position) {
        row(root, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The navigation title a screen shows. */
    public static String title(View root) {
        return ((TextView) root.findViewById(R.id.navigation).findViewById(R.id.navigation_title).findViewById(R.id.title)).getText().toString();
    }
}
