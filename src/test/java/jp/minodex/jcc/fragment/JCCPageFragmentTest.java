/*
 * Tests the page fragment that holds a station's tabs. A station with a password shows an auth
 * form until the right password is posted, and the tab titles follow the icons with the link and
 * web tabs placed among them. A stored push intent moves the pager and shows an emergency, and a
 * reload installs a new adapter that the pager also uses. Four taps offer logout, and the
 * first-boot help is shown and its closing recorded. page(activity) is read afresh inside every
 * check instead of being held in a variable.
 */
package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.page;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tabTitles;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCPageAdapter;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.view.JCCPager;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JCCPageFragmentTest {

    /**
     * Fills the password field inside auth_form and presses its execute button; the reply arrives
     * later, so callers must wait for its effect.
     */
    private static void enterPassword(MainActivity activity, String password) {
        View form = page(activity).view.findViewById(R.id.auth_form);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.execute).performClick();
    }

    /** A station with a password shows the password form, again after a wrong password, the pages after the right one. */
    @Test
    public void passwordFormAgainAfterAWrongPasswordAndThePagesAfterTheRightOne() throws Exception {
        storeStation("jp.example.fujisawa");
        // Removing any saved password makes the form appear instead of a sign-in with a stored
        // one.
        JCCUserDefaults.getInstance().removeJCCAuthenticatePassword();
        MainActivity activity = launch();
        // page(activity) may still be null while the activity starts, hence the null check before
        // its view is read.
        waitFor("the password form", () -> page(activity) != null && page(activity).view.findViewById(R.id.auth_form).getVisibility() == View.VISIBLE);

        // Clearing the recorded requests first means the match below can only see the POST sent
        // for this wrong password.
        LocalServer.clearRequests();
        enterPassword(activity, "0000");
        // Both conditions are needed: the POST shows the password was sent, and the emptied field
        // shows the reply was handled.
        waitFor("the form again", () -> LocalServer.requests().stream().anyMatch(r -> r.startsWith("POST") && r.contains("/token-api/auth"))
                && ((EditText) page(activity).view.findViewById(R.id.password)).getText().length() == 0);
        assertEquals(View.VISIBLE, page(activity).view.findViewById(R.id.auth_form).getVisibility());
        assertNull(JCCUserDefaults.getInstance().getJCCAuthenticatePassword());
        // A rejected password stores nothing and builds no adapter, so no tab can appear behind
        // the form.
        assertNull(page(activity).getAdapter());

        enterPassword(activity, "1234");
        waitFor("the pages", () -> page(activity).getAdapter() != null);
        // The form is hidden once the pages exist.
        assertEquals(View.GONE, page(activity).view.findViewById(R.id.auth_form).getVisibility());
    }

    /** Without a password the page has one tab per icon, the link tab and the web tabs in their places. */
    @Test
    public void tabsPerIconLinkAndWebTabsInTheirPlaces() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        // The six titles come in this exact order, with the web tab 市ホームページ first and the link tab
        // リンク last.
        assertEquals(Arrays.asList("市ホームページ", "防災", "くらし", "観光情報", "観光", "リンク"), tabTitles(activity));
    }

    /** A push with sid and eid moves to the icon's tab (web tabs counted) and shows the emergency. */
    @Test
    public void pushMovesToTheTabOfItsCategoryAndShowsTheEmergency() throws Exception {
        storeStation("jp.example.kamakura");
        // The extras are given as strings, as in a push payload.
        Intent push = new Intent();
        push.putExtra("sid", "2");
        push.putExtra("_aid", "1");
        push.putExtra("eid", "0");
        // The intent is stored on the application before launch, so the activity finds it while
        // starting.
        MainApplication.getInstance().setJccGCMIntent(push);
        MainActivity activity = launch();
        tabTitles(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The alert's close_button appears in the content frame once the emergency is shown.
        waitFor("the emergency alert", () -> content.findViewById(R.id.close_button) != null);
        // Clearing the stored intent keeps it from being handled again on a later launch.
        MainApplication.getInstance().setJccGCMIntent(null);
        // Item 2 is くらし in the tab order checked above; the web tab at position 0 counts toward
        // this position.
        assertEquals(2, ((JCCPager) page(activity).view.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("【緊急】大雨警報が発表されています。土砂災害に警戒してください。", ((TextView) content.findViewById(R.id.text)).getText().toString());
    }

    /** A reload attaches the new adapter, so Back still reaches the shown tab's screens. */
    @Test
    public void reloadedPagesKeepTheirAdapterForBack() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        JCCPager pager = page(activity).view.findViewById(R.id.pager);
        // The first adapter is kept only so that identity can be compared after the reload.
        JCCPageAdapter first = page(activity).getAdapter();
        activity.refreshJCC();
        waitFor("the new adapter", () -> page(activity).getAdapter() != first);
        // The pager must hold the same new adapter as the page, since Back reaches the shown tab's
        // screens through the pager's adapter.
        assertSame(page(activity).getAdapter(), pager.getAdapter());
    }

    /** Four taps on a page offer to log out; logging out forgets the CMS password. */
    @Test
    public void fourthTapOffersLogout() throws Exception {
        storeStation("jp.example.kamakura");
        // A saved password is needed so that logging out has something to forget.
        JCCUserDefaults.getInstance().setJCCAuthenticatePassword("1234");
        MainActivity activity = launch();
        tabTitles(activity);
        // After exactly four clicks on the page view, the dialog's cancel_button shows that the
        // logout offer appeared.
        for (int i = 0; i < 4; i++) page(activity).view.performClick();
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertNotNull(content.findViewById(R.id.cancel_button));
        content.findViewById(R.id.ok_button).performClick();
        assertNull(JCCUserDefaults.getInstance().getJCCAuthenticatePassword());
    }

    /** On first boot the help is shown over the page; closing it records that it was seen. */
    @Test
    public void helpOnFirstBoot() throws Exception {
        storeStation("jp.example.kamakura");
        // Setting false marks the help as not yet seen, so the launch should show it.
        UserDefaults.getInstance().setHelpOnFirstBoot(false);
        // no permission question in front, so nothing keeps the help back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity activity = launch();
        FrameLayout content = activity.findViewById(android.R.id.content);
        waitFor("the help", () -> content.findViewById(R.id.gallery) != null);
        ((View) content.findViewById(R.id.gallery).getParent()).findViewById(R.id.close_button).performClick();
        assertNull(content.findViewById(R.id.gallery));
        // Closing the help flips the flag to true.
        assertEquals(true, UserDefaults.getInstance().getHelpOnFirstBoot());
    }
}
