package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.guideRowOf;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapHomeButton;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;
import localserver.LocalServer;

@RunWith(SafetyEnrollFragmentTest.Runner.class)
@Config(qualifiers = "ja")
public class SafetyEnrollFragmentTest {

    /**
     * Loads org.apache.http from httpclient alone: android-all's own copy of its SSL classes clashes with it.
     * Robolectric keys its sandboxes without the package list, so a class entry keeps this one apart.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Home's safety enroll button: profile and group code first, then the enroll form POSTs the PFIF record that a group-code search finds. */
    @Test
    public void enrollPostsThePfifRecordThatASearchFinds() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        tapShelterButton(activity, "button_map_search");
        tapHomeButton(activity, R.id.safety_enroll_button);

        // no stored profile: the editor comes first; a group code is made and mailed to the family
        SafetyEditFragment edit = (SafetyEditFragment) activity.getModal();
        View form = edit.getView();
        ((EditText) form.findViewById(R.id.family_name).findViewById(R.id.edit)).setText("相模");
        ((EditText) form.findViewById(R.id.given_name).findViewById(R.id.edit)).setText("次郎");
        form.findViewById(R.id.gender_male).performClick();
        form.findViewById(R.id.create_group_code_button).performClick();
        String groupCode = UserDefaults.getInstance().getSafetyGroupCode();
        assertEquals(groupCode, ((TextView) form.findViewById(R.id.group_code_view)).getText().toString());
        form.findViewById(R.id.send_group_code_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(groupCode));

        // done: the profile is stored and the enroll form opens with it
        form.findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        SafetyEnrollFragment enroll = (SafetyEnrollFragment) activity.getModal();
        assertEquals("相模 次郎", ((TextView) enroll.getView().findViewById(R.id.name).findViewById(R.id.description)).getText().toString());
        ((EditText) enroll.getView().findViewById(R.id.free_text)).setText("公民館にいます");
        int before = LocalServer.personRecords().size();
        enroll.getView().findViewById(R.id.send_button).performClick();
        waitFor("the posted record", () -> LocalServer.personRecords().size() == before + 1);
        waitFor("the enroll form to close", () -> !(activity.getModal() instanceof SafetyEnrollFragment));

        String pfif = LocalServer.personRecords().get(before);
        assertTrue(pfif.contains("<pfif:full_name>相模 次郎</pfif:full_name>"));
        assertTrue(pfif.contains("<pfif:family_name>" + groupCode + "</pfif:family_name>"));
        assertTrue(pfif.contains("<pfif:description>無事です\n\n公民館にいます</pfif:description>"));
        assertTrue(pfif.contains("<pfif:sex>male</pfif:sex>"));
        // the entry date is the current time in UTC
        Matcher entry = Pattern.compile("<pfif:entry_date>([^<]+)</pfif:entry_date>").matcher(pfif);
        assertTrue(entry.find());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(utc.parse(entry.group(1)).getTime() - System.currentTimeMillis()) < 120000);

        // sent again and left with Back before the reply: the reply finds the form gone and closes nothing more
        Fragment home = activity.getModal();
        tapHomeButton(activity, R.id.safety_enroll_button);
        SafetyEnrollFragment again = (SafetyEnrollFragment) activity.getModal();
        again.getView().findViewById(R.id.send_button).performClick();
        activity.onBackPressed();
        waitFor("the second record", () -> LocalServer.personRecords().size() == before + 2);
        long end = System.currentTimeMillis() + 1000;
        waitFor("the reply", () -> System.currentTimeMillis() > end);
        assertTrue(activity.getModal() == home);

        // a search by the group code (Home's safety search → Person Finder) finds the record
        SafetySearchFragment search = SafetySearchFragmentTest.openSearch(activity);
        search.getView().findViewById(R.id.search_by_group_code_button).performClick();
        waitFor("the group-code results", () -> top(search) instanceof SafetyResultFragment);
        SafetyResultFragment result = (SafetyResultFragment) top(search);
        assertEquals(0, guideRowOf(result.getView(), "相模 次郎"));
    }
}
