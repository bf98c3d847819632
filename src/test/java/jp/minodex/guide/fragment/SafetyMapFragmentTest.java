package jp.minodex.guide.fragment;

import static jp.minodex.guide.fragment.MapScreens.await;
import static jp.minodex.guide.fragment.MapScreens.awaitFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;

@RunWith(RobolectricTestRunner.class)
public class SafetyMapFragmentTest {

    /** Job 8: the person's last known location from their note, with its callout; back leaves the map. */
    @Test
    public void lastKnownLocationOfThePersonIsShown() {
        MainActivity activity = MapScreens.start();
        Note earlier = new Note();
        earlier.setLastKnownLocation("35.3389,139.4900");
        Note last = new Note();
        last.setLastKnownLocation("35.3192,139.5467");
        last.setText("市役所にいます");
        Person person = new Person();
        person.setFullName("鎌倉 太郎");
        person.setNotes(Arrays.asList(earlier, last));
        Bundle args = new Bundle();
        args.putParcelable("person", person);
        SafetyMapFragment fragment = new SafetyMapFragment();
        fragment.setArguments(args);
        GuideContainerFragment container = GuideContainerFragment.newInstance(null);
        activity.presentModal(container, null);
        container.pushFragment(fragment, true);

        CoreMapView map = awaitFragment(activity, SafetyMapFragment.class).getView().findViewById(R.id.map);
        await(() -> map.getCallout() != null && map.getCallout().getParent() != null);
        assertEquals(35.3192, map.getMarkers().get(0).first.getPosition().latitude, 1e-6);
        assertEquals(2, map.getMap().getPolylines().get(0).getPoints().size());
        assertEquals("市役所にいます", ((TextView) map.getCallout().findViewById(R.id.description)).getText().toString());

        fragment.getView().findViewById(R.id.left_button).performClick();
        await(() -> MapScreens.find(activity.getSupportFragmentManager(), SafetyMapFragment.class) == null);
        assertNull(MapScreens.find(activity.getSupportFragmentManager(), SafetyMapFragment.class));
    }
}
