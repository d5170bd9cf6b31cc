package com.jaltato.thinkwarecloud.amba.message;

import org.json.JSONObject;

/**
 * A message from the camera: an answer {"rval":0,"msg_id":N[,"type":..][,"param":..]} or an event
 * {"msg_id":7,"type":..,"param":..}. Missing values read as null (strings) or 0 (ints).
 */
public class AmbaJsonMessage {
    private final JSONObject json;

    public AmbaJsonMessage(JSONObject json) {
        this.json = json;
    }

    public int getId() {
        return json.optInt("msg_id", -1);
    }

    public int getRval() {
        return json.optInt("rval", 0);
    }

    public String getType() {
        return getString("type");
    }

    public int getIntParam() {
        return json.optInt("param");
    }

    /**
     * Reads param.key, or a top-level key when param holds no such member.
     */
    public int getIntParam(String key) {
        JSONObject param = getJsonParam();
        return param != null && param.has(key) ? param.optInt(key) : json.optInt(key);
    }

    public String getStringParam() {
        return textOf(json.opt("param"));
    }

    /**
     * Reads param.key as text (arrays and objects as their JSON), or a top-level key when param
     * holds no such member.
     */
    public String getStringParam(String key) {
        JSONObject param = getJsonParam();
        return textOf(param != null && param.has(key) ? param.opt(key) : json.opt(key));
    }

    public JSONObject getJsonParam() {
        return json.optJSONObject("param");
    }

    public String getJsonString() {
        return json.toString();
    }

    public String getString(String key) {
        return textOf(json.opt(key));
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    private static String textOf(Object value) {
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
