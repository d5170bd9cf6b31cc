package com.jaltato.thinkwarecloud.network.entry;

import java.util.HashMap;

/**
 * A set of named string values: one item of a server reply, or a row handed to the database.
 * A missing key reads as "".
 */
public class EntryBase {

    private static final String[] EMPTY_KEYS = new String[0];

    private final HashMap<String, String> fields = new HashMap<String, String>();

    public String[] getKeys() {
        return fields.keySet().toArray(EMPTY_KEYS);
    }

    public String getValue(String key) {
        String answer = fields.get(key);
        return answer == null ? "" : answer;
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + fields;
    }
}
