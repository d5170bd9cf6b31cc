/*
 * Stand-in for the cloud server (not the real service): the state it keeps and the answer to each
 * command the app sends. Accounts, terms, drive logs and records come from the seed file; the rest
 * comes from what requests stored. Result codes: 000 success, 110 bad parameter, 120 no session,
 * 130 session unknown or expired, 230 unknown e-mail, 232 wrong password, 260 key or cipher
 * mismatch, 310 location terms not agreed, 330 dashcam already registered, 703 no dashcam named.
 */
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CloudState {
    static final String[] PUSH_TYPES = {"geofenceNotiYn", "emergencyNotiYn", "parkingShockNotiYn", "parkingShockNotiYn2"};

    /** A command's answer: result code, body (array, object or null) and the session to echo. */
    static class Reply {
        String code = "000";
        Object body;
        String session;

        Reply fail(String code) {
            this.code = code;
            return this;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final JSONObject seed;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> webTokens = new HashMap<>();
    private final Map<String, JSONObject> blackboxes = new LinkedHashMap<>();
    private final Map<String, String> agreements = new HashMap<>();
    private final List<JSONObject> driveLogs = new ArrayList<>();
    private final List<JSONObject> records = new ArrayList<>();

    CloudState(JSONObject seed) throws JSONException {
        this.seed = seed;
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("email"), account);
            JSONArray owned = account.optJSONArray("blackboxes");
            for (int j = 0; owned != null && j < owned.length(); j++) {
                JSONObject box = owned.getJSONObject(j);
                blackboxes.put(box.getString("uuid"), box.put("email", account.getString("email")));
            }
        }
        addAll(driveLogs, seed.getJSONArray("driveLogs"));
        addAll(records, seed.getJSONArray("records"));
        for (int i = 0; i < records.size(); i++) {
            records.get(i).put("recordId", String.valueOf(i + 1));
        }
    }

    private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            to.add(from.getJSONObject(i));
        }
    }

    /** The push token a phone sent with account.notification.set, or null. */
    synchronized String pushRegId(String deviceId) {
        JSONObject device = devices.get(deviceId);
        return device == null ? null : device.optString("pushRegId", null);
    }

    synchronized Reply handle(String command, JSONObject in, String deviceId, String session, String base, String streamBase)
            throws JSONException {
        Reply reply = new Reply();
        String email = session.isEmpty() ? null : sessions.get(session);
        if (!session.isEmpty() && email == null) {
            return reply.fail("130");
        }
        reply.session = email == null ? null : session;
        JSONObject device = devices.get(deviceId);
        if (device == null) {
            devices.put(deviceId, device = new JSONObject());
        }
        switch (command) {
            case "init":
                if (!device.has("key")) {
                    device.put("key", token(8)).put("salt", token(16));
                }
                JSONObject owner = accounts.get(device.optString("email"));
                reply.body = new JSONArray().put(new JSONObject().put("version", seed.getString("appVersion"))
                        .put("key", device.get("key")).put("salt", device.get("salt"))
                        .put("accountLeaveYn", owner != null && owner.optBoolean("left") ? "Y" : "N"));
                return reply;
            case "sign.in":
                if (!device.has("key") || !device.getString("key").equals(in.optString("key"))) {
                    return reply.fail("260");
                }
                String[] credentials = decrypt(device, in);
                return credentials == null ? reply.fail("260") : signIn(reply, device, credentials[0], credentials[1], true);
            case "device.drivelog":
                // a dashcam uploading where it is
                if (!blackboxes.containsKey(in.optString("uuid"))) {
                    return reply.fail("110");
                }
                driveLogs.add(pick(in, "uuid", "lat", "lng", "azimuth", "speed", "dateTime"));
                return reply;
            case "email.unique":
                return accounts.containsKey(in.optString("email")) ? reply : reply.fail("230");
            case "web.sign.in":
                String tokenEmail = webTokens.remove(in.optString("authToken"));
                return tokenEmail == null ? reply.fail("110") : signIn(reply, device, tokenEmail, null, false);
            case "location.getloctermslist":
                JSONObject terms = seed.getJSONObject("terms");
                JSONArray inLang = terms.has(in.optString("locTermsLang")) ? terms.getJSONArray(in.optString("locTermsLang")) : terms.getJSONArray("en");
                JSONArray list = new JSONArray();
                for (int i = 0; i < inLang.length(); i++) {
                    JSONObject term = inLang.getJSONObject(i);
                    list.put(pick(term, "termsCode", "termsTitle", "version").put("termsUrl", base + "/web/terms/" + term.getString("termsCode")));
                }
                reply.body = list;
                return reply;
            case "location.registlocterms":
                JSONArray agreed = array(in.opt("locTermsAgreeYn"));
                String all = agreed.length() == 0 ? "N" : "Y";
                for (int i = 0; i < agreed.length(); i++) {
                    if (!"Y".equals(agreed.getJSONObject(i).optString("termsYn"))) {
                        all = "N";
                    }
                }
                agreements.put(in.optString("uuid") + "|" + in.optString("phoneId"), all);
                return reply;
            case "location.getlocagreeinfo":
                // the agreement of the dashcam and phone; "N" before any, 703 when no dashcam is named
                String agreement = agreements.get(in.optString("uuid") + "|" + in.optString("phoneId"));
                if (agreement == null && in.optString("uuid").isEmpty()) {
                    return reply.fail("703");
                }
                agreement = agreement == null ? "N" : agreement;
                reply.body = new JSONArray().put(new JSONObject().put("locTermsAgreeYn", agreement));
                return reply;
            case "sign.out":
                // a session already ended (e.g. by withdrawal) is signed out as well
                sessions.remove(session);
                reply.session = null;
                return reply;
        }
        if (email == null) {
            return reply.fail("120");
        }
        JSONObject account = accounts.get(email);
        switch (command) {
            case "account.get":
                reply.body = new JSONArray().put(pick(account, "email", "snsKind", "geofenceYn", "lang", "country"));
                return reply;
            case "account.lang.set":
                account.put("lang", in.optString("lang")).put("country", in.optString("country", account.optString("country")));
                return reply;
            case "account.notification.set":
                device.put("pushRegId", in.optString("pushRegId"));
                return reply;
            case "account.leaveaccountexe":
                String[] given = decrypt(device, in);
                if (given == null) {
                    return reply.fail("260");
                }
                if (!given[0].equals(email) || !given[1].equals(account.getString("password"))) {
                    return reply.fail("232");
                }
                account.put("left", true);
                sessions.values().removeIf(email::equals);
                blackboxes.values().removeIf(box -> email.equals(box.optString("email")));
                reply.session = null;
                return reply;
            case "blackbox.list":
                JSONArray boxes = new JSONArray();
                for (JSONObject box : blackboxes.values()) {
                    if (email.equals(box.optString("email"))) {
                        boxes.put(pick(box, "uuid", "model", "nickname", "communicationYn"));
                    }
                }
                reply.body = boxes;
                return reply;
            case "blackbox.create":
                return createBlackbox(reply, in, email);
            case "blackbox.modify":
                JSONObject named = blackboxes.get(in.optString("uuid"));
                if (named == null || !email.equals(named.optString("email")) || in.optString("nickname").isEmpty()) {
                    return reply.fail("110");
                }
                named.put("nickname", in.optString("nickname"));
                return reply;
            case "push.get":
                reply.body = new JSONArray().put(pick(account.getJSONObject("push"), PUSH_TYPES));
                return reply;
            case "push.set":
                JSONArray settings = array(in.opt("pushSettings"));
                for (int i = 0; i < settings.length(); i++) {
                    JSONObject setting = settings.getJSONObject(i);
                    int type = setting.optInt("type");
                    if (type < 1 || type > 4) {
                        return reply.fail("110");
                    }
                    account.getJSONObject("push").put(PUSH_TYPES[type - 1], "Y".equals(setting.optString("useYn")) ? "Y" : "N");
                }
                return reply;
            case "drivelog.list":
                return driveLogList(reply, in, email);
        }
        // the commands below are about one dashcam of the account
        JSONObject box = blackboxes.get(in.optString("uuid"));
        if (!"record.deleterecordlist".equals(command) && (box == null || !email.equals(box.optString("email")))) {
            return reply.fail("110");
        }
        JSONObject limits = seed.getJSONObject("limits");
        switch (command) {
            case "blackbox.stream.check":
                boolean allowed = "Y".equals(box.optString("communicationYn")) && liveMinutes(box) < limits.getInt("limitLiveView");
                reply.body = new JSONArray().put(new JSONObject().put("streamYN", allowed ? "Y" : "N")
                        .put("channelNum", box.optString("channelNum", "2")).put("streamStatusDetail", allowed ? "0" : "1")
                        .put("useLiveView", String.valueOf(liveMinutes(box))).put("limitLiveView", limits.getString("limitLiveView")));
                return reply;
            case "blackbox.stream":
                String position = in.optString("position", "F");
                box.put("streaming", "START".equals(in.optString("status")) ? position : null);
                reply.body = new JSONArray().put(new JSONObject()
                        .put("streamUrl", streamBase + "/files/stream/" + box.getString("uuid") + "_" + position)
                        .put("useLiveView", String.valueOf(liveMinutes(box))).put("limitLiveView", limits.getString("limitLiveView")));
                return reply;
            case "blackbox.stream.reporting":
                boolean streaming = box.has("streaming");
                if (streaming && "P".equals(in.optString("reportingType"))) {
                    box.put("liveSeconds", box.optInt("liveSeconds") + 10);
                }
                reply.body = new JSONArray().put(new JSONObject().put("streamStatus", streaming ? "Y" : "N")
                        .put("useLiveView", String.valueOf(liveMinutes(box))).put("limitLiveView", limits.getString("limitLiveView")));
                return reply;
            case "record.recordlist":
                JSONArray found = new JSONArray();
                for (JSONObject record : records) {
                    if (record.getString("uuid").equals(box.getString("uuid")) && record.getString("recordMode").equals(in.optString("recordMode"))) {
                        String url = base + "/files/records/" + record.getString("recordFileName");
                        found.put(pick(record, "recordId", "recordFileName", "downCount").put("recordDownUrl", url).put("recordPlayUrl", url)
                                .put("recordFilePath", "/records/" + record.getString("uuid") + "/" + record.getString("recordFileName")));
                    }
                }
                reply.body = found;
                return reply;
            case "record.checkRecordPlay":
                reply.body = new JSONObject().put("useDownNum", String.valueOf(box.optInt("useDownNum")))
                        .put("limitDownNum", limits.getString("limitDownNum"));
                return reply;
            case "record.countDownloadRecord":
                JSONObject counted = record(in.optString("recordId"));
                if (counted == null) {
                    return reply.fail("110");
                }
                counted.put("downCount", counted.optInt("downCount") + 1);
                box.put("useDownNum", box.optInt("useDownNum") + 1);
                return reply;
            case "record.deleterecordlist":
                JSONArray ids = array(in.opt("recordIdList"));
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject record = record(ids.getJSONObject(i).optString("recordId"));
                    JSONObject owner2 = record == null ? null : blackboxes.get(record.getString("uuid"));
                    if (owner2 != null && email.equals(owner2.optString("email"))) {
                        records.remove(record);
                    }
                }
                return reply;
            case "servicelimit.getUsageInfo":
                int sos = 0;
                long bytes = 0;
                for (JSONObject record : records) {
                    if (record.getString("uuid").equals(box.getString("uuid"))) {
                        sos += "03".equals(record.getString("recordMode")) ? 1 : 0;
                        bytes += record.getLong("size");
                    }
                }
                reply.body = new JSONArray().put(pick(limits, "limitLiveView", "limitSosNum", "limitTotalData", "limitDownNum")
                        .put("startDate", box.optString("startDate")).put("useLiveView", String.valueOf(liveMinutes(box)))
                        .put("useSosNum", String.valueOf(sos)).put("useTotalData", String.valueOf(bytes / (1024 * 1024)))
                        .put("useDownNum", String.valueOf(box.optInt("useDownNum"))));
                return reply;
            default:
                return reply.fail("100");
        }
    }

    private Reply signIn(Reply reply, JSONObject device, String email, String password, boolean checkPassword)
            throws JSONException {
        JSONObject account = accounts.get(email);
        if (account == null || account.optBoolean("left")) {
            return reply.fail("230");
        }
        if (checkPassword && !account.getString("password").equals(password)) {
            return reply.fail("232");
        }
        reply.session = token(24);
        sessions.put(reply.session, email);
        device.put("email", email);
        reply.body = new JSONArray().put(new JSONObject().put("geofenceYn", account.optString("geofenceYn", "N")));
        return reply;
    }

    private Reply createBlackbox(Reply reply, JSONObject in, String email) throws JSONException {
        String uuid = in.optString("uuid");
        if (uuid.isEmpty() || in.optString("model").isEmpty()) {
            return reply.fail("110");
        }
        if (blackboxes.containsKey(uuid)) {
            return reply.fail("330");
        }
        if ("Y".equals(in.optString("communicationYn")) && !agreed(uuid)) {
            return reply.fail("310");
        }
        blackboxes.put(uuid, pick(in, "uuid", "model", "nickname", "communicationYn").put("email", email)
                .put("startDate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
        return reply;
    }

    private boolean agreed(String uuid) {
        for (Map.Entry<String, String> agreement : agreements.entrySet()) {
            if (agreement.getKey().startsWith(uuid + "|") && "Y".equals(agreement.getValue())) {
                return true;
            }
        }
        return false;
    }

    private Reply driveLogList(Reply reply, JSONObject in, String email) throws JSONException {
        JSONArray uuids = array(in.opt("uuids"));
        JSONArray found = new JSONArray();
        if (uuids.length() == 0) {
            // the newest log of every dashcam of the account
            for (JSONObject box : blackboxes.values()) {
                if (email.equals(box.optString("email"))) {
                    List<JSONObject> logs = logsOf(box);
                    found.put(logs.isEmpty() ? withLog(box, null) : logs.get(0));
                }
            }
        } else {
            int limit = in.optInt("limit", Integer.MAX_VALUE);
            for (int i = 0; i < uuids.length(); i++) {
                JSONObject box = blackboxes.get(uuids.getString(i));
                if (box == null || !email.equals(box.optString("email"))) {
                    return reply.fail("110");
                }
                List<JSONObject> logs = logsOf(box);
                for (int j = 0; j < logs.size() && j < limit; j++) {
                    found.put(logs.get(j));
                }
            }
        }
        reply.body = found;
        return reply;
    }

    /** The dashcam's drive logs, newest first, each with the dashcam's uuid, nickname and model. */
    private List<JSONObject> logsOf(JSONObject box) throws JSONException {
        List<JSONObject> logs = new ArrayList<>();
        for (JSONObject log : driveLogs) {
            if (log.getString("uuid").equals(box.getString("uuid"))) {
                logs.add(withLog(box, log));
            }
        }
        logs.sort((a, b) -> b.optString("dateTime").compareTo(a.optString("dateTime")));
        return logs;
    }

    private static JSONObject withLog(JSONObject box, JSONObject log) throws JSONException {
        JSONObject out = pick(box, "uuid", "nickname", "model");
        for (String key : new String[]{"lat", "lng", "azimuth", "speed", "dateTime"}) {
            out.put(key, log == null ? JSONObject.NULL : log.get(key));
        }
        return out;
    }

    private JSONObject record(String recordId) {
        for (JSONObject record : records) {
            if (record.optString("recordId").equals(recordId)) {
                return record;
            }
        }
        return null;
    }

    synchronized JSONObject recordByName(String name) {
        for (JSONObject record : records) {
            if (record.optString("recordFileName").equals(name)) {
                return record;
            }
        }
        return null;
    }

    synchronized boolean isStreaming(String uuidAndPosition) {
        for (JSONObject box : blackboxes.values()) {
            if (uuidAndPosition.equals(box.optString("uuid") + "_" + box.optString("streaming"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks an e-mail and password typed on the web login page: {authToken, email, snsKind} with a
     * one-time token for web sign-in, or null.
     */
    synchronized JSONObject webLogin(String email, String password) throws JSONException {
        JSONObject account = accounts.get(email);
        if (account == null || account.optBoolean("left") || !account.optString("password").equals(password)) {
            return null;
        }
        String token = token(24);
        webTokens.put(token, email);
        return pick(account, "email", "snsKind").put("authToken", token);
    }

    /** Sets the password of the session's account (the web account page); false for an unknown session. */
    synchronized boolean changePassword(String session, String password) throws JSONException {
        String email = sessions.get(session);
        if (email == null || password.isEmpty()) {
            return false;
        }
        accounts.get(email).put("password", password);
        return true;
    }

    JSONObject getSeed() {
        return seed;
    }

    private static int liveMinutes(JSONObject box) {
        return box.optInt("liveSeconds") / 60;
    }

    /** A JSON array given as itself or as a string holding one. */
    private static JSONArray array(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return value instanceof String && !((String) value).isEmpty() ? new JSONArray((String) value) : new JSONArray();
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, from.has(key) ? from.get(key) : "");
        }
        return out;
    }

    private String token(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(chars.charAt(random.nextInt(chars.length())));
        }
        return out.toString();
    }

    /**
     * The e-mail and password fields, decrypted with the salt init gave the device: AES/CBC/PKCS5,
     * key and IV the salt's UTF-8 bytes cut or zero-padded to 16, Base64 text (the app's AES128).
     * Null when either does not decrypt.
     */
    private static String[] decrypt(JSONObject device, JSONObject in) {
        try {
            byte[] key = Arrays.copyOf(device.getString("salt").getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            String[] out = new String[2];
            String[] fields = {"email", "password"};
            for (int i = 0; i < 2; i++) {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
                byte[] plain = cipher.doFinal(java.util.Base64.getMimeDecoder().decode(in.getString(fields[i])));
                out[i] = new String(plain, StandardCharsets.UTF_8);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
