/*
 * Drives the regional-information tab of a stored station through the shelter index screen. It
 * first checks that the index page's web content carries button links under a host built from the
 * device UUID. It then taps the map-search, disaster-information and "button_x" buttons in turn
 * and checks which modal each one presents. Back is pressed between taps so that each tap starts
 * with no modal open.
 */
package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.tapTab;
import static jp.minodex.jcc.JCCTestSupport.top;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.CommonsFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.java.util.Util;
import jp.minodex.jcc.container.JCCTwitterContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCGGShelterIndexFragmentTest {

    /** The GG shelter index tab's page buttons present their screens (Twitter, disaster information, map search). */
    @Test
    public void shelterIndexButtonsPresentTheirScreens() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        JCCGGShelterIndexFragment index = (JCCGGShelterIndexFragment) top(tapTab(activity, activity.getString(R.string.home_regional_info_label)));
        WebView webView = index.getView().findViewById(R.id.web_view);
        // The host is the lowercased Util.MD5 of the stored UUID, so matching on it checks that
        // the page was built with this install's value and not only that the button name appears
        // somewhere.
        String prefix = "https://" + Util.MD5(UserDefaults.getInstance().getUUID()).toLowerCase();
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(prefix + "/button_x"));

        // No modal may be open before the first tap, or the instanceof checks below could see a
        // screen left over from launch.
        assertNull(activity.getModal());
        tapShelterButton(activity, "button_map_search");
        assertTrue(top(activity.getModal()) instanceof HomeFragment);
        activity.onBackPressed();
        assertNull(activity.getModal());
        tapShelterButton(activity, "button_disaster_info");
        assertTrue(top(activity.getModal()) instanceof CommonsFragment);
        activity.onBackPressed();
        tapShelterButton(activity, "button_x");
        // The two buttons above are checked through the top fragment of their modal, while this
        // button's modal is itself the container class.
        assertTrue(activity.getModal() instanceof JCCTwitterContainerFragment);
    }
}
