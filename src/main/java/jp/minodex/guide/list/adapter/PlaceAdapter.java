/*
 * Turns one place record into the rows of a detail list and renders them. The constructor reads
 * the place and its coordinates from the owning PlaceFragment. It starts a background download of
 * a static map image for those coordinates, and builds the rows at once when a place is present.
 * generateDataSource flattens the record into a single section of PlaceItem rows, and
 * getAmazingView styles each row by its item type. A row click is routed back to PlaceFragment by
 * matching the row caption against string resources.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.map.Filter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.PlaceFragment;
import jp.minodex.guide.list.item.PlaceItem;
import jp.minodex.guide.list.item.PlaceLevel;

public class PlaceAdapter extends CoreAdapter {
    /**
     * Written from the download thread in loadStaticMapsImages, either with the fetched bitmap or
     * with the bundled failure drawable.
     */
    private Bitmap staticMapsImage;
    /**
     * Field initializers run after the CoreAdapter constructor returns and before the constructor
     * body below, so both reads use the fragment the superclass holds by then; the fragment must
     * be a PlaceFragment or the cast throws.
     */
    private Place place = ((PlaceFragment) fragment).getPlace();
    private LatLng latLng = ((PlaceFragment) fragment).getLatLng();

    private void fetch() {

    }

    /**
     * The image download is started before the rows are built synchronously here, and the rows are
     * built again when that download succeeds.
     */
    public PlaceAdapter(Fragment fragment) {
        super(fragment);
        loadStaticMapsImages();
        if (place == null) {
            fetch();
        } else {
            reloadData();
        }
    }

    private void loadStaticMapsImages() {
        // Without coordinates no image request is made, so this method never triggers a later
        // rebuild.
        if (latLng == null) {
            return;
        }
        final String URLString = URLStringFactory.URLStringForGoogleStaticMapIcon(latLng);
        // Logs the generated URL, or a fixed message when the factory returned null; the request
        // below is still attempted with that value.
        Log.e(AppUtil.getTag(), URLString != null ? URLString : "URLString is null.");
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The download blocks, so it runs on a new thread rather than on the
                    // constructor's thread.
                    Bitmap bitmap = HttpClient.getImage(URLString);
                    staticMapsImage = bitmap;
                    // The rebuild and notifyDataSetChanged are posted through the inherited
                    // handler instead of running on this download thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    });
                } catch (Exception e) {
                    // On any failure the error is reported first, then the failure drawable is
                    // stored; no rebuild is posted in this path.
                    fetchFailure(e);
                    staticMapsImage = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.place_static_maps_failure);
                }
            }
        })).start();
    }

    /**
     * Called from the constructor and after a successful map download; rebuilds the row model from
     * place and asks the list to redraw.
     */
    public void reloadData() {
        generateDataSource();
        notifyDataSetChanged();
    }

    /**
     * Repeats the black star character number times: 3 gives three stars, and 0 or a negative
     * count gives the empty string because the loop body never runs.
     */
    private String stringStar(Integer number) {
        String string = "";
        for (Integer i = 0; i < number; i++) {
            string += "\u2605";
        }
        return string;
    }

    /**
     * Builds at most one section whose row order is fixed by the order of the checks below: title,
     * levels, additional entries, type, address, phone, satellite phone, fax, web, equipment. Null
     * or blank fields add no row. When place is null nothing happens and the previous rows stay.
     */
    private void generateDataSource() {
        if (place != null) {
            // Cleared before the try and the section is added only at the end, so any exception
            // below leaves the list empty rather than partly built.
            dataSource.clear();

            try {
                List list = new ArrayList();
                if (place.getTitle() != null && place.getTitle().length() > 0) {
                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_title));
                    item.setValue(place.getTitle());
                    item.setType(PlaceItem.ItemType.TITLE);
                    list.add(item);
                }
                List elevelList = new ArrayList();
                if (place.getStorm_level() != null && place.getStorm_level().length() > 0) {
                    // Only the part before the first slash is used as the star count: "4/5" gives
                    // components[0] = "4" and four stars. A non-numeric part throws
                    // NumberFormatException, which the outer catch swallows, leaving an empty
                    // list.
                    String[] components = place.getStorm_level().split("/");
                    PlaceLevel starmLevelItem = new PlaceLevel();
                    starmLevelItem.setTitle(fragment.getString(R.string.place_caption_for_level_storm));
                    starmLevelItem.setValue(stringStar(new Integer(components[0])));
                    elevelList.add(starmLevelItem);
                }
                if (place.getTsunami_level() != null && place.getTsunami_level().length() > 0) {
                    String[] components = place.getTsunami_level().split("/");
                    PlaceLevel tsunamiLevelItem = new PlaceLevel();
                    tsunamiLevelItem.setTitle(fragment.getString(R.string.place_caption_for_level_tsunami));
                    tsunamiLevelItem.setValue(stringStar(new Integer(components[0])));
                    elevelList.add(tsunamiLevelItem);
                }
                if (place.getAltitude() != null && place.getAltitude().length() > 0) {

                    PlaceLevel altitudeLevelItem = new PlaceLevel();
                    altitudeLevelItem.setTitle(fragment.getString(R.string.place_caption_for_level_altitude));
                    // The altitude text is not parsed, only suffixed with metres, so "120" becomes
                    // "120m".
                    altitudeLevelItem.setValue(place.getAltitude() + "m");
                    elevelList.add(altitudeLevelItem);
                }
                // Storm, tsunami and altitude values are collapsed into one LEVEL row, added only
                // when at least one of them exists.
                if (elevelList.size() != 0) {
                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_level));
                    item.setLevels(elevelList);
                    item.setType(PlaceItem.ItemType.LEVEL);
                    list.add(item);
                }
                if (place.getAdditional() != null) {

                    // Each additional entry becomes its own row in list order, with its title as
                    // caption and its description as value.
                    for (Additional obj : place.getAdditional()) {
                        PlaceItem item = new PlaceItem();
                        item.setCaption(obj.getTitle());
                        item.setValue(obj.getDescription());
                        item.setType(PlaceItem.ItemType.NORMAL);
                        list.add(item);
                    }
                }
                String type = null;
                // The annotation image gives a fallback type through Filter.facilityType; any
                // non-blank facility type or facility below overrides it. Example: type "A" with
                // facility "B" gives "A B", type "A" alone gives "A".
                if (place.getAnnotationImage() != null && place.getAnnotationImage().length() > 0) {
                    type = Filter.facilityType(place.getAnnotationImage());
                }
                if (place.getFacilityType() != null && place.getFacilityType().length() > 0 && place.getFacility() != null && place.getFacility().length() > 0) {
                    type = place.getFacilityType() + " " + place.getFacility();
                } else if (place.getFacilityType() != null && place.getFacilityType().length() > 0) {
                    type = place.getFacilityType();
                } else if (place.getFacility() != null && place.getFacility().length() > 0) {
                    type = place.getFacility();
                }
                if (type != null) {
                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_type));
                    item.setValue(type);
                    item.setType(PlaceItem.ItemType.NORMAL);
                    list.add(item);
                }
                if (place.getAddress() != null && place.getAddress().length() > 0) {

                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_address));
                    item.setValue(place.getAddress());
                    // The row type decides both the styling in getAmazingView and whether
                    // selectedAtPosition reacts to a tap.
                    item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR);
                    list.add(item);
                }
                if ((place.getTel() != null) && (place.getTel().length() > 0)) {

                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_phone));
                    item.setValue(place.getTel());
                    item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT);
                    list.add(item);
                }
                if (place.getSatelliteTel() != null && place.getSatelliteTel().length() > 0) {

                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_satellite_phone));
                    item.setValue(place.getSatelliteTel());
                    item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT);
                    list.add(item);
                }
                if (place.getFax() != null && place.getFax().length() > 0) {

                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_fax));
                    item.setValue(place.getFax());
                    item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT);
                    list.add(item);
                }
                if (place.getHref() != null && place.getHref().length() > 0) {

                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_web));
                    item.setValue(place.getHref());
                    item.setType(PlaceItem.ItemType.DISCLOSURE_INDICATOR);
                    list.add(item);
                }
                if (place.getEquipment() != null && place.getEquipment().length() > 0) {

                    PlaceItem item = new PlaceItem();
                    item.setCaption(fragment.getString(R.string.place_caption_for_equipment));
                    item.setValue(place.getEquipment());
                    item.setType(PlaceItem.ItemType.NORMAL);
                    list.add(item);
                }

                // The section key is the literal text "null", the same value RegionalInfoAdapter's
                // configurePinnedHeader treats as a section without a visible header.
                Pair pair = new Pair("null", list);
                dataSource.add(pair);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Row views are recycled, so every visibility, color and size is reset to its default before
     * the type-specific branch changes it; otherwise a reused view would keep a previous row's
     * hidden parts or font.
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {


        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        View contentView = convertView.findViewById(R.id.content_view);
        // Restores the plain white background because disclosure rows replace it with a drawable
        // below.
        contentView.setBackgroundColor(fragment.getResources().getColor(R.color.white));

        PlaceItem item = (PlaceItem) getItem(position);
        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        TextView descriptionTextView = (TextView) convertView.findViewById(R.id.description);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        ImageView accessoryFooterImageView = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);

        imageView.setVisibility(View.VISIBLE);
        accessoryFooterImageView.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setTextColor(fragment.getResources().getColor(R.color.blue));
        titleTextView.setTextSize(12);
        descriptionTextView.setTextColor(fragment.getResources().getColor(R.color.black));
        descriptionTextView.setTextSize(14);

        if (item != null) {
            // TITLE rows show only the value, with the caption and both images hidden.
            if (item.getType() == PlaceItem.ItemType.TITLE) {
                imageView.setVisibility(View.GONE);
                accessoryFooterImageView.setVisibility(View.GONE);
                titleTextView.setVisibility(View.GONE);
                descriptionTextView.setText(item.getValue());
            } else if (item.getType() == PlaceItem.ItemType.LEVEL) {
                imageView.setVisibility(View.GONE);
                accessoryFooterImageView.setVisibility(View.GONE);
                titleTextView.setText(item.getCaption());
                String textResult = "";
                // Each level is written as its title, its value and a space, so all levels share
                // one line, e.g. a storm caption followed by three stars, then the altitude
                // caption followed by 120m.
                for (PlaceLevel subItem : item.getLevels()) {
                    textResult = textResult + subItem.getTitle();
                    textResult = textResult + subItem.getValue() + " ";
                }
                descriptionTextView.setText(textResult);
            } else if ((item.getType() == PlaceItem.ItemType.DISCLOSURE_INDICATOR) ||
                    (item.getType() == PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT)) {
                // TODO: change FontSize.
                if (item.getType() == PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT) {
                    descriptionTextView.setTextSize(14);
                }
                imageView.setVisibility(View.GONE);
                accessoryFooterImageView.setVisibility(View.VISIBLE);
                titleTextView.setText(item.getCaption());
                descriptionTextView.setText(item.getValue());
                // Only disclosure rows get the cell drawable and a visible accessory indicator,
                // matching the row types selectedAtPosition acts on.
                contentView.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.table_cell_view));
            } else {
                imageView.setVisibility(View.GONE);
                accessoryFooterImageView.setVisibility(View.GONE);
                titleTextView.setText(item.getCaption());
                descriptionTextView.setText(item.getValue());
            }
        }

        // The listener reads the tag at click time, and the tag is set to the current position
        // just after, so a recycled view reports the row it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAtPosition((Integer) view.getTag());
            }
        });
        convertView.setTag(position);
        return convertView;
    }

    /**
     * Only untyped and disclosure rows react. The action is chosen by comparing the caption with
     * the same string resources used when the rows were built, so both sides change together when
     * a caption resource changes.
     */
    private void selectedAtPosition(int position) {
        PlaceItem item = (PlaceItem) getItem(position);
        if (item.getType() == null ||
                item.getType() == PlaceItem.ItemType.DISCLOSURE_INDICATOR ||
                item.getType() == PlaceItem.ItemType.DISCLOSURE_INDICATOR_AND_LARGE_FONT) {
            // Phone and satellite phone rows both reach presentPhoneAlert only through
            // validatePermissions, which receives it as a callback.
            if (item.getCaption().equals(fragment.getString(R.string.place_caption_for_phone)) ||
                    item.getCaption().equals(fragment.getString(R.string.place_caption_for_satellite_phone))) {
                ((PlaceFragment) fragment).validatePermissions(() -> ((PlaceFragment) fragment).presentPhoneAlert());
            }
            if (item.getCaption().equals(fragment.getString(R.string.place_caption_for_web))) {
                ((PlaceFragment) fragment).presentWeb();
            }
            if (item.getCaption().equals(fragment.getString(R.string.place_caption_for_address))) {
                ((PlaceFragment) fragment).presentPlaceMap();
            }
        }
    }

}
