/*
 * Drives ApplicationLifecycleObserver through a hand-built process lifecycle and checks what a
 * trip to the background does. Stopping clears the pending push intent and the URL-scheme intent.
 * Starting again replaces the JCC page adapter after a fresh request to the stored station's CMS
 * host on the local server.
 */
package jp.minodex.core.application;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.page;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tabTitles;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.data.IntentRepository;
import jp.minodex.jcc.adapter.JCCPageAdapter;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLifecycleObserverTest {

    @BeforeClass
    public static void server() {
        // Started once for the class, because the local server records the requests the reload
        // check reads.
        LocalServer.start();
    }

    @Test
    public void backFromTheBackgroundReloadsTheJCCPageAndForgetsTheOldPush() throws Exception {
        // The station stored here decides the CMS host that the reload is expected to reach at the
        // end.
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        JCCPageAdapter shown = page(activity).getAdapter();
        // the app's process lifecycle, as ProcessLifecycleOwner reports it to the observer
        LifecycleRegistry process = LifecycleRegistry.createUnsafe(activity);
        // createUnsafe skips the main-thread check so events can be fed by hand, and moving to
        // ON_RESUME from the start also dispatches ON_CREATE and ON_START.
        process.addObserver(new ApplicationLifecycleObserver(activity.getApplicationContext()));
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        assertSame(shown, page(activity).getAdapter()); // the first start reloads nothing

        // A pending push and a URL scheme are planted so the ON_STOP step can show that both are
        // dropped.
        MainApplication.getInstance().setJccGCMIntent(new Intent().putExtra("sid", "2"));
        IntentRepository.getInstance().setURLScheme(new Intent());
        // From RESUMED, ON_STOP also dispatches ON_PAUSE first.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertNull(MainApplication.getInstance().getJccGCMIntent());
        assertNull(IntentRepository.getInstance().getURLScheme());

        // Clearing the log makes the host check below see only the reload's requests.
        LocalServer.clearRequests();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // The reload is asynchronous, so the test waits for an adapter that is a different object
        // from the one captured at the start.
        waitFor("the reloaded page", () -> page(activity) != null && page(activity).getAdapter() != null && page(activity).getAdapter() != shown);
        assertTrue(LocalServer.requests().toString().contains("cms.kamakura.example"));
    }
}
