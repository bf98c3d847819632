/*
 * Base fragment that starts and stops a loading indicator and stacks error overlays, for offline
 * state or a failed reverse geocoding, on top of its root view. Subclasses must assign the view
 * field, since every method reads it, and overlays are added only when that view is a FrameLayout.
 * setupOnline removes both overlays and then calls onResume directly, so the subclass's loading
 * code runs again.
 */
package jp.minodex.core.fragment;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;

public class CoreFragment extends Fragment {


    /** このFragmentに対応したタイトル文字列
     */
    public String navigationTitleText = null;
    /**
     * The latest inflated overlays, kept so they can later be removed from the root view; each is
     * null until its setup method runs.
     */
    public FrameLayout failedReverseGeocoding = null;
    public FrameLayout offline = null;

    /** Viewのインスタンス
     * */
    public View view;

    public void presentIndicator() {

        if (view == null) {

            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }

        // The indicator is optional, and a layout without this id makes the call do nothing.
        ActivityIndicatorView activityIndicatorView = view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {

            activityIndicatorView.start();
        }
    }

    public void hideIndicator() {

        if (view == null) {

            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }

        ActivityIndicatorView activityIndicatorView = view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {

            activityIndicatorView.stop();
        }
    }

    public String getNavigationTitleText() {

        return this.navigationTitleText;
    }

    // --------------------------------------------------------------------------------
    // Public method
    // --------------------------------------------------------------------------------

    public void removeFailedReverseGeocodingIfNeeded() {

        //リバースエラー表示を削除する
        if (failedReverseGeocoding != null) {

            ((FrameLayout)view).removeView(failedReverseGeocoding);
        }
    }

    public void setupFailedReverseGeocoding(String status) {

        if (!(view instanceof FrameLayout)) {

            return;
        }

        // Without an attached activity there is no inflater, so nothing is shown.
        if (getActivity() == null || getActivity().getLayoutInflater() == null) {

            //エラー
            return;
        }

        //エラー表示のレイヤーを作成する
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, so addView later gives it FrameLayout's default MATCH_PARENT
        // size and it covers the whole root.
        this.failedReverseGeocoding = (FrameLayout)inflater.inflate(R.layout.failed_reverse_geocoding, null);

        //ナビゲーションの見た目を作る
        LinearLayout navigation = this.failedReverseGeocoding.findViewById(R.id.navigation_title);
        TextView title = navigation.findViewById(androidx.media.R.id.title);
        // Set navigationTitleText before this call, since the title is set now and is not updated
        // if the field changes later.
        title.setText(this.navigationTitleText);

        //エラーメッセージに応じて画像を選択する
        int errorImage = R.drawable.failed_reverse_geocoding;
        // Status strings are matched exactly, so null or any unlisted status, such as
        // "UNKNOWN_ERROR", keeps the generic image.
        if (status != null) {

            if (status.equals("ZERO_RESULTS")) {

                //見つからなかったとき
                errorImage = R.drawable.failed_reverse_geocoding_zero_results;
            }
            else if (status.equals("OVER_QUERY_LIMIT")) {

                //使いすぎ
                errorImage = R.drawable.failed_reverse_geocoding_over_query_limit;
            }
            else if (status.equals("REQUEST_DENIED")) {

                //なんか知らないけどダメだったとき
                errorImage = R.drawable.failed_reverse_geocoding_request_denied;
            }
            else if (status.equals("INVALID_REQUEST")) {

                //リクエストが不正なとき
                errorImage = R.drawable.failed_reverse_geocoding_invalid_request;
            }
        }

        //エラーレイヤー画像を更新する
        ImageView errorImageLayer = failedReverseGeocoding.findViewById(R.id.error_image);
        errorImageLayer.setImageResource(errorImage);

        //エラーレイヤーを登録する
        ((FrameLayout)view).addView(failedReverseGeocoding);
    }

    public void setupOffline() {

        if (!(view instanceof FrameLayout)) {

            // -- FrameLayoutじゃなきゃ表示できない
            return;
        }

        //エラー表示のレイヤーを作成する
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The overlay is added as the last child, so it draws above the existing content of the
        // root.
        this.offline = (FrameLayout) inflater.inflate(R.layout.core_fragment_offline, null);
        ((FrameLayout) view).addView(offline);
    }

    public void setupOnline() {

        if (!(view instanceof FrameLayout)) {

            // -- FrameLayoutじゃなきゃ表示できない
            return;
        }

        // -- オフラインのレイヤーを解除する
        if (offline != null) {

            ((FrameLayout) view).removeView(offline);
        }

        // -- リバースエラーを削除する
        removeFailedReverseGeocodingIfNeeded();

        // -- なんか再ロードする
        onResume();
    }

}
