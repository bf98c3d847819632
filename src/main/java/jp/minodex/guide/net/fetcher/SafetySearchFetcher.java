/*
 * Runs a search whose URL comes from a SafetySearchFragment, reads the XML reply in PFIF form and
 * gives the fragment either a PersonFinderResponse or a no-result state. fetch downloads on a new
 * thread and calls fetchSuccess there. fetchSuccess pulls through the XML looking for a person
 * element, and converts the whole document to JSON with XML.toJSONObject. generateResponse then
 * builds Pfif, Person and Note objects from the pfif:-prefixed keys. isGroupCode must be set
 * before a reply with persons arrives, because getPerson unboxes it.
 */
package jp.minodex.guide.net.fetcher;

import android.util.Log;
import android.util.Xml;

import androidx.fragment.app.Fragment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.component.Pfif;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.fragment.SafetySearchFragment;
import jp.minodex.java.data.xml.XML;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SafetySearchFetcher extends Fetcher {

    /**
     * When true, getPerson keeps only persons whose pfif:family_name equals the group code stored
     * in UserDefaults. It must be non-null before getPerson runs, as it is unboxed there.
     */
    public Boolean isGroupCode;

    public SafetySearchFetcher(Fragment fragment) {
        super(fragment);
    }

    public void fetch() {

        // Any other fragment type is ignored silently: no indicator, no failure report.
        if (!(this.fragment instanceof SafetySearchFragment)) {
            return;
        }

        final String URLString = ((SafetySearchFragment)this.fragment).getURLString();
        // A null URL reports a failure. hideIndicator is posted even though presentIndicator has
        // not run yet at this point.
        if (URLString == null) {
            this.fetchFailure(new Exception("URLString is null."));
            handler.post(this::hideIndicator);
            return;
        }
        Log.e(AppUtil.getTag(), "" + URLString);

        this.presentIndicator();

        // The blocking download runs on a new thread; fetchSuccess is called on that same thread.
        new Thread(() -> {

            try {
                String response = HttpClient.getString(URLString);
                SafetySearchFetcher.this.fetchSuccess(response);
            } catch (Exception e) {
                SafetySearchFetcher.this.fetchFailure(e);
                handler.post(SafetySearchFetcher.this::hideIndicator);
            }

        }).start();

    }

    /**
     * Runs on the download thread. The reply is read twice: once into a JSONObject that carries
     * the data, and once by a pull parser that only checks whether a person element exists.
     */
    public void fetchSuccess(final String response) {

        if (!(fragment instanceof SafetySearchFragment)) {
            return;
        }

        try {

            // The JSON conversion runs before the scan, so text the converter cannot read throws
            // into the catch whether or not it holds a person.
            JSONObject          jsonObject        = XML.toJSONObject(response);
            final XmlPullParser xmlPullParser     = Xml.newPullParser();
            StringReader        responseXMLString = new StringReader(response);
            xmlPullParser.setInput(responseXMLString);

            int eventType = xmlPullParser.getEventType();
            boolean hasPersonData = false;

            // The scan stops at the first start tag whose name equals "person". Reaching the end
            // of the document without one leads to the no-result branch.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                Log.e(AppUtil.getTag(), "" + xmlPullParser.getName());

                // 2. タグが始まった
                if (eventType == XmlPullParser.START_TAG) {
                    if (xmlPullParser.getName().equals("person")) {
                        hasPersonData = true;
                        break;
                    }
                }

                eventType = xmlPullParser.next();
            }

            if (hasPersonData) {
                // If the PFIF structure cannot be read, generateResponse posts
                // presentInvalidSearchResult and returns null. That null is then posted to
                // setSearchResult as well.
                final PersonFinderResponse personFinderResponse = generateResponse(jsonObject);
                handler.post(() -> {
                    hideIndicator();
                    ((SafetySearchFragment)SafetySearchFetcher.this.fragment).setSearchResult(personFinderResponse);
                });
            } else {
                Log.e(AppUtil.getTag(), "K");
                handler.post(() -> {
                    hideIndicator();
                    Log.e(AppUtil.getTag(), "L");
                    ((SafetySearchFragment)SafetySearchFetcher.this.fragment).presentNoSearchResult();
                });
            }

        } catch (Exception e) {
            // Errors from the converter or the pull parser report failure and hide the indicator;
            // no result or no-result state is shown.
            SafetySearchFetcher.this.fetchFailure(e);
            handler.post(SafetySearchFetcher.this::hideIndicator);
        }

    }

    public void presentIndicator() {
        if (!(this.fragment instanceof SafetySearchFragment)) {
            return;
        }
        ((SafetySearchFragment)this.fragment).presentIndicator();
    }

    public void hideIndicator() {
        if (!(this.fragment instanceof SafetySearchFragment)) {
            return;
        }
        ((SafetySearchFragment)this.fragment).hideIndicator();
    }

    /**
     * Expects a root key pfif:pfif holding an xmlns:pfif string and person entries. A missing root
     * or attribute, or getPersons finding no person, ends in the catch.
     */
    private PersonFinderResponse generateResponse(JSONObject jsonObject) {

        PersonFinderResponse personFinderResponse = new PersonFinderResponse();

        try {
            JSONObject pfifJSONObject = jsonObject.getJSONObject("pfif:pfif");

            String xmlns = pfifJSONObject.getString("xmlns:pfif");
            // personオブジェクトを取得
            List<Person> persons = getPersons(pfifJSONObject);

            // pfifオブジェクトの設定
            Pfif pfif = new Pfif();
            pfif.setXmlns(xmlns);
            pfif.setPersons(persons);

            personFinderResponse.setPfif(pfif);
            return personFinderResponse;
        } catch (Exception e) {
            this.fetchFailure(e);
            handler.post(((SafetySearchFragment)this.fragment)::presentInvalidSearchResult);
            return null;
        }
    }

    /**
     * pfif:person may be a JSONArray or a single JSONObject, so the array is tried first and the
     * object is the fallback. Entries rejected by the group-code filter come back null and are
     * skipped. If getPerson throws partway through the array, the fallback's getJSONObject fails
     * on the array and the method throws, dropping persons already collected.
     */
    private List<Person> getPersons(JSONObject jsonObject) throws Exception {

        List<Person> persons = new ArrayList<>();

        try {

            JSONArray personJSONArray = jsonObject.getJSONArray("pfif:person");

            for (int i = 0; i < personJSONArray.length(); i++) {

                Person person = getPerson((JSONObject)personJSONArray.get(i));
                if (person == null) {
                    continue;
                }
                persons.add(person);
            }

        } catch (Exception e) {

            Log.e(AppUtil.getTag(), e.getMessage());

            try {

                JSONObject personJSONObject = jsonObject.getJSONObject("pfif:person");
                Person     person           = getPerson(personJSONObject);
                // A single person rejected by the group-code filter leaves the list empty without
                // an error.
                if (person == null) {
                } else {
                    persons.add(person);
                }

            } catch (Exception e2) {
                Log.e(AppUtil.getTag(), e2.getMessage());
                // Thrown when pfif:person is present in neither shape.
                throw new Exception("No person in pfif.");
            }

        }

        return persons;
    }

    /**
     * Returns null when the group-code filter rejects the entry. Otherwise it copies each known
     * pfif: key into the Person, using an empty string for any key that is absent.
     */
    private Person getPerson(JSONObject jsonObject) throws Exception {

        Person person = new Person();

        try {
            Log.e(AppUtil.getTag(), "A");
            // For example, with group code ABC, a family_name of ABC is kept and XYZ is dropped. A
            // missing family_name is compared as an empty string.
            if (this.isGroupCode) {
                // グループコードをユーザーデフォルトから取得
                String groupCode = UserDefaults.getInstance().getSafetyGroupCode();
                Log.e(AppUtil.getTag(), "");
                // 取得したレスポンス中のオブジェクトから、family_nameを取得
                String familyName = "";
                if (jsonObject.has("pfif:family_name")) {
                    familyName = jsonObject.getString("pfif:family_name");
                }
                Log.e(AppUtil.getTag(), "");
                // グループコードと一致しない場合、結果から除外する
                if (!familyName.equals(groupCode)) {
                    return null;
                }
            }

            String entry_date = "";
            if (jsonObject.has("pfif:entry_date")) {
                entry_date = jsonObject.getString("pfif:entry_date");
            }

            String source_date = "";
            if (jsonObject.has("pfif:source_date")) {
                source_date = jsonObject.getString("pfif:source_date");
            }

            String full_name = "";
            if (jsonObject.has("pfif:full_name")) {
                full_name = jsonObject.getString("pfif:full_name");
            }

            String description = "";
            if (jsonObject.has("pfif:description")) {
                description = jsonObject.getString("pfif:description");
            }

            String author_name = "";
            if (jsonObject.has("pfif:author_name")) {
                author_name = jsonObject.getString("pfif:author_name");
            }

            String sex = "";
            if (jsonObject.has("pfif:sex")) {
                sex = jsonObject.getString("pfif:sex");
            }

            String expiry_date = "";
            if (jsonObject.has("pfif:expiry_date")) {
                expiry_date = jsonObject.getString("pfif:expiry_date");
            }

            String family_name = "";
            if (jsonObject.has("pfif:family_name")) {
                family_name = jsonObject.getString("pfif:family_name");
            }

            String person_record_id = "";
            if (jsonObject.has("pfif:person_record_id")) {
                person_record_id = jsonObject.getString("pfif:person_record_id");
            }

            String alternate_names = "";
            if (jsonObject.has("pfif:alternate_names")) {
                alternate_names = jsonObject.getString("pfif:alternate_names");
            }

            String age = "";
            if (jsonObject.has("pfif:age")) {
                age = jsonObject.getString("pfif:age");
            }

            String date_of_birth = "";
            if (jsonObject.has("pfif:date_of_birth")) {
                date_of_birth = jsonObject.getString("pfif:date_of_birth");
            }

            String home_country = "";
            if (jsonObject.has("pfif:home_country")) {
                home_country = jsonObject.getString("pfif:home_country");
            }

            String home_neighborhood = "";
            if (jsonObject.has("pfif:home_neighborhood")) {
                home_neighborhood = jsonObject.getString("pfif:home_neighborhood");
            }

            String home_postal_code = "";
            if (jsonObject.has("pfif:home_postal_code")) {
                home_postal_code = jsonObject.getString("pfif:home_postal_code");
            }

            String home_state = "";
            if (jsonObject.has("pfif:home_state")) {
                home_state = jsonObject.getString("pfif:home_state");
            }

            String home_city = "";
            if (jsonObject.has("pfif:home_city")) {
                home_city = jsonObject.getString("pfif:home_city");
            }

            String home_street = "";
            if (jsonObject.has("pfif:home_street")) {
                home_street = jsonObject.getString("pfif:home_street");
            }

            String photo_url = "";
            if (jsonObject.has("pfif:photo_url")) {
                photo_url = jsonObject.getString("pfif:photo_url");
            }

            person.setEntryDate(entry_date);
            person.setSourceDate(source_date);
            person.setFullName(full_name);
            person.setDescription(description);
            person.setAuthorName(author_name);
            person.setSex(sex);

            person.setExpiryDate(expiry_date);
            person.setFamilyName(family_name);
            person.setPersonRecordId(person_record_id);
            person.setAlternateNames(alternate_names);
            person.setAge(age);
            person.setDateOfBirth(date_of_birth);
            person.setHomeCountry(home_country);
            person.setHomeNeighborhood(home_neighborhood);

            person.setHomePostalCode(home_postal_code);
            person.setHomeState(home_state);
            person.setHomeCity(home_city);
            person.setHomeStreet(home_street);
            person.setPhotoUrl(photo_url);

        } catch (Exception e) {
            Log.e(AppUtil.getTag(), e.getMessage());
            // Rethrowing means one unreadable person aborts the array walk in getPersons.
            throw e;
        }

        // Notes are optional. Any failure in getNotes, including no pfif:note at all, leaves the
        // notes unset and still returns the person.
        try {
            List<Note> notes = getNotes(jsonObject);
            person.setNotes(notes);
        } catch (Exception e) {
        }

        return person;
    }

    /**
     * Uses the same array-or-single-object handling as getPersons, but no note is ever skipped. An
     * exception from getNote while walking the array sends control to the fallback, which then
     * fails and throws.
     */
    private List<Note> getNotes(JSONObject jsonObject) throws Exception {

        List<Note> notes = new ArrayList<>();
        try {

            JSONArray noteJSONArray = jsonObject.getJSONArray("pfif:note");
            for (int i = 0; i < noteJSONArray.length(); i++) {
                Note note = getNote((JSONObject)noteJSONArray.get(i));
                notes.add(note);
            }

        } catch (Exception e) {

            Log.e(AppUtil.getTag(), e.getMessage());

            try {

                JSONObject noteJSONObject = jsonObject.getJSONObject("pfif:note");
                Note       note           = getNote(noteJSONObject);
                notes.add(note);

            } catch (Exception e2) {
                Log.e(AppUtil.getTag(), e2.getMessage());
                // Thrown when pfif:note is present in neither shape; getPerson swallows it.
                throw new Exception("No note in pfif.");
            }
        }

        return notes;
    }

    /**
     * Copies eight pfif: keys into the Note, using an empty string for each absent key. A failing
     * getString on a present key is logged and rethrown to getNotes.
     */
    private Note getNote(JSONObject jsonObject) throws Exception {

        Note note = new Note();

        try {
            String entry_date = "";
            if (jsonObject.has("pfif:entry_date")) {
                entry_date = jsonObject.getString("pfif:entry_date");
            }

            String source_date = "";
            if (jsonObject.has("pfif:source_date")) {
                source_date = jsonObject.getString("pfif:source_date");
            }

            String last_known_location = "";
            if (jsonObject.has("pfif:last_known_location")) {
                last_known_location = jsonObject.getString("pfif:last_known_location");
            }

            String text = "";
            if (jsonObject.has("pfif:text")) {
                text = jsonObject.getString("pfif:text");
            }

            String author_name = "";
            if (jsonObject.has("pfif:author_name")) {
                author_name = jsonObject.getString("pfif:author_name");
            }

            String person_record_id = "";
            if (jsonObject.has("pfif:person_record_id")) {
                person_record_id = jsonObject.getString("pfif:person_record_id");
            }

            String note_record_id = "";
            if (jsonObject.has("pfif:note_record_id")) {
                note_record_id = jsonObject.getString("pfif:note_record_id");
            }

            String photo_url = "";
            if (jsonObject.has("pfif:photo_url")) {
                photo_url = jsonObject.getString("pfif:photo_url");
            }

            note.setEntryDate(entry_date);
            note.setSourceDate(source_date);
            note.setLastKnownLocation(last_known_location);
            note.setText(text);
            note.setAuthorName(author_name);
            note.setPersonRecordId(person_record_id);
            note.setNoteRecordId(note_record_id);
            note.setPhotoUrl(photo_url);

        } catch (Exception e) {
            Log.e(AppUtil.getTag(), e.getMessage());
            throw e;
        }

        return note;
    }
}
