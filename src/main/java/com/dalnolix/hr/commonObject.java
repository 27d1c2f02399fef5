/*
 * Holds an ordered, growable list of named, typed values and converts it to and from a
 * '#'-delimited text form in which scalars are Base64-encoded and nested items carry a length
 * prefix. Integer keys are stored as their decimal strings, so the int and String overloads
 * address the same entries. The typed set and push helpers all end in set(String, String, Object),
 * which replaces or appends by linear search. toString emits an array form when the keys are
 * exactly 0..count-1 and an object form otherwise, recursing into nested commonObject values.
 * fromString parses that text recursively into type/value pairs wrapped in fromStringClass,
 * returning null when a kind is unknown or an expected '#' is missing.
 */
package com.dalnolix.hr;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class commonObject {
    /**
     * Number of live entries; content[0..count-1] are filled and content[count] is always a free
     * slot because set grows the array as soon as count reaches capacity.
     */
    private int count;
    private int capacity;
    /**
     * Entries in insertion order, except that unset moves the last entry into the removed slot.
     */
    private ContentDescription content[];

    /**
     * Result of fromString: type is one of "system", "boolean", "date", "number", "string",
     * "array" or "object", and value holds the decoded Java object.
     */
    static class fromStringClass{
        String type;
        Object value;
    }


    /**
     * Maps a null string to the four-character text "null", so setS never stores a null that
     * toString would then dereference.
     */
    private static String safeString(String in) {
        return in == null ? "null" : in;
    }

    public commonObject() {
        count = 0;
        // Starts with 128 slots; set doubles this whenever it fills, so no caller needs to size
        // the object.
        capacity = 128;
        content = new ContentDescription[capacity];
    }

    public int length() {
        return count;
    }
    /**
     * The typed setters record a type tag ("boolean", "integer", "double", "string") that the
     * private toString helper uses to pick the serialized kind.
     */
    public void setB(String name, boolean value) {
        set(name, "boolean", new Boolean(value));
    }
    public void setB(int name, boolean value) {
        set(name, "boolean", new Boolean(value));
    }
    public void setI(String name, int value) {
        set(name, "integer", new Integer(value));
    }
    public void setI(int name, int value) {
        set(name, "integer", new Integer(value));
    }
    public void setF(String name, double value) {
        set(name, "double", new Double(value));
    }
    public void setF(int name, double value) {
        set(name, "double", new Double(value));
    }
    public void setS(String name, String value) {
        set(name, "string", safeString(value));
    }
    public void setS(int name, String value) {
        set(name, "string", safeString(value));
    }

    /**
     * Each push uses the current count as its key, so on a fresh object pushes produce keys "0",
     * "1", "2" and toString emits the array form. If an entry already has that name (for example
     * "2" left in place after unset("0") on keys 0,1,2), set replaces its value instead of
     * appending.
     */
    public void pushB(boolean value) {
        set(count, "boolean", new Boolean(value));
    }
    public void pushI(int value) {
        set(count, "integer", new Integer(value));
    }
    public void pushF(double value) {
        set(count, "double", new Double(value));
    }
    /**
     * Unlike setS, a null value is not mapped to "null"; calling toString on it throws
     * NullPointerException.
     */
    public void pushS(String value) {
        set(count, "string", value.toString());
    }

    /**
     * Casting to boolean unboxes, so a missing name (null) throws NullPointerException and a
     * non-Boolean value throws ClassCastException.
     */
    public boolean b(String name) {
        return (boolean)get(name);
    }
    public boolean b(int index) {
        return ((boolean)get(index));
    }
    /**
     * Accepts either a stored Integer or Double, truncating a Double through intValue, and returns
     * 0 for any other class. The name must exist, since a null from get makes getClass throw.
     */
    public int i(String name) {
        Object o = get(name);
        String clsName = o.getClass().getName();
        if (clsName.compareToIgnoreCase("java.lang.Double")==0)
            return ((Double) o).intValue();
        else if (clsName.compareToIgnoreCase("java.lang.Integer")==0)
            return ((Integer) o).intValue();
        else
            return 0;
    }
    /**
     * The direct cast only succeeds for an Integer value; unlike i(String) a stored Double is not
     * converted.
     */
    public int i(int index) {
        return ((int) get(index));
    }
    public double f(String name) {
        Object o = get(name);
        String clsName = o.getClass().getName();
        if (clsName.compareToIgnoreCase("java.lang.Double")==0)
            return ((Double) o).doubleValue();
        else if (clsName.compareToIgnoreCase("java.lang.Integer")==0)
            return ((Integer) o).doubleValue();
        else
            return 0;
    }
    /**
     * The direct cast only succeeds for a Double value; an Integer stored by setI throws
     * ClassCastException here.
     */
    public double f(int index) {
        return ((double) get(index));
    }
    public String s(String name) {
        return (String) get(name);
    }
    public String s(int index) {
        return (String) get(index);
    }

    /**
     * Converts the index to its decimal key, so get(3) and get("3") find the same entry; the
     * lookup is by name, not by position.
     */
    public Object get(int index) {
        return get(String.format("%d", index));
    }
    /**
     * Linear search by exact name; returns null when absent, which callers that unbox or
     * dereference do not guard against.
     */
    public Object get(String name) {
        int i;
        for(i=0; i<count; i++) {
            if (content[i].name.equals(name))
                return content[i].value;
        }
        return null;
    }
    public commonObject o(int i) {
        return o(String.format("%d", i));
    }

    /**
     * Same lookup as get but casts the value, so it fails for entries whose value is not a
     * commonObject.
     */
    public commonObject o(String name) {
        int i;
        for(i=0; i<count; i++) {
            if (content[i].name.equals(name))
                return (commonObject) content[i].value;
        }
        return null;
    }

    public String type(int index) {
        return type(String.format("%d", index));
    }
    /**
     * Returns the tag recorded when the entry was first added, or "" when the name is absent.
     */
    public String type(String name) {
        int i;
        for(i=0; i<count; i++) {
            if (content[i].name.equals(name))
                return content[i].type;
        }
        return "";
    }

    /**
     * Unlike the other int overloads this one is positional: it reads content[index] directly and
     * returns "" for an index outside 0..count-1.
     */
    public String name(int index) {
        if (index<0)
            return "";
        else if (index>= count)
            return "";
        else
            return content[index].name;
    }

    public void unset(int name) {
        unset(String.format("%d", name));
    }

    /**
     * Removes by swapping the last entry into the gap, which is constant-time but reorders
     * entries. For example keys "0","1","2" become "2","1" after unset("0"), so toString then
     * emits the object form.
     */
    public void unset(String name) {
        int i;
        for(i=0; i<count; i++) {
            if (content[i].name.equals(name))
                break;
        }
        if (i<count) {
            if (i<(count-1))
                content[i] = content[count - 1];
            count --;
            // Clears the vacated slot so the array no longer references the removed entry.
            content[count] = null;
        }
    }
    public void push(Object o) {
        set(count, o);
    }
    public void set(int name, Object o) {
        set(String.format("%d", name), o);
    }

    public void set(int name, String type, Object o) {
        set(String.format("%d", name), type, o);
    }
    public void set(String name, Object o) {
        set(name, "object", o);
    }

    /**
     * Replaces an existing entry's value in place, keeping its position and its original type tag,
     * or appends a new entry at content[count].
     */
    public void set(String name, String type, Object o) {
        int i;
        for(i=0; i<count; i++) {
            if (content[i].name.equals(name)) {
                break;
            }
        }
        if (i<count) {
            content[i].value = o;
            return;
        }
        content[count] = new ContentDescription();
        content[count].name = name;
        content[count].type = type;
        content[count].value = o;
        count ++;
        // Grows as soon as the last slot is used, keeping content[count] writable for the next
        // append; for example the 128th append raises capacity to 256 and copies all 128 entries.
        if (count==capacity) {
            capacity = capacity * 2;
            ContentDescription temp[] = new ContentDescription[capacity];
            for(i=0; i<count; i++) {
                temp[i] = content[i];
            }
            content = temp;
        }
        return;
    }

    /**
     * Serializes one value: "object" recurses into the nested commonObject (so such values must be
     * commonObject), booleans become "bool#1" or "bool#0" with no length field, and everything
     * else becomes kind#length#Base64.
     */
    private static String toString(String type, Object o) {
        if (type.equals("object")) {
            return ((commonObject)o).toString();
        }
        else if (type.equals("boolean")) {
            if ((Boolean)o) {
                return "bool" + "#" + "1";
            }
            else {
                return "bool" + "#" + "0";
            }
        }
        else {
            String kind = "string";
            if (type.equals("integer")) {
                kind = "number";
                o = ((Integer)o).toString();
            }
            else if (type.equals("double")) {
                kind = "number";
                o = ((Double)o).toString();
            }
            else {
                kind = "string";
            }
            // Integers and doubles go through their toString first, so setI(0, 5) yields the text
            // "5"; any other tag is treated as a string.
            String value2enc = o.toString();
            // NO_WRAP keeps the encoding on a single line, so no newline can appear inside a
            // length-prefixed field. For "5" the result is "NQ==", giving "number#4#NQ==".
            String valueEnc = Base64.encodeToString(value2enc.getBytes(), Base64.NO_WRAP);
            return kind + "#" + valueEnc.length() + "#" + valueEnc;
        }
    }

    /**
     * An empty object passes the array test, so it serializes as "array#0#".
     */
    @Override
    public String toString() {
        int i;
        boolean isArray = true;

        // serialized as an array only when the keys are exactly 0..count-1 in order
        for(i=0; i<count; i++) {
            String s = new Integer(i).toString();
            if (content[i].name.equals(s)) {
            }
            else {
                isArray = false;
                break;
            }
        }
        String out = "";
        String item;
        String itemLength;
        String nameKey;
        // Each array item is written as its length, '#', then the item; one pushI(5) gives
        // "array#1#13#number#4#NQ==", where 13 is the length of "number#4#NQ==".
        if (isArray) {
            for(i=0; i<count; i++) {
                item = toString(content[i].type, content[i].value);
                itemLength = new Integer(item.length()).toString();
                out = out + itemLength + "#" + item;
            }
            return "array" + "#" + new Integer(count).toString() + "#" + out;
        }
        else {
            // Each object entry is the Base64 name with its own length prefix followed directly by
            // the length-prefixed item. For example setB("a", true) gives "obj#1#4#YQ==6#bool#1".
            for(i=0; i<count; i++) {
                item = toString(content[i].type, content[i].value);
                itemLength = new Integer(item.length()).toString();
                nameKey = Base64.encodeToString(content[i].name.getBytes(), Base64.NO_WRAP);
                out = out + new Integer(nameKey.length()).toString() + "#" + nameKey + itemLength + "#" + item;
            }
            return "obj" + "#" + new Integer(count).toString() + "#" + out;
        }
    }

    /**
     * Each container branch reads a count, then for every item reads a length, slices exactly that
     * many characters and calls fromString on the slice, so nested '#' characters inside an item
     * never confuse the outer parse. Non-numeric counts or lengths throw NumberFormatException
     * rather than returning null.
     */
    public static fromStringClass fromString(String data) {
        fromStringClass rv = new fromStringClass();
        // Only the exact text "undefined#" yields null here; "undefined" followed by more data
        // reaches the branch near the end and yields a "system" result.
        if (data.equals("undefined#")) {
            return null;
        }
        int p;
        p = data.indexOf("#");
        // A missing '#' or an empty kind before it means the input has no kind prefix.
        if (p<=0)
            return null;
        String dataKind = data.substring(0, p);
        data = data.substring(p+1);
        if (dataKind.equals("null")) {
            rv.type = "system";
            rv.value = null;
            return rv;
        }
        else if (dataKind.equals("bool")) {
            rv.type = "boolean";
            // Any value other than exactly "1" decodes as false.
            rv.value = data.equals("1");
            return rv;
        }
        // The length field before the second '#' is skipped; the value runs to the end of the
        // string.
        if (dataKind.equals("string") || dataKind.equals("number") || dataKind.equals("date") ||
                dataKind.equals("date2a") || dataKind.equals("date2b") || dataKind.equals("date2c")){
            p = data.indexOf("#");
            if (p<=0)
                return null;
            String valueStr = data.substring(p+1);
            if (dataKind.equals("date")) {
                rv.type = "date";
                rv.value = new Date(Long.parseLong(new String(Base64.decode(valueStr, Base64.NO_WRAP))));
                return rv;
            }
            if (dataKind.equals("date2a")) {
                rv.type = "date";
                // The date2 variants drop a fixed number of trailing characters (6, 8 or 12) from
                // the Base64 text before decoding. The remaining digits are milliseconds.
                rv.value = new Date(Long.parseLong(new String(Base64.decode(valueStr.substring(0, valueStr.length()-6), Base64.NO_WRAP))));
                return rv;
            }
            if (dataKind.equals("date2b")) {
                rv.type = "date";
                rv.value = new Date(Long.parseLong(new String(Base64.decode(valueStr.substring(0, valueStr.length()-8), Base64.NO_WRAP))));
                return rv;
            }
            if (dataKind.equals("date2c")) {
                rv.type = "date";
                rv.value = new Date(Long.parseLong(new String(Base64.decode(valueStr.substring(0, valueStr.length()-12), Base64.NO_WRAP))));
                return rv;
            }
            if (dataKind.equals("number")) {
                rv.type = "number";
                // Numbers always decode to Double, so an integer written by setI comes back as a
                // Double under type "number".
                rv.value = Double.valueOf(new String(Base64.decode(valueStr, Base64.NO_WRAP)));
                return rv;
            }
            rv.type = "string";
            // Strings are decoded as UTF-8, while the number and date branches use the platform
            // default charset; both only see ASCII digits when produced by toString.
            rv.value = new String(Base64.decode(valueStr, Base64.NO_WRAP), StandardCharsets.UTF_8);
            return rv;
        }
        // Tabular form: "sarray#rows#keys#", then each key as length#rawText (not Base64), then
        // rows times keys values, each length#encodedValue, read in key order.
        if (dataKind.equals("sarray")) {
            int i=0;
            p = data.indexOf("#");
            if (p <=0)
                return null;
            rv.type = "array";
            rv.value = new commonObject();
            int itemCount = Integer.parseInt(data.substring(0, p));
            data = data.substring(p+1);
            p = data.indexOf("#");
            if (p <=0)
                return null;
            int keyCount = Integer.parseInt(data.substring(0, p));
            data = data.substring(p+1);
            commonObject keys = new commonObject();
            for(i=0; i<keyCount; i++) {
                p = data.indexOf("#");
                if (p <=0)
                    return null;
                int keyLength = Integer.parseInt(data.substring(0, p));
                // The key is taken raw, so keyLength counts its characters directly.
                String keyValue = data.substring(p+1, p+keyLength+1);
                data = data.substring(p+1+keyLength);
                keys.pushS(keyValue);
            }
            // Every row becomes a commonObject whose entries are named by the keys, and the rows
            // are pushed under keys "0", "1", and so on.
            for(i=0; i<itemCount; i++) {
                fromStringClass item = new fromStringClass();
                item.type = "object";
                item.value = new commonObject();
                int j = 0;
                for(j=0; j<keyCount; j++) {
                    p = data.indexOf("#");
                    if (p <= 0)
                        return null;
                    int vL = Integer.parseInt(data.substring(0, p));
                    String vV = data.substring(p + 1, p + vL + 1);
                    data = data.substring(p + 1 + vL);
                    // Any undecodable cell aborts the whole result with null, discarding rows
                    // already built.
                    fromStringClass testR = fromString(vV);
                    if (testR==null)
                        return  null;
                    ((commonObject)item.value).set(keys.s(j), testR);
                }
                ((commonObject)rv.value).push(item);
            }
            return rv;
        }
        // Items are stored under keys "0".."n-1" and each value is the fromStringClass wrapper
        // itself, so callers read .type and .value from what get returns.
        if (dataKind.equals("array")) {
            int i=0;
            p = data.indexOf("#");
            if (p <=0)
                return null;
            rv.type = "array";
            rv.value = new commonObject();
            int itemCount = Integer.parseInt(data.substring(0, p));
            data = data.substring(p+1);
            for(i=0; i<itemCount; i++) {
                p = data.indexOf("#");
                if (p <= 0)
                    return null;
                int vL = Integer.parseInt(data.substring(0, p));
                String vV = data.substring(p + 1, p + vL + 1);
                data = data.substring(p + 1 + vL);
                fromStringClass testR = fromString(vV);
                if (testR==null)
                    return  null;
                ((commonObject)rv.value).set(i, testR);
            }
            return rv;
        }
        // Each entry is a length-prefixed Base64 name followed by a length-prefixed encoded value,
        // mirroring the object branch of toString.
        if (dataKind.equals("obj")) {
            p = data.indexOf("#");
            if (p <=0)
                return null;
            rv.type = "object";
            int itemCount = Integer.parseInt(data.substring(0, p));
            data = data.substring(p+1);
            rv.value = new commonObject();
            int i = 0;
            for(i=0; i<itemCount; i++) {
                p = data.indexOf("#");
                if (p <=0)
                    return null;
                int vL = Integer.parseInt(data.substring(0, p));
                String vV = data.substring(p + 1, p + vL + 1);
                data = data.substring(p+1+vL);
                // The decoded name becomes the entry key; set(name, testR) stores the wrapper with
                // the "object" tag.
                String name = new String(Base64.decode(vV, Base64.NO_WRAP));
                p = data.indexOf("#");
                if (p <=0)
                    return null;
                vL = Integer.parseInt(data.substring(0, p));
                vV = data.substring(p + 1, p + vL + 1);
                data = data.substring(p+1+vL);
                fromStringClass testR = fromString(vV);
                if (testR==null)
                    return  null;
                ((commonObject)rv.value).set(name, testR);
            }
            return rv;
        }
        // Treated like "null": a "system" result with a null value.
        if (dataKind.equals("undefined")) {
            rv.type = "system";
            rv.value = null;
            return rv;
        }
        // Any other kind, such as an unrecognised prefix, is reported as unparseable.
        return null;
    }

    /**
     * One stored slot: its key text, its type tag and its value.
     */
    private class ContentDescription {
        public String name;
        public String type;
        public Object value;
    }
}
