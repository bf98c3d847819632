/*
 * Opens the button_x screen straight after launch through tapShelterButton and waits until its
 * list has three rows. It checks that the caution row comes first, followed by the station's two
 * account names. It also checks that the modal is JCCTwitterContainerFragment and that the right
 * button closes it. titles() reads each row's title from views built by the adapter.
 */
package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.find;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;
import jp.minodex.jcc.container.JCCTwitterContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCTwitterFragmentTest {

    /**
     * Each row is built with a null convertView, so every title is read, even for rows that are
     * not on screen.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The Twitter screen lists the caution row and the station's accounts; close goes back. */
    @Test
    public void accountsOfTheStation() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tapShelterButton(activity, "button_x");
        waitFor("the accounts", () -> {
            JCCTwitterFragment twitter = find(activity.getSupportFragmentManager(), JCCTwitterFragment.class);
            // The list is child 0 of list_layout, and a count of 3 means the caution row plus two
            // accounts have loaded.
            return twitter != null && ((ListView) ((ViewGroup) twitter.getView().findViewById(R.id.list_layout)).getChildAt(0)).getAdapter().getCount() == 3;
        });
        JCCTwitterFragment twitter = find(activity.getSupportFragmentManager(), JCCTwitterFragment.class);
        ListView list = (ListView) ((ViewGroup) twitter.getView().findViewById(R.id.list_layout)).getChildAt(0);
        assertEquals(Arrays.asList(twitter.getString(R.string.jcc_twitter_caution_title), "鎌倉市", "鎌倉市防災"), titles(list));
        assertEquals(true, activity.getModal() instanceof JCCTwitterContainerFragment);
        twitter.getView().findViewById(R.id.right_button).performClick();
        // Closing takes effect at once, so the modal is checked without waiting.
        assertEquals(null, activity.getModal());
    }
}
