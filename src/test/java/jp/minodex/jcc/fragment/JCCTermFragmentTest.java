/*
 * Opens settings, then the about-app screen and its caution row, and waits for JCCTermFragment. It
 * checks that the web view shows exactly the term field of the stations response, fetched again
 * here through HttpClient. It then presses the right button and waits until no modal remains.
 */
package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapSettingsRow;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static jp.minodex.jcc.JCCTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.jcc.net.JCCURLStringFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCTermFragmentTest {

    /** Settings → about the app → caution shows the terms of stations.json over the tabs until agreed to. */
    @Test
    public void termsShownUntilAgreed() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tapSettingsRow(activity, R.id.pref_about_app);
        // The about-app screen is the top fragment of the current tab container, and its caution
        // row is clicked through its content_view.
        top(activity.getCurrentTabContainer()).getView().findViewById(R.id.about_app_user_caution).findViewById(R.id.content_view).performClick();
        JCCTermFragment term = waitForFragment(activity, JCCTermFragment.class);
        WebView webView = (WebView) ((ViewGroup) term.getView().findViewById(R.id.web_layout)).getChildAt(0);
        // The stations address is fetched the same way the app does, so the expected text comes
        // from the served JSON instead of a copy in the test.
        String served = new JSONObject(HttpClient.getString(JCCURLStringFactory.URLForStations())).getString("term");
        // The whole data passed to loadDataWithBaseURL must equal the term text, not merely
        // contain it.
        assertEquals(served, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        term.getView().findViewById(R.id.right_button).performClick();
        // Agreeing removes the terms modal asynchronously, so the test waits for it.
        waitFor("the terms to go", () -> activity.getModal() == null);
    }
}
