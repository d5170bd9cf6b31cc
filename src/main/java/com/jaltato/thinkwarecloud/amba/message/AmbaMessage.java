package com.jaltato.thinkwarecloud.amba.message;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A request to the camera: one JSON object {"msg_id":N,"token":T[,"type":..][,"param":..]} sent on
 * the command socket. The camera answers with the same msg_id and an "rval" (0 = success).
 */
public class AmbaMessage {

    /**
     * Receives the camera's answer to one request.
     */
    public interface AmbaResponseBlock {
        void onResponse(AmbaJsonMessage message);
    }

    /**
     * Id of a raw text command such as "cfg_set;" or "filelist;289"; the text goes in "param".
     */
    public static final int RAW_COMMAND = 2049;
    /**
     * Id of the keep-alive tick; its answer is dropped by the reader.
     */
    public static final int TICK = 2051;

    private static int token;

    private final JSONObject json = new JSONObject();

    public AmbaMessage(int id) {
        put("msg_id", id);
        put("token", token);
    }

    public AmbaMessage(int id, String type) {
        this(id);
        put("type", type);
    }

    public AmbaMessage(int id, String param, String type) {
        this(id, type);
        put("param", param);
    }

    public AmbaMessage(String rawCommand) {
        this(RAW_COMMAND);
        put("param", rawCommand);
    }

    public static void setToken(int value) {
        token = value;
    }

    public static byte[] getTickMessageBytes() {
        return new AmbaMessage(TICK).getBytes();
    }

    public AmbaMessage put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public int getId() {
        return json.optInt("msg_id");
    }

    public byte[] getBytes() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
