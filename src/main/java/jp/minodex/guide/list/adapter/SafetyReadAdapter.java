/*
 * Builds and draws a read-only detail table for one Person. setPerson stores the record and calls
 * reloadData, which rebuilds dataSource and then notifies the list. generateDataSource turns each
 * non-empty field into a SafetyReadItem of type TITLE, NORMAL or MAP, all in one section, in the
 * order they are added. getAmazingView resets every cell property it touches before styling by
 * type, because cells are recycled across row types. Tapping a MAP row pushes a SafetyMapFragment
 * through the parent fragment, which must be a BaseContainerFragment.
 */
package jp.minodex.guide.list.adapter;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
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
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.SafetyMapFragment;
import jp.minodex.guide.list.item.SafetyReadItem;

public class SafetyReadAdapter extends CoreAdapter {

    /** プロファイル画像のビットマップ */
    private Bitmap profileImage;

    // person
    private Person person;

    /**
     * Adapterコンストラクタ
     *
     * @param fragment
     *            親となるFragmentオブジェクト
     */
    public SafetyReadAdapter(Fragment fragment) {
        // With this constructor profileImage stays null, so the title row shows the no-photo
        // drawable.
        super(fragment);
    }

    /**
     * Adapterコンストラクタ
     *
     * @param fragment
     *            親となるFragmentオブジェクト
     * @param profileImage
     *            プロファイル画像のビットマップ オブジェクト
     */
    public SafetyReadAdapter(Fragment fragment, Bitmap profileImage) {
        super(fragment);
        // The bitmap is shown as-is in the title row; nothing here scales or copies it.
        this.profileImage = profileImage;
    }

    /**
     * The rows are rebuilt before notifying, so the list reads the new rows and never a half-built
     * one.
     */
    public void reloadData() {
        generateDataSource();
        notifyDataSetChanged();
    }

