/*
 * Part of the local stand-in server (see LocalServer): Google Person Finder's PFIF API
 * (www.google.org / google.org .../api/search and .../api/write). Persons come from persons.json
 * and from the records POSTed to api/write, which are kept so that a later search finds them.
 */
package localserver;

import com.google.gson.JsonElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

/**
 * Answers Person Finder search and write requests from one shared list of persons. On the first
 * call, persons.json is read into maps, guarded by the personsLoaded flag. A later write replaces
 * any person with the same person_record_id and keeps that person's old notes ahead of the new
 * ones. A search lowercases q and keeps persons whose joined name fields contain every token split
 * on whitespace or ideographic space, so a blank q finds nobody. It then pages the results by skip
 * and max_results (defaults 0 and 100) and prints each kept field and note as PFIF XML. A write
 * with no person element gets a 400, and its body is not recorded.
 */
final class PersonFinder {
    private static final String NS = "http://zesty.ca/pfif/1.4";
    private static final String[] NAME_FIELDS = {"full_name", "given_name", "family_name", "alternate_names"};

    private PersonFinder() { }

    static Response handle(Request req) throws Exception {
        if (req.path.endsWith("/api/search")) return search(req);
        if (req.path.endsWith("/api/write") && req.method.equals("POST")) return write(req);
        return null;
    }

    /** Persons (data and kept) as JDK maps: field → text, "notes" → list of such maps. */
    @SuppressWarnings("unchecked")
    private static List<Object> persons() {
        List<Object> persons = LocalServer.list("persons");
        synchronized (persons) {
            if (!LocalServer.state().containsKey("personsLoaded")) {
                for (JsonElement e : Data.array("persons.json")) {
                    Map<String, Object> p = new LinkedHashMap<>();
                    List<Map<String, String>> notes = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                        if (f.getKey().equals("notes")) {
                            for (JsonElement n : f.getValue().getAsJsonArray()) {
                                Map<String, String> note = new LinkedHashMap<>();
                                for (Map.Entry<String, JsonElement> nf : n.getAsJsonObject().entrySet()) note.put(nf.getKey(), nf.getValue().getAsString());
                                notes.add(note);
                            }
                        } else {
                            p.put(f.getKey(), f.getValue().getAsString());
                        }
                    }
                    p.put("notes", notes);
                    persons.add(p);
                }
                LocalServer.state().put("personsLoaded", Boolean.TRUE);
            }
        }
        return persons;
    }

    @SuppressWarnings("unchecked")
    private static Response search(Request req) {
        String q = req.param("q") == null ? "" : req.param("q").toLowerCase(Locale.ROOT);
        int max = req.param("max_results") == null ? 100 : Integer.parseInt(req.param("max_results"));
        int skip = req.param("skip") == null ? 0 : Integer.parseInt(req.param("skip"));
        List<Map<String, Object>> found = new ArrayList<>();
        List<Object> persons = persons();
        synchronized (persons) {
            for (Object o : persons) {
                Map<String, Object> p = (Map<String, Object>) o;
                StringBuilder names = new StringBuilder();
                for (String f : NAME_FIELDS) names.append(' ').append(p.getOrDefault(f, ""));
                String hay = names.toString().toLowerCase(Locale.ROOT);
                boolean all = !q.trim().isEmpty();
                for (String token : q.split("[\\s\u3000]+")) {
                    if (!token.isEmpty() && !hay.contains(token)) all = false;
                }
                if (all) found.add(p);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pfif:pfif xmlns:pfif=\"" + NS + "\">\n");
        for (Map<String, Object> p : found.subList(Math.min(skip, found.size()), Math.min(found.size(), skip + max))) {
            xml.append("  <pfif:person>\n");
            for (Map.Entry<String, Object> f : p.entrySet()) {
                if (!f.getKey().equals("notes")) element(xml, "    ", f.getKey(), (String) f.getValue());
            }
            for (Map<String, String> note : (List<Map<String, String>>) p.get("notes")) {
                xml.append("    <pfif:note>\n");
                for (Map.Entry<String, String> f : note.entrySet()) element(xml, "      ", f.getKey(), f.getValue());
                xml.append("    </pfif:note>\n");
            }
            xml.append("  </pfif:person>\n");
        }
        xml.append("</pfif:pfif>\n");
        return Response.xml(200, xml.toString());
    }

    private static void element(StringBuilder xml, String indent, String name, String text) {
        xml.append(indent).append("<pfif:").append(name).append('>').append(escape(text)).append("</pfif:").append(name).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Keeps every pfif person of the body (same person_record_id: fields replaced, notes added). */
    @SuppressWarnings("unchecked")
    private static Response write(Request req) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(req.body));
        NodeList people = doc.getElementsByTagNameNS("*", "person");
        int written = 0;
        List<Object> persons = persons();
        for (int i = 0; i < people.getLength(); i++) {
            Element el = (Element) people.item(i);
            Map<String, Object> p = new LinkedHashMap<>();
            List<Map<String, String>> notes = new ArrayList<>();
            for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (!(c instanceof Element)) continue;
                if (c.getLocalName().equals("note")) {
                    Map<String, String> note = new LinkedHashMap<>();
                    for (Node n = c.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element) note.put(n.getLocalName(), n.getTextContent());
                    }
                    notes.add(note);
                } else {
                    p.put(c.getLocalName(), c.getTextContent());
                }
            }
            synchronized (persons) {
                Map<String, Object> old = null;
                for (Object o : persons) {
                    Map<String, Object> q = (Map<String, Object>) o;
                    if (q.get("person_record_id") != null && q.get("person_record_id").equals(p.get("person_record_id"))) old = q;
                }
                if (old != null) {
                    notes.addAll(0, (List<Map<String, String>>) old.get("notes"));
                    persons.remove(old);
                }
                p.put("notes", notes);
                persons.add(p);
            }
            written++;
        }
        if (written == 0) return Response.xml(400, "<status:status xmlns:status=\"http://zesty.ca/pfif/1.4/status\"><status:write><status:parsed>0</status:parsed></status:write></status:status>");
        LocalServer.list("personBodies").add(req.bodyText());
        return Response.xml(200, "<?xml version=\"1.0\"?>\n<status:status xmlns:status=\"http://zesty.ca/pfif/1.4/status\">\n  <status:write>\n"
                + "    <status:record_type>pfif:person</status:record_type>\n    <status:parsed>" + written + "</status:parsed>\n"
                + "    <status:written>" + written + "</status:written>\n  </status:write>\n</status:status>\n");
    }
}
