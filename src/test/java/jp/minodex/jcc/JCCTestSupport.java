package jp.minodex.jcc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCPageAdapter;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.fragment.JCCPageFragment;
import jp.minodex.jcc.net.JCCURLStringFactory;
import localserver.LocalServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the JCC job tests share: the local server, a stored station, the app and waiting. */
public final class JCCTestSupport {

    private JCCTestSupport() {
    }

    /** Stores the station of stations.json (served by the local server), as the select screen does. */
    public static void storeStation(String resourceDirName) throws Exception {
        LocalServer.start();
        // the settings need a context before the activity exists
        AppConfig.getInstance().setBroadcastRecieverContext(RuntimeEnvironment.getApplication());
        JSONObject stations = new JSONObject(HttpClient.getString(JCCURLStringFactory.URLForStations()));
        JCCUserDefaults.getInstance().setJCCStation(stations.getJSONObject("apps").getJSONObject(resourceDirName).toString());
        JCCUserDefaults.getInstance().setJCCTerm(true);
        UserDefaults.getInstance().setHelpOnFirstBoot(true);
    }

    /** Starts the app as Android does: the process-lifecycle provider first, then the launcher activity. */
    public static MainActivity launch() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds (the
     * app's fetches run on their own threads and post back to it).
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The first resumed fragment of the class, searched through every child fragment manager. */
    public static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) return type.cast(fragment);
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    public static JCCPageFragment page(MainActivity activity) {
        return find(activity.getSupportFragmentManager(), JCCPageFragment.class);
    }

    /** Waits for the JCC page's tabs and returns their titles. */
    public static List<String> tabTitles(MainActivity activity) throws InterruptedException {
        waitFor("the JCC pages", () -> page(activity) != null && page(activity).getAdapter() != null);
        JCCPageAdapter adapter = page(activity).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getPageTitle(i).toString());
        return titles;
    }

    /** Shows tab i of the JCC page and returns its container once that is the current page. */
    public static Fragment showTab(MainActivity activity, int i) throws InterruptedException {
        ((ViewPager) page(activity).view.findViewById(R.id.pager)).setCurrentItem(i, false);
        waitFor("tab " + i, () -> {
            Fragment current = page(activity).getAdapter().getCurrentFragment();
            return current != null && current == page(activity).getAdapter().getItem(i) && current.isResumed()
                    && (top(current) == null || top(current).isResumed());
        });
        return page(activity).getAdapter().getCurrentFragment();
    }

    /** The screen on top of a container. */
    public static Fragment top(Fragment container) {
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /** Waits until the screen on top of the container is of the type and shows these rows. */
    public static <T extends Fragment> T waitForRows(Fragment container, Class<T> type, List<String> rows) throws InterruptedException {
        waitFor(type.getSimpleName() + " rows " + rows, () -> type.isInstance(top(container)) && top(container).isResumed()
                && top(container).getView() != null && rowTexts(top(container)).equals(rows));
        return type.cast(top(container));
    }

    /** Binds row i of the fragment's list and taps it, as the list view does. */
    public static void tapRow(Fragment fragment, int i) {
        ListView list = fragment.getView().findViewById(R.id.listView);
        list.getAdapter().getView(i, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the list's rows (title, or description when there is no title). */
    public static List<String> rowTexts(Fragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            TextView description = row.findViewById(R.id.description);
            texts.add(title.getVisibility() == View.VISIBLE && title.getText().length() > 0 ? title.getText().toString() : description.getText().toString());
        }
        return texts;
    }

    /** The visible view showing exactly this text, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
