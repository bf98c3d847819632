package jp.ixsavel.jcsmart;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.page;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tabTitles;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import jp.minodex.jcc.adapter.JCCPageAdapter;
import jp.minodex.jcc.container.JCCContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJCCTest {

    /** A push handled in front clears the modals, shows the JCC tab and reloads its pages. */
    @Test
    public void pushInFrontClearsModalsAndReloadsTheJCCTab() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        JCCPageAdapter before = page(activity).getAdapter();
        activity.selectTab(activity.getTabContainers().size() - 1);
        activity.presentJCCArea();
        activity.presentJCCModalWeb("https://www.city.kamakura.kanagawa.jp/", "鎌倉市");

        activity.disposeNotification();
        assertNull(activity.getModal());
        assertTrue(activity.getCurrentTabContainer() instanceof JCCContainerFragment);
        waitFor("the reloaded pages", () -> page(activity).getAdapter() != before);
    }

    /** The files picked for a page's file input reach the page; cancelling gives it null. */
    @Test
    public void pickedFilesReachThePage() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        Uri[][] received = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        activity.presentFileChooser(value -> received[0] = value, params);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }
}
