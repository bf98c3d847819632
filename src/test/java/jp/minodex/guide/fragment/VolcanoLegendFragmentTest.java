package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.navigationTitle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class VolcanoLegendFragmentTest {

    /** Job 8: the legend laid out from the plist asset; its right button closes it. */
    @Test
    public void legendFromThePlist() {
        MainActivity activity = launch();
        mapAtCityHall();
        activity.presentVolcanoLegend("VolcanoLegendMtFuji.plist");
        VolcanoLegendFragment legend = (VolcanoLegendFragment) activity.getModal();

        assertFalse(navigationTitle(legend.getView()).isEmpty());
        ViewGroup rows = (ViewGroup) ((ViewGroup) legend.getView().findViewById(R.id.scroll_view)).getChildAt(0);
        assertTrue(rows.getChildCount() > 3);

        legend.getView().findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        assertFalse(activity.getModal() instanceof VolcanoLegendFragment);
    }
}
