/*
 * Feeds two XML strings to XML.toJSONObject and checks the mapping rules. Namespace prefixes stay
 * in the keys, attributes become string members, and repeated sibling elements become arrays. Text
 * that sits beside attributes goes under "content".
 */
package jp.minodex.java.data.xml;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLTest {

    @Test
    public void prefixesAttributesRepeatsAndTextBecomeJson() throws Exception {
        JSONObject one = XML.toJSONObject("<?xml version=\"1.0\"?><pfif:pfif xmlns:pfif=\"http://zesty.ca/pfif/1.4\">"
                + "<pfif:person><pfif:full_name>山田 太郎</pfif:full_name><pfif:age>30</pfif:age>"
                + "<pfif:note><pfif:text>無事</pfif:text></pfif:note><pfif:note><pfif:text>避難所</pfif:text></pfif:note>"
                + "</pfif:person></pfif:pfif>");
        JSONObject pfif = one.getJSONObject("pfif:pfif");
        assertEquals("http://zesty.ca/pfif/1.4", pfif.getString("xmlns:pfif"));
        JSONObject person = pfif.getJSONObject("pfif:person");
        assertEquals("山田 太郎", person.getString("pfif:full_name"));
        // Element text stays a string, so "30" is compared with the string rather than an Integer
        // 30.
        assertEquals("30", person.get("pfif:age"));
        assertEquals("避難所", person.getJSONArray("pfif:note").getJSONObject(1).getString("pfif:text"));

        JSONObject two = XML.toJSONObject("<r><p id=\"1\">a</p><p id=\"2\"/><e></e></r>");
        // An empty element maps to "", and a text-less element with attributes maps to an object
        // holding only them. The two p siblings become an array in document order.
        assertEquals("{\"p\":[{\"id\":\"1\",\"content\":\"a\"},{\"id\":\"2\"}],\"e\":\"\"}", two.getJSONObject("r").toString());
    }
}
