package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.find;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCTermFragmentTest {

    /** Job 10: the terms are shown over the tabs until agreed to. */
    @Test
    public void termsShownUntilAgreed() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        activity.presentJCCTerm("<html><body>利用規約の本文</body></html>");
        JCCTermFragment term = find(activity.getSupportFragmentManager(), JCCTermFragment.class);
        WebView webView = (WebView) ((ViewGroup) term.getView().findViewById(R.id.web_layout)).getChildAt(0);
        assertEquals("<html><body>利用規約の本文</body></html>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        term.getView().findViewById(R.id.right_button).performClick();
        waitFor("the terms to go", () -> activity.getModal() == null);
    }
}
