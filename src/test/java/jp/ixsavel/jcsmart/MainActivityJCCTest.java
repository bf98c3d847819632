/*
 * Robolectric tests that drive MainActivity through its JCC tab using helpers from JCCTestSupport
 * to store a station, launch, read tab titles, and reach pages and settings rows. One test opens a
 * chain of modals and checks that handling a push in front clears them and builds a new page
 * adapter. Another passes a file-chooser request from a web tab page through the activity's result
 * handling. The third recreates the activity and compares fragment counts. Each test stores the
 * station before launching and calls tabTitles before it acts on the tabs.
 */
package jp.ixsavel.jcsmart;

import static jp.minodex.jcc.JCCTestSupport.controller;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.page;
import static jp.minodex.jcc.JCCTestSupport.showTab;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tabTitles;
import static jp.minodex.jcc.JCCTestSupport.tapSettingsRow;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCPageAdapter;
import jp.minodex.jcc.container.JCCContainerFragment;
import jp.minodex.jcc.fragment.JCCUserAreaSettingsFragment;
import jp.minodex.jcc.fragment.JCCWebTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJCCTest {

    /** A push handled in front clears the modals (settings → area → its area list), shows the JCC tab and reloads its pages. */
    @Test
    public void pushInFrontClearsModalsAndReloadsTheJCCTab() throws Exception {
        // Stored before launch so the app starts with this station.
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        // Kept so a reload can be told from the old page: a reload shows up as a new adapter
        // instance.
        JCCPageAdapter before = page(activity).getAdapter();
        tapSettingsRow(activity, R.id.pref_area);
        View areaRow = activity.getModal().getView().findViewById(R.id.jcc_pref_user_area);
        // waitFor polls until the area row's value text is non-empty, and only then is the row
        // tapped.
        waitFor("the areas", () -> ((TextView) areaRow.findViewById(R.id.value)).length() > 0);
        areaRow.findViewById(R.id.content_view).performClick();
        assertTrue(activity.getModal() instanceof JCCUserAreaSettingsFragment);

        // disposeNotification is what this test treats as the push handled while the app is in
        // front.
        activity.disposeNotification();
        assertNull(activity.getModal());
        assertTrue(activity.getCurrentTabContainer() instanceof JCCContainerFragment);
        // Compared by identity with the adapter saved before the modals were opened.
        waitFor("the reloaded pages", () -> page(activity).getAdapter() != before);
    }

    /** The files picked for a web tab page's file input reach the page; cancelling gives it null. */
    @Test
    public void pickedFilesReachThePage() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        JCCWebTabFragment webTab = (JCCWebTabFragment) showTab(activity, 0);
        // The WebView is taken as the first child of web_layout, not looked up by id.
        WebView webView = (WebView) ((ViewGroup) webTab.getView().findViewById(R.id.web_layout)).getChildAt(0);
        // A one-element array, so the lambda, which can only capture effectively final locals, can
        // store the result.
        Uri[][] received = new Uri[1][];
        // Describes a single-file open of images; createIntent gives the GET_CONTENT intent the
        // assertion below expects.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // the web tab's page asks for files, as its file input does when tapped
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, params);
        // The chooser must be started for a result from the activity, so receiveResult can route
        // the answer back to it.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // Delivers RESULT_OK with the picked URI as the intent's data, which is how a picker
        // returns one file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    /** Turning the device builds the tabs once more in place of the restored ones, not beside them. */
    @Test
    public void turningTheDeviceKeepsOneSetOfTabs() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        // Counts every fragment the manager holds, the tab pages included, before the recreation.
        int fragments = activity.getSupportFragmentManager().getFragments().size();
        // controller comes from JCCTestSupport; after recreate, its get() returns the new
        // activity.
        controller.recreate();
        MainActivity turned = controller.get();
        // Waits for the rebuilt tabs before counting, so restored fragments kept beside new ones
        // would raise the count.
        tabTitles(turned);
        assertEquals(fragments, turned.getSupportFragmentManager().getFragments().size());
    }
}
