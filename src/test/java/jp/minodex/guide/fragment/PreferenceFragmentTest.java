/*
 * Robolectric tests, in the ja locale, of the settings tab. Each setting row is clicked, the panel
 * it opens over the activity is driven, and the value stored in UserDefaults or the tile cache is
 * checked. The activity, the tab's container and the PreferenceFragment's view are kept in fields
 * that openSettings or tapSettingsTab fill, so one of them must run before settings or container
 * is read.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.tapTab;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.map.TileImageProvider;
import jp.minodex.core.map.TileImageStorage;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;
import jp.minodex.jcc.JCCTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class PreferenceFragmentTest {

    private MainActivity activity;
    private GuideContainerFragment container;
    private View settings;

    private void openSettings() throws Exception {
        JCCTestSupport.storeStation("jp.example.kamakura");
        activity = launch();
        mapAtCityHall();
        tapSettingsTab();
    }

    private void tapSettingsTab() {
        // tapTab returns the settings tab's container, and the PreferenceFragment on its top
        // supplies the settings view.
        container = (GuideContainerFragment) tapTab(activity, activity.getString(R.string.preference_initial_title_label));
        settings = ((PreferenceFragment) top(container)).view;
    }

    /**
     * Returns the last child added to the content frame, so it must be called after the click that
     * opens a panel and before any other panel is added.
     */
    private View overlay() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** Radius picker (km), significant-location toggle (asks before stopping), tile cache, safety profile. */
    @Test
    public void settingsChangeTheStoredValues() throws Exception {
        openSettings();
        settings.findViewById(R.id.pref_radius).findViewById(R.id.content_view).performClick();
        NumberPicker picker = overlay().findViewById(R.id.picker);
        // NumberPicker.setValue notifies no listener, so the private scroll listener is read by
        // reflection and told the scroll went idle. Picker value 2 must then give a stored radius
        // of 3 and the text 3km.
        picker.setValue(2);
        NumberPicker.OnScrollListener listener = ReflectionHelpers.getField(picker, "mOnScrollListener");
        listener.onScrollStateChange(picker, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(3, UserDefaults.getInstance().getRadius());
        assertEquals("3km", ((TextView) settings.findViewById(R.id.pref_radius).findViewById(R.id.value)).getText().toString());
        overlay().findViewById(R.id.close_button).performClick();

        ToggleButton toggle = settings.findViewById(R.id.pref_use_significant_location_change_monitoring).findViewById(R.id.toggle);
        // Turning the toggle on is stored at once, but turning it off keeps the value true until
        // the confirmation panel's change button is clicked.
        toggle.setChecked(true);
        assertTrue(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());
        toggle.setChecked(false);
        assertTrue(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());
        overlay().findViewById(R.id.change_button).performClick();
        assertFalse(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());

        // the tile cache is removed only when the user confirms
        new TileImageProvider(activity).getTile(909, 403, 10);
        View cacheRow = settings.findViewById(R.id.pref_cache_size).findViewById(R.id.content_view);
        cacheRow.performClick();
        // Cancelling leaves the cache size above zero; only the change button on the second try
        // empties it to 0.
        overlay().findViewById(R.id.cancel_button).performClick();
        assertTrue(TileImageStorage.getCacheSize(activity) > 0);
        cacheRow.performClick();
        overlay().findViewById(R.id.change_button).performClick();
        assertEquals(0, TileImageStorage.getCacheSize(activity));

        settings.findViewById(R.id.pref_safety).findViewById(R.id.content_view).performClick();
        // The safety row opens SafetyEditFragment as the activity's modal, not inside the settings
        // container.
        assertTrue(activity.getModal() instanceof SafetyEditFragment);
    }

    /** The settings tab, chosen after the map's GSI tiles were used from the GG shelter tab, shows the tile cache's new size. */
    @Test
    public void settingsTabShowsTheCacheSizeAfterTheMapWasUsed() throws Exception {
        grantPermissions();
        JCCTestSupport.storeStation("jp.example.kamakura");
        activity = launch();
        // Permissions are granted first, because openMap goes through openHome, which sets a
        // location fix and waits for places, elevation and label.
        HomeFragment home = HomeFragmentTest.openMap(activity);
        home.getView().findViewById(R.id.map_button_tile).performClick();
        activity.findViewById(R.id.std).findViewById(R.id.button).performClick();
        // The wait ends once the size string differs from 0.0 MB, which shows tiles were written.
        waitFor("cached tiles", () -> !"0.0 MB".equals(TileImageStorage.getCacheSizeString(activity)));
        // The tab is opened only after the tiles are cached, so its header must show the size as
        // it stands then, compared with getCacheSizeString read again.
        tapSettingsTab();
        TextView header = settings.findViewById(R.id.pref_cache_size).findViewById(R.id.header);
        assertEquals("地図キャッシュ（" + TileImageStorage.getCacheSizeString(activity) + "）", header.getText().toString());
    }

    /** About the places (the API host's copyright page), about the app: copyright, version row taps, location caution page (its terms: JCCTermFragmentTest). */
    @Test
    public void aboutTheApp() throws Exception {
        openSettings();
        settings.findViewById(R.id.pref_about_place).findViewById(R.id.content_view).performClick();
        BrowserFragment places = (BrowserFragment) top(container);
        waitFor("the copyright page", () -> places.webView != null);
        assertTrue(shadowOf(places.webView).getLastLoadedUrl().matches("https://api\\d\\.app\\.example/copyright\\.html"));
        // The back press returns to the settings view before the next row is clicked.
        activity.onBackPressed();

        settings.findViewById(R.id.pref_about_app).findViewById(R.id.content_view).performClick();
        PreferenceAboutAppFragment about = (PreferenceAboutAppFragment) top(container);
        assertEquals("© 鎌倉市", ((TextView) about.view.findViewById(R.id.about_app_copyright).findViewById(R.id.description)).getText().toString());
        View version = about.view.findViewById(R.id.about_app_version);
        TextView description = version.findViewById(R.id.description);
        // The short form of the version text is kept to show that the taps change it.
        String shortForm = description.getText().toString();
        boolean fluentd = UserDefaults.getInstance().getUseFluentdLog();
        // Four taps on the version row switch its text to a longer form containing the UUID; four
        // more taps, eight in all, must flip the fluentd log flag read before the taps.
        for (int i = 0; i < 4; i++) version.findViewById(R.id.content_view).performClick();
        assertNotEquals(shortForm, description.getText().toString());
        assertTrue(description.getText().toString().contains(UserDefaults.getInstance().getUUID()));
        for (int i = 0; i < 4; i++) version.findViewById(R.id.content_view).performClick();
        assertEquals(!fluentd, UserDefaults.getInstance().getUseFluentdLog());

        about.view.findViewById(R.id.about_app_location).findViewById(R.id.content_view).performClick();
        BrowserFragment caution = (BrowserFragment) top(container);
        // The url_string argument is checked rather than a loaded URL, so no wait on the web view
        // is needed.
        assertEquals("file:///android_asset/location_caution.html", caution.getArguments().getString("url_string"));
    }
}
