/*
 * Holds string settings in a map, filled either from a comma-separated "key=value" string or by
 * single puts, and read back as strings or as ints with fallbacks. copy and clone return an
 * instance backed by its own map. toString writes the entries back in the same comma format that
 * parse reads.
 */
package com.iflytek.config;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class KeyValueConfig {
    HashMap<String, String> entries = new HashMap<String, String>();

    /**
     * Returns def when the key is absent or its value is not a valid integer; "12" gives 12, while
     * "x" gives def.
     */
    public int getInt(String key, int def) {
        String value = entries.get(key);
        if (value != null) {
            try {
                def = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }
        return def;
    }

    public KeyValueConfig copy() {
        KeyValueConfig instance = new KeyValueConfig();
        // HashMap.clone is shallow, but String values are immutable, so later puts on either
        // instance do not affect the other.
        instance.entries = (HashMap<String, String>) entries.clone();
        return instance;
    }

    /**
     * Unlike parse alone, reset drops every earlier entry first.
     */
    public void reset(String globalParams) {
        entries.clear();
        parse(globalParams);
    }

    public void put(String key, String value) {
        putWithPolicy(key, value, true);
    }

    /**
     * Null or empty keys and values are ignored. With overwrite false, a key that is already
     * present keeps its value.
     */
    public void putWithPolicy(String key, String value, boolean overwrite) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)
                && (overwrite || !entries.containsKey(key))) {
            entries.put(key, value);
        }
    }

    public String getString(String key, String def) {
        String value = entries.get(key);
        if (value != null) {
            return value;
        }
        return def;
    }

    /**
     * Merges into the existing entries and overwrites keys already present. Each piece is split at
     * its first '=', so "a=b=c" stores a as "b=c". Pieces with no '=' or starting with '=' are
     * skipped, while "k=" stores an empty value, which put would reject.
     */
    public void parse(String params) {

        if (TextUtils.isEmpty(params)) {
            return;
        }
        String[] pairs = params.split(",");
        for (String pair : pairs) {
            int sep = pair.indexOf("=");
            if (sep > 0 && sep < pair.length()) {
                String key = pair.substring(0, sep);
                String val = pair.substring(sep + 1);
                entries.put(key, val);
            }
        }
    }

    public String get(String key) {
        return entries.get(key);
    }

    public Object clone() {
        return copy();
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        for (Iterator<Entry<String, String>> iter = entries.entrySet()
                .iterator(); iter.hasNext();) {
            Entry<String, String> entry = iter.next();

            ret.append(entry.getKey());
            ret.append("=");
            ret.append(entry.getValue());
            ret.append(",");
        }
        // Removes the trailing comma; an empty map yields an empty string.
        if (ret.length() > 0) {
            ret.deleteCharAt(ret.length() - 1);
        }

        return ret.toString();
    }
}
