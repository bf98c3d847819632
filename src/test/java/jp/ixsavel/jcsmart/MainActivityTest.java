/*
 * Checks that a plain launch of MainActivity under Robolectric shows a visible tab bar and leaves
 * AppConfig holding that same activity.
 */
package jp.ixsavel.jcsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.minodex.core.application.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsTabBarAndRegistersItself() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tabBar = activity.findViewById(R.id.tab_bar);
        assertNotNull(tabBar);
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        // assertSame: AppConfig must point at this very instance, not at an equal or earlier
        // MainActivity.
        assertSame(activity, AppConfig.getInstance().getMainActivity());
    }
}
