/*
 * Lists Person Finder search results, one row per person, each with a thumbnail. setResponse
 * stores the response and builds the rows at once. It then starts a background thread that
 * downloads one photo per person into profileImages and posts reloadData to handler, so the rows
 * redraw with the images. getAmazingView finds a row's image by person record id and falls back to
 * a no-photo drawable. Tapping a row opens SafetyReadFragment with the person and any downloaded
 * bitmap.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.SafetyReadFragment;
import jp.minodex.guide.list.item.SafetyResultItem;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

public class SafetyResultAdapter extends CoreAdapter {
    // PFIFのレスポンス
    private PersonFinderResponse response;
    // プロファイル画像
    List<Pair<String, Bitmap>> profileImages;

    /**
     * Adapterコンストラクタ
     *
     * @param fragment
     *            親となるFragmentオブジェクト
     **/
    public SafetyResultAdapter(Fragment fragment) {
        super(fragment);
        if (profileImages == null) {
            // A copy-on-write list lets the download thread append while the UI thread iterates in
            // getAmazingView and selectedAtPosition; each loop walks a snapshot and never sees a
            // concurrent-modification error.
            profileImages = new CopyOnWriteArrayList<Pair<String, Bitmap>>();
        }
    }

    @Override
    public void fetchFailure(Exception e) {
        // Called from the download thread on any exception; a null exception is logged with
        // placeholder text instead of a message.
        LogData log = new LogData();
        log.prettyFunction = AppUtil.getTag();
        if (e != null) {
            log.message = "Error occured. See exception message in \"response\". ";
            log.response = e.getMessage();
        } else {
            log.message = "Unknown error occured.";
            log.response = "No exception message.";
        }
        Logger.getInstance().send(fragment.getActivity(), log);
    }

    private void loadProfileImages() {
        //　引数check
        if (response == null) return;

        // thread run
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The thread reads the response field when it runs, not when it was started,
                    // so a setResponse in between changes which persons it walks.
                    for (Person person : response.getPfif().getPersons()) {
                        String photoUrl = person.getPhotoUrl();
                        List<Note> notes = person.getNotes();
                        // The last note's photo URL, when non-empty, replaces the person's own.
                        // For example, a person with an old photo and a newer photo on the latest
                        // note gets the newer one.
                        if (0 < notes.size()) {
                            Note lastNode = notes.get(notes.size() - 1);
                            if (0 < lastNode.getPhotoUrl().length()) {
                                photoUrl = lastNode.getPhotoUrl();
                            }
                        }
                        // Persons without any URL are skipped and later show the placeholder.
                        if (photoUrl.length() <= 0) continue;
                        Log.e(AppUtil.getTag(), photoUrl);

                        // Downloads run one after another on this thread, so one slow image delays
                        // all that follow.
                        Bitmap bitmap = HttpClient.getImage(photoUrl);
                        Pair<String, Bitmap> photo;
                        photo = new Pair<>(person.getPersonRecordId(), bitmap);
                        // Entries are keyed by record id; lookups take the first match in
                        // insertion order.
                        profileImages.add(photo);
                    }

                    // The reload is posted once, after every download, so thumbnails appear
                    // together rather than one by one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    });

                } catch (final Exception e) {
                    // Any exception ends the loop; images already added are kept, and the list is
                    // still reloaded so they show.
                    fetchFailure(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public void reloadData() {
        generateDataSource();
        notifyDataSetChanged();
    }

    private void generateDataSource() {
        // Clearing before the null check leaves an empty list when there is no response.
        dataSource.clear();

        if (response == null) return;

        List<SafetyResultItem> content = new ArrayList<SafetyResultItem>();

        // One row per person, in the response's order.
        for (Person person : response.getPfif().getPersons()) {
            SafetyResultItem item = new SafetyResultItem();
            item.setPerson(person);
            content.add(item);
        }

        @SuppressWarnings("unchecked")
        Pair<String, List<SafetyResultItem>> data = new Pair<String, List<SafetyResultItem>>("null", content);
        dataSource.add(data);
    }

    public PersonFinderResponse getResponse() {
        return response;
    }

    public void setResponse(PersonFinderResponse response) {
        // Rows are built before the download starts, so names show at once and the images fill in
        // afterwards.
        this.response = response;
        reloadData();
        loadProfileImages();
    }

    @Override
    public View getAmazingView(final int position, View convertView, ViewGroup parent) {
        SafetyResultItem item = (SafetyResultItem) getItem(position);
        TextView title;
        TextView description;
        ImageView image;
        ImageView accessoryIndicator;
        View contentView;

        if (convertView == null) {
            // レイアウト インスタンスの生成
            convertView = fragment.getActivity().getLayoutInflater().inflate(
                    R.layout.table_cell_view_blue, null);
        }

        /* セルの共通処理 */
        // 背景色
        contentView = convertView.findViewById(R.id.content_view);
        // These resets undo any state left on a recycled view, such as a description hidden for an
        // earlier row.
        contentView.setBackgroundResource(R.drawable.table_cell_view);
        // タイトル
        title = (TextView) convertView.findViewById(R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(16);
        title.setGravity(Gravity.LEFT);
        title.setVisibility(View.VISIBLE);
        // 説明文
        description = (TextView) convertView.findViewById(R.id.description);
        description.setTypeface(Typeface.DEFAULT);
        description.setTextSize(14);
        description.setGravity(Gravity.LEFT);
        description.setVisibility(View.VISIBLE);
        // 画像
        image = (ImageView) contentView.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);
        // disclosure indicator
        accessoryIndicator = (ImageView) convertView
                .findViewById(R.id.accessory_disclosure_indicator);
        accessoryIndicator.setVisibility(View.VISIBLE);

        if (item != null) {
            String name = item.getPerson().getFullName();
            if (item.getPerson().getAlternateNames().length() > 0) {
                name = String.format(fragment.getString(R.string.safety_result_name_template), item.getPerson().getFullName(), item.getPerson().getAlternateNames());
            }
            title.setText(name);

            String description_text = "";
            // Builds the description from sex and age. With age "30" and sex "female" it uses the
            // combined template, with sex only the sex template, with age only the age template,
            // and with neither it stays empty.
            if (item.getPerson().getSex().length() > 0) {
                String sex = fragment.getString(R.string.safety_result_gender_male);
                if (item.getPerson().getSex().equals("female")) {
                    sex = fragment.getString(R.string.safety_result_gender_female);
                }

                if (item.getPerson().getAge().length() > 0) {
                    description_text = String.format(fragment.getString(R.string.safety_result_age_and_sex_template), item.getPerson().getAge(), sex);
                } else {
                    description_text = String.format(fragment.getString(R.string.safety_result_sex_template), sex);
                }
            } else if (item.getPerson().getAge().length() > 0) {
                description_text = String.format(fragment.getString(R.string.safety_result_age_template), item.getPerson().getAge());
            }

            if (item.getPerson().getEntryDate().length() > 0) {
                String entry_date = AppUtil.parseEntryDate(item.getPerson().getEntryDate());
                // A null parse result is left out; otherwise the date is joined on a new line when
                // some text already exists.
                if (entry_date != null) {
                    if (description_text.length() > 0) {
                        description_text = String.format("%s\n%s", description_text, entry_date);
                    } else {
                        description_text = entry_date;
                    }
                }
            }

            if (description_text.length() > 0) {
                description.setText(description_text);
            } else {
                // An empty description is hidden; it becomes visible again on the next bind of
                // this view.
                description.setVisibility(View.GONE);
            }
            
            boolean displayed = false;
            // This is a linear search by record id; until the download thread has added this
            // person's entry, the placeholder is shown.
            for (Pair<String, Bitmap> imageInfo : profileImages) {
                if (imageInfo.first.equals(item.getPerson().getPersonRecordId())) {
                    image.setImageBitmap(imageInfo.second);
                    displayed = true;
                    break;
                }
            }
            if (!displayed) {
                image.setImageResource(R.drawable.safety_result_no_photo);
            }
            // The thumbnail is 44dp square; at density 2.0 that is 88 px.
            image.getLayoutParams().width = (int) (44 * fragment.getResources().getDisplayMetrics().density);
            image.getLayoutParams().height = (int) (44 * fragment.getResources().getDisplayMetrics().density);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((Integer) v.getTag());
            }
        });

        // The click handler reads this tag, so it always gets the row the view currently shows.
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
        SafetyResultItem item = (SafetyResultItem) getItem(position);
        
        Bitmap photo = null;
        // This is the same lookup as in getAmazingView; a person whose image has not been
        // downloaded yet gets no bitmap.
        for (Pair<String, Bitmap> imageInfo : profileImages) {
            if (imageInfo.first.equals(item.getPerson().getPersonRecordId())) {
                photo = imageInfo.second;
                break;
            }
        }
        
        SafetyReadFragment fragment = new SafetyReadFragment();
        Bundle args = new Bundle();
        // The "profile_image" key is added only when a bitmap exists; otherwise SafetyReadFragment
        // receives only "person".
        if (photo != null) {
            args.putParcelable("profile_image", photo);
        }
        args.putParcelable("person", item.getPerson());
        fragment.setArguments(args);
        ((BaseContainerFragment) this.fragment).pushFragment(fragment,
                R.id.fragment_container, true);
    }

    private String GMT2JST(String timeString) {
        try {
            // 9時間 (ミリ秒)
            long offset = 32400000L;
            // The input must match a timestamp ending in a literal Z, read as GMT; a string that
            // does not parse is logged and yields null.
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date gmtStr = gmt.parse(timeString);
            Date jstDate = new Date(gmtStr.getTime() + offset);
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("JST"));
            return df.format(jstDate);
        } catch (ParseException e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
            return null;
        }
    }
}
