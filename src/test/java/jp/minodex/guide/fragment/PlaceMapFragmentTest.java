package jp.minodex.guide.fragment;

import static jp.minodex.guide.fragment.MapScreens.await;
import static jp.minodex.guide.fragment.MapScreens.awaitFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.container.GuideContainerFragment;
import jp.minodex.guide.list.item.GeographyItem;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class PlaceMapFragmentTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    /** Job 5: the place map from a place's address, and from a shelter-list item. */
    @Test
    public void placeMapShowsThePlaceOfAnAddressAndTheShelersOfAListItem() {
        MainActivity activity = MapScreens.start();
        PlaceFragment place = PlaceFragmentTest.openPlace(activity);
        await(() -> PlaceFragmentTest.row(place, "住所") != null);
        PlaceFragmentTest.row(place, "住所").performClick();
        PlaceMapFragment placeMap = awaitFragment(activity, PlaceMapFragment.class);
        CoreMapView map = placeMap.getMapView();
        await(() -> map.getMarkers().size() == 1 && map.getCenterLatLng() != null && map.getCenterLatLng().latitude == MapScreens.LATITUDE);
        assertEquals("鎌倉市役所", map.getMarkers().get(0).second.getTitle());

        Location kamakura = new Location("test");
        kamakura.setLatitude(MapScreens.LATITUDE);
        kamakura.setLongitude(MapScreens.LONGITUDE);
        GeographyItem item = new GeographyItem();
        item.setTitle("指定避難所");
        item.setHref(URLStringFactory.URLStringForPlaces(kamakura, 3, "6,9", true));
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        PlaceMapFragment listMap = new PlaceMapFragment();
        listMap.setArguments(args);
        activity.presentModal(GuideContainerFragment.newInstance(listMap), null);
        await(() -> listMap.getMapView() != null && listMap.getMapView().getMarkers().size() > 1);
        assertTrue(listMap.hasPlaces());
    }
}
