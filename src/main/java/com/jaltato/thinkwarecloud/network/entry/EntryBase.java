package com.jaltato.thinkwarecloud.network.entry;

import java.util.HashMap;

/**
 * One record of named string fields: a header or body item of a cloud reply, or a row kept on the
 * phone. A missing field reads as "".
 */
public class EntryBase {
    private static final String[] EMPTY_KEYS = new String[0];

    private HashMap<String, String> fields = new HashMap<String, String>();

    public EntryBase() {
    }

    public String[] getKeys() {
        return fields.keySet().toArray(EMPTY_KEYS);
    }

    public String getValue(String key) {
        String answer = fields.get(key);
        if (answer == null) {
            return "";
        }
        return answer;
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + fields;
    }
}
