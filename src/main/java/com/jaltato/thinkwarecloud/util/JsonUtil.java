package com.jaltato.thinkwarecloud.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * Request bodies for the cloud server.
 */
public class JsonUtil {

    public static String mapToJsonString(Map<String, String> map) {
        return replaceJsonchar(new JSONObject(map).toString());
    }

    /** Undoes org.json's escaping of '/' in a serialised object. */
    public static String replaceJsonchar(String json) {
        return json == null ? null : json.replace("\\/", "/");
    }
}
