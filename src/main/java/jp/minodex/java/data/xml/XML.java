package jp.minodex.java.data.xml;

import android.util.Xml;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * XML to org.json. Element and attribute names keep their namespace prefix ("pfif:person",
 * "xmlns:pfif"). An element with neither attributes nor child elements becomes its text; any other
 * element becomes an object of its attributes and children, with its text under "content". An
 * element name met twice under one parent becomes a JSONArray. Every value is a string.
 */
public class XML {

    public static JSONObject toJSONObject(String string) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(string));
        JSONObject root = new JSONObject();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                put(root, parser.getName(), parseElement(parser));
            }
        }
        return root;
    }

    /**
     * Reads from the element's start tag to its end tag.
     */
    private static Object parseElement(XmlPullParser parser) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                put(object, parser.getName(), parseElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        String content = text.toString().trim();
        if (object.length() == 0) {
            return content;
        }
        if (content.length() > 0) {
            object.put("content", content);
        }
        return object;
    }

    private static void put(JSONObject object, String name, Object value) throws JSONException {
        Object current = object.opt(name);
        if (current == null) {
            object.put(name, value);
        } else if (current instanceof JSONArray) {
            ((JSONArray) current).put(value);
        } else {
            object.put(name, new JSONArray().put(current).put(value));
        }
    }
}