    private void generateDataSource() {
        // Clearing comes before the null check, so a null person leaves an empty table rather than
        // stale rows from the previous person.
        dataSource.clear();
        if (person == null) return;

        // Rows are displayed in the order they are added below: title first, home country last.
        List<SafetyReadItem> content = new ArrayList<>();

        /* タイトル行 */
        String personName = person.getFullName();
        // With alternate names present, the title combines both names through the template;
        // otherwise it is the full name alone.
        if (person.getAlternateNames().length() > 0) {
            personName = String.format(
                    fragment.getString(R.string.safety_result_name_template),
                    person.getFullName(), person.getAlternateNames());
        }
        // The title row's caption holds the name and its value holds the author line, which
        // getAmazingView shows beside the profile image.
        SafetyReadItem titleRow = new SafetyReadItem();
        titleRow.setCaption(personName);
        titleRow.setValue(String.format(fragment.getString(R.string.safety_read_auther_name_template), person.getAuthorName()));
        titleRow.setType(SafetyReadItem.ItemType.TITLE);
        content.add(titleRow);

        /* 氏名登録日 */
        if (person.getEntryDate().length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_entry_date));
            // The raw entry date is shown only after AppUtil.parseEntryDate has reformatted it.
            normalRow.setValue(AppUtil.parseEntryDate(person.getEntryDate()));
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 別名(ふりがな) */
        if (person.getAlternateNames().length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_alternate_names));
            normalRow.setValue(person.getAlternateNames());
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 性別 */
        if (person.getSex().length() > 0) {
            // The comparison is exact and case-sensitive, so any non-empty sex value other than
            // "female" gets the male label.
            String gender = fragment.getString(R.string.safety_read_gender_male);
            if (person.getSex().equals("female")) {
                gender = fragment.getString(R.string.safety_read_gender_female);
            }

            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_gender));
            normalRow.setValue(gender);
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 年齢 */
        if (person.getAge().length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_age));
            normalRow.setValue(person.getAge());
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 生年月日 */
        if (person.getDateOfBirth().length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_date_of_birth));
            normalRow.setValue(person.getDateOfBirth());
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 健康状態 */
        if (person.getDescription().length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_state));
            normalRow.setValue(person.getDescription());
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 最終確認情報 */
        if (person.getLastKnownLocation() != null) {
            LatLng latLng = person.getLastKnownLocation();
            // "%f" gives six decimal places, so latitude 35.5 and longitude 139.7 appear as
            // "35.500000,139.700000".
            String location = String.format("%f,%f", latLng.latitude, latLng.longitude);

            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_last_known_location));
            normalRow.setValue(location);
            // MAP is the only type that keeps the disclosure indicator and responds to taps, in
            // selectedAtPosition.
            normalRow.setType(SafetyReadItem.ItemType.MAP);
            content.add(normalRow);
        }

        /* 安否メッセージ */
        if (person.getMessage().length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_message));
            normalRow.setValue(person.getMessage());
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 自宅住所 */
        String address = "";
        if (person.getHomePostalCode().length() > 0) {
            // A postal code selects the template that has a zip slot; state, city and street fill
            // the remaining slots in both branches.
            address = String.format(fragment.getString(R.string.safety_read_address_template_with_zip),
                    person.getHomePostalCode(),
                    person.getHomeState().length() > 0 ? person.getHomeState() : "",
                    person.getHomeCity().length() > 0 ? person.getHomeCity() : "",
                    person.getHomeStreet().length() > 0 ? person.getHomeStreet() : "");
        } else {
            address = String.format(fragment.getString(R.string.safety_read_address_template),
                    person.getHomeState().length() > 0 ? person.getHomeState() : "",
                    person.getHomeCity().length() > 0 ? person.getHomeCity() : "",
                    person.getHomeStreet().length() > 0 ? person.getHomeStreet() : "");
        }
        // Whether this row appears depends on the formatted text, so any fixed text in the
        // templates keeps it non-empty even when all the parts are blank.
        if (address.length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_address));
            normalRow.setValue(address);
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 自宅 近隣の特徴 */
        if (person.getHomeNeighborhood().length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_home_neighborhood));
            normalRow.setValue(person.getHomeNeighborhood());
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        /* 自宅 国 */
        if (person.getHomeCountry().length() > 0) {
            SafetyReadItem normalRow = new SafetyReadItem();
            normalRow.setCaption(fragment.getString(R.string.safety_read_caption_home_country));
            normalRow.setValue(person.getHomeCountry());
            normalRow.setType(SafetyReadItem.ItemType.NORMAL);
            content.add(normalRow);
        }

        // The whole table is one section whose key is the literal string "null", not a null
        // reference.
        Pair<String, List<SafetyReadItem>> data = new Pair<>("null", content);
        dataSource.add(data);
    }

    /**
     * Reloads at once; passing null clears the table.
     */
    public void setPerson(Person person) {
        this.person = person;
        reloadData();
    }

    @Override
    public View getAmazingView(final int position, View convertView, ViewGroup parent) {
        // The cast assumes dataSource holds only SafetyReadItem rows, which generateDataSource
        // guarantees.
        SafetyReadItem item = (SafetyReadItem) getItem(position);
        TextView title;
        TextView description;
        ImageView image;
        ImageView accessoryIndicator;
        View contentView;

        // A recycled view is reused; the layout is inflated only when the list supplies none.
        if (convertView == null) {
            // レイアウト インスタンスの生成
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        /* セルの共通処理 */
        // 背景色
        contentView = convertView.findViewById(R.id.content_view);
        // Every shared property is reset here because a reused view may still carry settings from
        // another row type, such as a TITLE cell's 96dp image or hidden indicator.
        contentView.setBackgroundResource(R.drawable.table_cell_view);
        // タイトル
        title = (TextView) convertView.findViewById(R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(12);
        title.setTextColor(fragment.getResources().getColor(R.color.blue));
        title.setGravity(Gravity.LEFT);
        title.setVisibility(View.VISIBLE);
        // 説明文
        description = (TextView) convertView.findViewById(R.id.description);
        // The first time a description view is bound, its layout-default text colors are saved in
        // its own tag. Later binds restore from that tag, because TITLE rows override the color
        // with middle gray.
        if (description.getTag() == null) {
            // レイアウト既定の文字色を保持
            description.setTag(description.getTextColors());
        }
        description.setTextColor((ColorStateList) description.getTag());
        description.setTypeface(Typeface.DEFAULT);
        description.setTextSize(14);
        description.setGravity(Gravity.LEFT);
        description.setVisibility(View.VISIBLE);
        // 画像
        image = (ImageView) contentView.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);
        // disclosure indicator
        accessoryIndicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
        accessoryIndicator.setVisibility(View.VISIBLE);

        // NORMAL and TITLE rows switch to a white background and hide the indicator. MAP rows keep
        // the drawable background and visible indicator from the common setup, so they look
        // tappable.
        if (item != null) {
            if (item.getType() == SafetyReadItem.ItemType.TITLE) {
                contentView.setBackgroundColor(fragment.getResources()
                        .getColor(R.color.white));
                // タイトル
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextSize(16);
                title.setTextColor(fragment.getResources()
                        .getColor(R.color.black));
                title.setText(item.getCaption());
                // 説明文
                description.setTypeface(Typeface.DEFAULT);
                description.setTextColor(fragment.getResources().getColor(
                        R.color.middle_gray));
                description.setText(item.getValue());
                // プロファイル画像
                if (profileImage == null) {
                    image.setImageResource(R.drawable.safety_result_no_photo);
                } else {
                    image.setImageBitmap(profileImage);
                }
                // The size is 96dp converted to pixels; at density 2.0 that is 192 px per side.
                image.getLayoutParams().width = (int) (96 * fragment
                        .getResources().getDisplayMetrics().density);
                image.getLayoutParams().height = (int) (96 * fragment
                        .getResources().getDisplayMetrics().density);
                accessoryIndicator.setVisibility(View.GONE);
            } else if (item.getType() == SafetyReadItem.ItemType.NORMAL) {
                contentView.setBackgroundColor(fragment.getResources()
                        .getColor(R.color.white));
                // タイトル
                title.setText(item.getCaption());
                // 説明文
                description.setText(item.getValue());
                // 画像
                image.setVisibility(View.GONE);
                // disclosure indicator
                accessoryIndicator.setVisibility(View.GONE);
            } else if (item.getType() == SafetyReadItem.ItemType.MAP) {
                // タイトル
                title.setText(item.getCaption());
                // 説明文
                description.setText(item.getValue());
                // 画像
                image.setVisibility(View.GONE);
            }
        }

        // The handler reads the position from the view's tag at tap time, so a recycled view
        // reports the row it currently shows, not the row it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((Integer) v.getTag());
            }
        });

        // The tag is overwritten on every bind; the click listener above relies on it being the
        // current position.
        convertView.setTag(Integer.valueOf(position));

        return convertView;
    }

    /**
     * セルの選択
     *
     * @param position
     *            選択したセルの位置
     */
    private void selectedAtPosition(int position) {
        SafetyReadItem item = (SafetyReadItem) getItem(position);
        // Taps on TITLE and NORMAL rows do nothing.
        if (item.getType() != SafetyReadItem.ItemType.MAP) return;

        Bundle args = new Bundle();
        // The person goes into the bundle only when it has a location; otherwise SafetyMapFragment
        // receives empty arguments.
        if (person.getLastKnownLocation() != null) {
            args.putParcelable("person", person);
        }
        // This local variable shadows the adapter's fragment field, hence this.fragment below. The
        // cast throws if the parent is not a BaseContainerFragment.
        SafetyMapFragment fragment = new SafetyMapFragment();
        fragment.setArguments(args);
        ((BaseContainerFragment) this.fragment).pushFragment(fragment,
                R.id.fragment_container, true);
    }
}
