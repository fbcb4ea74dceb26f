/*
 * Checks Storage as a converter between JSON, XML, SIP responses, bean models, maps and lists.
 * Each test builds a Storage from one input form and reads it back through get, has, keys, paths
 * or one of the to-writers. A path is a String array whose steps are object keys or, inside
 * arrays, index digits. Tests that must show whether an error happened run the work inside
 * UtilsTest.captureOut and look for an "[ERROR]" marker in what was printed.
 */
package Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Data.model.Person;

import DataTools.UtilsTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.sip.SipFactory;
import javax.sip.message.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StorageTest {

    @Test
    public void jsonObjectTextInAndOut() throws Exception {
        Storage s = new Storage("{\"name\":\"Ann\",\"n\":42,\"inner\":{\"c\":2}}");
        assertEquals("Ann", s.get("name"));
        // Numbers read back as text come out in double form, so 42 gives "42.0", while getInt
        // still gives 42.
        assertEquals("42.0", s.getString("n"));
        assertEquals(42, s.getInt("n"));
        assertEquals(new HashSet<>(Arrays.asList("name", "n", "inner")), s.keys());
        assertEquals(3, s.size());
        assertTrue(s.has("inner"));
        // has without a path looks only at top-level keys, so "c", which sits inside "inner", is
        // not found.
        assertFalse(s.has("c"));
        assertEquals(2, s.toJson().getJSONObject("inner").getInt("c"));
        // Rebuilding from toJson or from toString must compare equal, so equals compares content.
        assertEquals(s, new Storage(s.toJson()));
        assertEquals(s, new Storage(s.toString()));
    }

    @Test
    public void jsonArraysInAndOut() throws Exception {
        // A top-level JSON array is read by index, and getAsDataStorage wraps the object at index
        // 0 as a Storage of its own.
        Storage s = new Storage("[{\"a\":1},\"x\"]");
        assertEquals("x", s.get(1));
        assertEquals(1, s.getAsDataStorage(0).getInt("a"));
        assertEquals(2, s.toArray().size());
        JSONArray back = s.toJsonArray();
        assertEquals(1, back.getJSONObject(0).getInt("a"));
        assertEquals("x", back.getString(1));
        // Integers from a JSONArray come back from toArray as Integer values, so the result equals
        // Arrays.asList(1, 2).
        assertEquals(Arrays.asList(1, 2), new Storage(new JSONArray("[1,2]")).toArray());
    }

    @Test
    public void xmlIn() throws Exception {
        // The test expects the XML declaration to be skipped and the attributes of a to sit under
        // the sibling key "a_Attributes". Repeated i elements become a JSONArray, and a prefixed
        // name such as "ns:b" stays a key as written.
        Storage s = new Storage("<?xml version=\"1.0\"?><a id=\"1\"><list><i>x</i><i>y</i></list><ns:b>z</ns:b></a>");
        assertEquals("1", s.getAsDataStorage("a_Attributes").getString("id"));
        assertEquals("z", s.get(new String[]{"a", "ns:b"}));
        JSONArray list = s.get(new String[]{"a", "list"});
        assertEquals("y", list.getString(1));

        Storage added = new Storage();
        // addXml parses the XML and adds its elements to a Storage that already exists.
        added.addXml("<c>5</c>");
        assertEquals("5", added.get("c"));

        String page = "<html><body>x</body></html>";
        // Text that begins with an HTML doctype is kept whole under "html" as one string without
        // the doctype, not split into elements.
        assertEquals(page, new Storage("<!DOCTYPE html>" + page).get("html"));
    }

    @Test
    public void xmlOutKeepsAttributesAndWritesArrayItems() {
        Storage s = new Storage("<a id=\"1\"><l><i>x</i><i>y</i></l></a>");
        // toXml writes the saved attributes back onto their element and writes every array entry
        // as an item element, so i becomes item.
        assertEquals("<a id=\"1\"><l><item>x</item><item>y</item></l></a>", s.toXml());
        // Escaped characters in attributes and text, and prefixed element and attribute names,
        // must come back unchanged.
        for (String xml : new String[]{"<a t=\"&lt;&amp;&quot;\">1 &lt; 2 &amp; 3</a>", "<ns:b x:u=\"urn:y\">z</ns:b>"}) {
            assertEquals(xml, new Storage(xml).toXml());
        }
    }

    @Test
    public void sipResponse() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        // "gov.nist" selects the JAIN-SIP reference implementation, and the message ends in a
        // blank line with Content-Length 0 because it has no body.
        factory.setPathName("gov.nist");
        Response response = factory.createMessageFactory().createResponse("SIP/2.0 180 Ringing\r\n"
                + "Via: SIP/2.0/UDP client.test:5060;branch=z9hG4bK1\r\nCall-ID: abc@client.test\r\n"
                + "CSeq: 1 INVITE\r\nFrom: <sip:a@client.test>;tag=1\r\nTo: <sip:b@server.test>\r\n"
                + "Content-Length: 0\r\n\r\n");
        Storage s = new Storage(response);
        // The status line is stored under "statusCode", and each header under its own name with
        // the text after the colon.
        assertEquals("SIP/2.0 180 Ringing", s.get("statusCode"));
        assertEquals("abc@client.test", s.get("Call-ID"));
        assertEquals("1 INVITE", s.get("CSeq"));
    }

    @Test
    public void model() throws Exception {
        // The test expects each getX and isX getter to become a key, with no "class" key and no
        // key for the null nickname. The enum value Europe_Oslo is expected as "Europe/Oslo".
        // Nested Address objects, both in lists and as map values, become objects, and enum map
        // keys become their names.
        JSONObject json = new Storage(new Person()).toJson();
        assertEquals("Ann", json.getString("name"));
        assertEquals(30, json.getInt("age"));
        assertTrue(json.getBoolean("active"));
        assertEquals("WORK", json.getString("kind"));
        assertEquals("Europe/Oslo", json.getString("timeZone"));
        assertEquals("Oslo", json.getJSONObject("address").getString("city"));
        assertEquals("a", json.getJSONArray("tags").getString(0));
        assertEquals("Oslo", json.getJSONArray("tags").getJSONObject(1).getString("city"));
        assertEquals("Oslo", json.getJSONObject("places").getJSONObject("HOME").getString("city"));
        assertEquals(1, json.getJSONObject("counts").getInt("n"));
        assertFalse(json.has("nickname"));
        assertFalse(json.has("class"));
    }

    @Test
    public void mapsAndLists() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("k", "v");
        Storage s = new Storage(map);
        // toMap gives back a map equal to the input, and a Storage from that map differs from an
        // empty one.
        assertEquals(map, s.toMap());
        assertEquals(s, new Storage(map));
        assertNotEquals(s, new Storage());

        ArrayList<Object> list = new ArrayList<>(Arrays.asList("x", "y"));
        Storage fromList = new Storage(list);
        assertEquals("y", fromList.get(1));
        assertEquals(list, fromList.toArray());

        // addArray adds the list items under the keys "0" and "1" beside "k", and addMap adds "m".
        s.addArray(list);
        HashMap<String, Object> more = new HashMap<>();
        more.put("m", 1);
        s.addMap(more);
        assertEquals(new HashSet<>(Arrays.asList("k", "0", "1", "m")), s.keys());
    }

    @Test
    public void putStoresEachKindOfValueAsSuch() throws Exception {
        Storage s = new Storage();
        // put parses text values: JSON text becomes a JSON object or array, and XML text becomes
        // nested keys. HTML is kept as a string and other text is trimmed, while a non-text value
        // is stored as the same object, as assertSame checks.
        s.put("obj", "{\"a\":1}");
        s.put("arr", "[1,2]");
        s.put("xml", "<v><w>1</w></v>");
        s.put("page", "<html>q</html>");
        s.put("text", "  hi ");
        Object raw = new int[]{1};
        s.put("raw", raw);
        assertTrue(s.get("obj") instanceof JSONObject);
        assertTrue(s.get("arr") instanceof JSONArray);
        assertEquals("1", s.get(new String[]{"xml", "v", "w"}));
        assertEquals("<html>q</html>", s.get("page"));
        assertEquals("hi", s.get("text"));
        assertSame(raw, s.get("raw"));

        // A nested Storage keyed "0" and "1" is written by toJson as a JSONArray, and any other
        // nested Storage as an object.
        Storage numbered = new Storage();
        numbered.put("0", "a");
        numbered.put("1", "b");
        s.put("list", numbered);
        s.put("inner", new Storage("{\"u\":1}"));
        assertEquals("b", s.toJson().getJSONArray("list").getString(1));
        assertEquals(1, s.toJson().getJSONObject("inner").getInt("u"));
    }

    @Test
    public void paths() throws Exception {
        Storage s = new Storage("{\"a\":{\"b\":{\"c\":1}},\"arr\":[{\"c\":2}]}");
        Set<String> found = new HashSet<>();
        // findPaths returns each path that ends at key "c" and passes through arrays by index. The
        // paths are joined with "/" because arrays compare by identity in a set.
        for (String[] path : s.findPaths("c")) {
            found.add(String.join("/", path));
        }
        assertEquals(new HashSet<>(Arrays.asList("a/b/c", "arr/0/c")), found);
        assertTrue(s.has(new String[]{"a", "b", "c"}));
        // A path must match at every step, and "c" is under "b", not directly under "a".
        assertFalse(s.has(new String[]{"a", "c"}));
        assertEquals(1, s.getAsDataStorage(new String[]{"a", "b"}).getInt("c"));

        // put by path overwrites an existing leaf, and an index step replaces that array slot.
        s.put(new String[]{"a", "b", "c"}, 5);
        s.put(new String[]{"arr", "0"}, "z");
        assertEquals(5, s.getAsDataStorage(new String[]{"a", "b"}).getInt("c"));
        assertEquals("z", s.toJson().getJSONArray("arr").getString(0));
    }

    @Test
    public void removeByKeyAndByPath() throws Exception {
        Storage s = new Storage("{\"a\":{\"c\":2,\"d\":3},\"b\":1,\"e\":0,\"arr\":[1,2,3]}");
        Storage xml = new Storage("<r><n>1</n><m>2</m></r>");
        Storage array = new Storage("[{\"x\":1,\"y\":2}]");
        // All removals run inside captureOut, so any "[ERROR]" they print fails the assertion
        // below.
        String out = UtilsTest.captureOut(() -> {
            s.remove("e");
            s.remove(new String[]{"b"});
            s.remove(new String[]{"a", "c"});
            // Removing index 1 shifts the later items, so [1,2,3] becomes [1,3] and index 1 now
            // holds 3.
            s.remove(new String[]{"arr", "1"});
            // Values read from XML are strings, so the remaining "m" is written as "2".
            xml.remove(new String[]{"r", "n"});
            array.remove(new String[]{"0", "x"});
        });
        assertFalse(out, out.contains("[ERROR]"));
        assertEquals(new HashSet<>(Arrays.asList("a", "arr")), s.keys());
        assertEquals("{\"d\":3}", s.toJson().getJSONObject("a").toString());
        assertEquals(3, s.toJson().getJSONArray("arr").getInt(1));
        assertEquals(2, s.toJson().getJSONArray("arr").length());
        assertEquals("{\"r\":{\"m\":\"2\"}}", xml.toString());
        assertEquals("[{\"y\":2}]", array.toJsonArray().toString());
    }

    @Test
    public void attributes() {
        Storage s = new Storage("<r><n>1</n></r>");
        s.putAttribute(new String[]{"r", "n"}, "k", "v");
        // Setting an attribute on an array index path has no effect, as the toXml assertion shows
        // only k.
        s.putAttribute(new String[]{"r", "0"}, "ignored", "on an array entry");
        String[] path = {"r", "n"};
        assertEquals("v", s.getAttribute(path, "k"));
        assertEquals("v", s.getAttributes(path).get("k"));
        assertEquals("<r><n k=\"v\">1</n></r>", s.toXml());
    }

    @Test
    public void toJsonWritesDatesAsText() throws Exception {
        Storage s = new Storage();
        // toJson writes a Date through toString, which depends on the default time zone, so the
        // expected text is taken from the same Date.
        Date date = new Date(0);
        s.put("date", date);
        assertEquals(date.toString(), s.toJson().getString("date"));
    }

    @Test
    public void textThatIsNotJsonOrXmlGivesAnEmptyStorage() {
        // Plain text, broken JSON and mismatched XML each print an error and leave an empty
        // Storage rather than throwing. The one-slot array lets the lambda hand its result out.
        for (String bad : new String[]{"hello", "{\"a\":}", "<a><b></a>"}) {
            Storage[] made = new Storage[1];
            String out = UtilsTest.captureOut(() -> made[0] = new Storage(bad));
            assertTrue(out.contains("[ERROR]"));
            assertEquals(0, made[0].size());
        }
    }
}
