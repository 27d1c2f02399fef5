package com.dalnolix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.BufferedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules that the bridge's jobs rest on: the commonObject text that crosses the bridge, the
// JSON that the page sends, and the paged key-value files behind storage.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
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
        assertEquals(41.0, valueOf(fields, "age"));
        assertEquals(true, valueOf(fields, "active"));
        commonObject.fromStringClass parsedTags = (commonObject.fromStringClass) fields.get("tags");
        assertEquals("array", parsedTags.type);
        assertEquals("hr", valueOf((commonObject) parsedTags.value, "0"));
        assertEquals(1.5, valueOf((commonObject) parsedTags.value, "1"));
    }

    @Test
    public void commonObjectTextWithBrokenFramingIsRefused() {
        assertNull(commonObject.fromString("undefined#"));
        assertNull(commonObject.fromString("#string#4#YWJj"));
        assertNull(commonObject.fromString("string#"));
        assertNull(commonObject.fromString("array#"));
        assertNull(commonObject.fromString("kind#1#x"));
    }

    @Test
    public void jsonFromThePageBecomesNestedObjects() {
        String json = "{\"permissions\": [\"a\", \"b\"], \"callbackIndex\": 7, \"ratio\": 0.25,"
                + " \"note\": \"say \\\"hi\\\"\\n\", \"nested\": {\"deep\": [1, {\"x\": 2}]}}";
        commonObject parsed = JSONconverter.fromJSONBufferedReader(new BufferedReader(new StringReader(json)));

        commonObject permissions = (commonObject) parsed.get("permissions");
        assertEquals(2, permissions.length());
        assertEquals("b", permissions.s(1));
        assertEquals(7, parsed.i("callbackIndex"));
        assertEquals(0.25, parsed.f("ratio"), 0);
        assertEquals("say \"hi\"\n", parsed.s("note"));
        commonObject deep = (commonObject) ((commonObject) parsed.get("nested")).get("deep");
        assertEquals(1, deep.i(0));
        assertEquals(2, ((commonObject) deep.get(1)).i("x"));
    }

    @Test
    public void storageSpansPagesAndRefusesUnsafeNames() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(WebView_storages.open(context, "a_b"));
        assertNull(WebView_storages.open(context, "a/b"));
        assertNull(WebView_storages.open(context, ".."));

        WebView_storages storage = WebView_storages.open(context, "big");
        for (int i = 0; i < 5000; i++) storage.write("k" + i, "v" + i);
        storage.write("k4500", "changed");
        storage.save();

        WebView_storages reopened = WebView_storages.open(context, "big");
        assertEquals(5000, reopened.count());
        assertEquals("v0", reopened.read("k0"));
        assertEquals("v4095", reopened.read("k4095"));
        assertEquals("v4096", reopened.read("k4096"));
        assertEquals("changed", reopened.read("k4500"));
        assertNull(reopened.read("k5000"));
    }
}
