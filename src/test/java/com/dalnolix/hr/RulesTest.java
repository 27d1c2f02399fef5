/*
 * Unit checks that need no activity: each test builds or parses values directly. The commonObject
 * tests send text through toString and fromString and back. The JSON test parses one document
 * holding every kind of JSON value. The storage test writes enough keys to span more than one page
 * file, reopens the storage, and then removes a page file to see opening fail.
 */
package com.dalnolix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules that the bridge's jobs rest on: the commonObject text that crosses the bridge, the
// JSON that the page sends, and the paged key-value files behind storage.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Parsed fields come wrapped in fromStringClass, so each value is read through its value
     * field.
     */
    private static Object valueOf(commonObject parsed, String name) {
        return ((commonObject.fromStringClass) parsed.get(name)).value;
    }

    @Test
    public void commonObjectTextRoundTripsNestedValues() {
        commonObject tags = new commonObject();
        tags.pushS("hr");
        tags.pushF(1.5);
        commonObject employee = new commonObject();
        employee.setS("name", "김 민수");
        employee.setI("age", 41);
        employee.setB("active", true);
        employee.set("tags", tags);

        commonObject.fromStringClass parsed = commonObject.fromString(employee.toString());
        assertEquals("object", parsed.type);
        commonObject fields = (commonObject) parsed.value;
        assertEquals("김 민수", valueOf(fields, "name"));
        // Numbers come back as Double whichever setter wrote them: setI(41) parses as 41.0.
        assertEquals(41.0, valueOf(fields, "age"));
        assertEquals(true, valueOf(fields, "active"));
        commonObject.fromStringClass parsedTags = (commonObject.fromStringClass) fields.get("tags");
        assertEquals("array", parsedTags.type);
        // A parsed array is a commonObject keyed by position as strings, "0" and "1".
        assertEquals("hr", valueOf((commonObject) parsedTags.value, "0"));
        assertEquals(1.5, valueOf((commonObject) parsedTags.value, "1"));

        // The date form is the type, the length of the base64 text, and base64 of the millisecond
        // count written as decimal text, joined by #.
        String millis = Base64.getEncoder().encodeToString("1800000000000".getBytes());
        assertEquals(new Date(1_800_000_000_000L), commonObject.fromString("date#" + millis.length() + "#" + millis).value);
        // Another type name that starts with date, with characters trailing the base64, is still
        // expected to give the same Date.
        assertEquals(new Date(1_800_000_000_000L), commonObject.fromString("date2a#24#" + millis + "abcdef").value);
    }

    @Test
    public void commonObjectTextWithBrokenFramingIsRefused() {
        // Text cut short, an empty type name and an unknown type are each expected to give null
        // rather than a partial value.
        assertNull(commonObject.fromString("undefined#"));
        assertNull(commonObject.fromString("#string#4#YWJj"));
        assertNull(commonObject.fromString("string#"));
        assertNull(commonObject.fromString("array#"));
        assertNull(commonObject.fromString("kind#1#x"));
    }

    @Test
    public void jsonFromThePageBecomesNestedObjects() {
        String json = "{\"permissions\": [\"a\", \"b\"], \"callbackIndex\": 7, \"ratio\": 0.25,"
                + " \"note\": \"say \\\"hi\\\"\\n\", \"nested\": {\"deep\": [1, {\"x\": 2}]}, \"silent\": true,"
                + " \"sound\": null, \"flags\": [false, -3], \"sent\": 1800000000000, \"rate\": -2.5e3, \"small\": 1E-2,"
                + " \"team\": \"\\uD55C\\u00e9\"}";
        commonObject parsed = JSONconverter.fromJSONBufferedReader(new BufferedReader(new StringReader(json)));

        commonObject permissions = (commonObject) parsed.get("permissions");
        // JSON arrays become commonObject lists read by position, and objects are read by key,
        // both through the typed getters.
        assertEquals(2, permissions.length());
        assertEquals("b", permissions.s(1));
        assertEquals(7, parsed.i("callbackIndex"));
        assertEquals(0.25, parsed.f("ratio"), 0);
        assertEquals("say \"hi\"\n", parsed.s("note"));
        commonObject deep = (commonObject) ((commonObject) parsed.get("nested")).get("deep");
        assertEquals(1, deep.i(0));
        assertEquals(2, ((commonObject) deep.get(1)).i("x"));
        assertTrue(parsed.b("silent"));
        // JSON null is expected to read back as the string "null", not as Java null.
        assertEquals("null", parsed.s("sound"));
        commonObject flags = (commonObject) parsed.get("flags");
        assertFalse(flags.b(0));
        assertEquals(-3, flags.i(1));
        // Large numbers and exponent forms are accepted: 1800000000000 reads as 1.8e12, -2.5e3 as
        // -2500 and 1E-2 as 0.01.
        assertEquals(1.8e12, parsed.f("sent"), 0);
        assertEquals(-2500, parsed.f("rate"), 0);
        assertEquals(0.01, parsed.f("small"), 0);
        assertEquals("\uD55C\u00e9", parsed.s("team"));
        // The parsed tree must also write out as text that fromString accepts.
        assertNotNull(commonObject.fromString(parsed.toString()));
        // A file that does not exist gives null, not an empty object.
        assertNull(JSONconverter.fromJSONFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.json").getPath()));
    }

    @Test
    public void storageSpansPagesAndRefusesUnsafeNames() {
        Context context = RuntimeEnvironment.getApplication();
        // Names with _, which is the separator in page file names such as storage_big_1.data, or
        // with / or .. are refused with null.
        assertNull(WebView_storages.open(context, "a_b"));
        assertNull(WebView_storages.open(context, "a/b"));
        assertNull(WebView_storages.open(context, ".."));

        WebView_storages storage = WebView_storages.open(context, "big");
        // Writes 5000 keys so the content spans more than one page file; the reads below are
        // spread over the range, including k4095 and k4096, so keys from each page are checked.
        for (int i = 0; i < 5000; i++) storage.write("k" + i, "v" + i);
        // Overwriting an existing key must not add one, so count stays 5000.
        storage.write("k4500", "changed");
        storage.save();

        WebView_storages reopened = WebView_storages.open(context, "big");
        assertEquals(5000, reopened.count());
        assertEquals("v0", reopened.read("k0"));
        assertEquals("v4095", reopened.read("k4095"));
        assertEquals("v4096", reopened.read("k4096"));
        assertEquals("changed", reopened.read("k4500"));
        assertNull(reopened.read("k5000"));

        // Removing one page file makes the whole storage fail to open, rather than open with the
        // keys that remain.
        assertTrue(context.deleteFile("storage_big_1.data"));
        assertNull(WebView_storages.open(context, "big"));
    }
}
