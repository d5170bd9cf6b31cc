/*
 * Keeps the dashcam's latest status replies, with one snapshot object per category built directly
 * from an AmbaJsonMessage. updateStatus picks the category from the type string and replaces that
 * category's whole snapshot rather than merging into it; unknown types are only logged. The nested
 * classes mostly copy string params by key into final fields. A few turn values into booleans or
 * enums by comparing them with fixed words, so any unexpected value falls into a default.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmbaRemoteStatus {
    private static final String logTag = "AmbaRemoteStatus";
    /**
     * Each field stays null until a reply of its type arrives through updateStatus.
     */
    Device device;
    Gps gps;
    PhoneId phoneId;
    ModemInfo modemInfo;
    ModemInfoService modemInfoService;
    ModemInfoRSRP modemInfoRsrp;
    ModemInfoUSIM modemInfoUsim;
    Space space;
    System system;
    LiveView liveView;
    WifiInfo wifiInfo;

    /**
     * Type strings must match exactly, including the dotted modem sub-keys such as
     * modem_info.RSRP.
     */
    void updateStatus(String type, AmbaJsonMessage ambaJsonMessage) {
        if ("device".equals(type)) {
            this.device = new Device(ambaJsonMessage);
        } else if ("space".equals(type)) {
            this.space = new Space(ambaJsonMessage);
        } else if ("system".equals(type)) {
            this.system = new System(ambaJsonMessage);
        } else if ("wifi_info".equals(type)) {
            this.wifiInfo = new WifiInfo(ambaJsonMessage);
        } else if ("gps".equals(type)) {
            this.gps = new Gps(ambaJsonMessage);
        } else if ("get_pid".equals(type)) {
            this.phoneId = new PhoneId(ambaJsonMessage);
        } else if ("modem_info".equals(type)) {
            this.modemInfo = new ModemInfo(ambaJsonMessage);
        } else if ("modem_info.service".equals(type)) {
            this.modemInfoService = new ModemInfoService(ambaJsonMessage);
        } else if ("modem_info.RSRP".equals(type)) {
            this.modemInfoRsrp = new ModemInfoRSRP(ambaJsonMessage);
        } else if ("modem_info.USIM".equals(type)) {
            this.modemInfoUsim = new ModemInfoUSIM(ambaJsonMessage);
        } else {
            Logger.e(logTag, "Is this a bug?? No type: " + type);
        }
    }

    public static class PhoneId {
        public final String index;
        public final String ssid;
        public final String password;
        public final String phone_id;

        public PhoneId(AmbaJsonMessage ambaJsonMessage) {
            this.index = ambaJsonMessage.getStringParam("index");
            this.ssid = ambaJsonMessage.getStringParam("ssid");
            this.password = ambaJsonMessage.getStringParam("password");
            this.phone_id = ambaJsonMessage.getStringParam("phone_id");
        }
    }

    public static class LiveView {
        public final String gps;
        public final String rec;
        public final String speed;
        public final String time;
        public final String voltage;
        public final boolean micEnabled;

        /**
         * mic counts as enabled only for the exact value "on"; the other fields keep the camera's
         * raw strings.
         */
        public LiveView(AmbaJsonMessage ambaJsonMessage) {
            this.micEnabled = "on".equals(ambaJsonMessage.getStringParam("mic"));
            this.rec = ambaJsonMessage.getStringParam("rec_status");
            this.gps = ambaJsonMessage.getStringParam("gps");
            this.speed = ambaJsonMessage.getStringParam("speed");
            this.voltage = ambaJsonMessage.getStringParam("voltage");
            this.time = ambaJsonMessage.getStringParam("date_time");
        }
    }

    /**
     * Keeps the reply's single unnamed param together with the raw JSON text.
     */
    public static class ModemInfoUSIM {
        public final String USIM;
        public final String json;

        public ModemInfoUSIM(AmbaJsonMessage ambaJsonMessage) {
            this.USIM = ambaJsonMessage.getStringParam();
            this.json = ambaJsonMessage.getJsonString();
        }
    }

    /**
     * Same shape as ModemInfoUSIM.
     */
    public static class ModemInfoRSRP {
        public final String RSRP;
        public final String json;

        public ModemInfoRSRP(AmbaJsonMessage ambaJsonMessage) {
            this.RSRP = ambaJsonMessage.getStringParam();
            this.json = ambaJsonMessage.getJsonString();
        }
    }

    /**
     * Same shape as ModemInfoUSIM.
     */
    public static class ModemInfoService {
        public final String json;
        public final String service;

        public ModemInfoService(AmbaJsonMessage ambaJsonMessage) {
            this.service = ambaJsonMessage.getStringParam();
            this.json = ambaJsonMessage.getJsonString();
        }
    }

    /**
     * Each field is the string param of the same name, and json keeps the whole reply text.
     */
    public static class ModemInfo {
        public final String EARFCN;
        public final String IMEI;
        public final String IP;
        public final String MDN;
        public final String PLMN;
        public final String RSRP;
        public final String SWVER;
        public final String USIM;
        public final String ICCID;
        public final String external;
        public final String json;
        public final String model;
        public final String service;

        public ModemInfo(AmbaJsonMessage ambaJsonMessage) {
            this.model = ambaJsonMessage.getStringParam("model");
            this.external = ambaJsonMessage.getStringParam("external");
            this.PLMN = ambaJsonMessage.getStringParam("PLMN");
            this.service = ambaJsonMessage.getStringParam("service");
            this.EARFCN = ambaJsonMessage.getStringParam("EARFCN");
            this.RSRP = ambaJsonMessage.getStringParam("RSRP");
            this.IMEI = ambaJsonMessage.getStringParam("IMEI");
            this.USIM = ambaJsonMessage.getStringParam("USIM");
            this.ICCID = ambaJsonMessage.getStringParam("ICCID");
            this.MDN = ambaJsonMessage.getStringParam("MDN");
            this.IP = ambaJsonMessage.getStringParam("IP");
            this.SWVER = ambaJsonMessage.getStringParam("SWVER");
            this.json = ambaJsonMessage.getJsonString();
        }
    }

    public static class Gps {
        public final Connection connection;
        public final String time;
        public final String speed;
        public final String altitude;
        public final String hdop;
        public final Sensitivity sensitivity;

        public Gps(AmbaJsonMessage ambaJsonMessage) {
            String conn = ambaJsonMessage.getStringParam("conn");
            // "connected" maps to Connected and "failed" to Disconnected; "connecting" and any
            // other value map to Connecting.
            this.connection = "connected".equals(conn) ? Connection.Connected : ("connecting".equals(conn) ? Connection.Connecting : ("failed".equals(conn) ? Connection.Disconnected : Connection.Connecting));
            this.time = ambaJsonMessage.getStringParam("time");
            this.speed = ambaJsonMessage.getStringParam("speed");
            this.altitude = ambaJsonMessage.getStringParam("altitude");
            this.hdop = ambaJsonMessage.getStringParam("hdop");
            String sens = ambaJsonMessage.getStringParam("sens");
            // Only "strong" and "weak" map directly; anything else counts as Medium.
            this.sensitivity = "strong".equals(sens) ? Sensitivity.Strong : ("weak".equals(sens) ? Sensitivity.Weak : Sensitivity.Medium);
        }

        public static enum Connection {
            Connecting,
            Connected,
            Disconnected;
        }

        public static enum Sensitivity {
            Strong,
            Medium,
            Weak;
        }
    }

    public static class WifiInfo {
        public final String password;
        public final String ssid;

        public WifiInfo(AmbaJsonMessage ambaJsonMessage) {
            this.ssid = ambaJsonMessage.getStringParam("ssid");
            this.password = ambaJsonMessage.getStringParam("password");
        }
    }


    /**
     * Inside AmbaRemoteStatus the simple name System means this class, so java.lang.System has to
     * be written out in full in this file.
     */
    public static class System {
        public final String power;
        public final String recStatus;
        public final boolean sdcardInserted;
        public final boolean rtspOn;
        public final String param_lang;
        public final String[] languages;

        public System(AmbaJsonMessage ambaJsonMessage) {
            this.power = ambaJsonMessage.getStringParam("power");
            this.recStatus = ambaJsonMessage.getStringParam("rec_status");
            // sdcard is inserted only for the exact word "inserted", and rtsp is on only for "on".
            this.sdcardInserted = "inserted".equals(ambaJsonMessage.getStringParam("sdcard"));
            this.rtspOn = "on".equals(ambaJsonMessage.getStringParam("rtsp"));
            this.param_lang = ambaJsonMessage.getStringParam("lang");
            // lang is read twice: once above as a string param, and here as a JSON array from the
            // raw param object to get the language list.
            JSONObject jsonParam = ambaJsonMessage.getJsonParam();
            String[] array = null;
            try {
                JSONArray jsonArray = jsonParam.getJSONArray("lang");
                int length = jsonArray.length();
                array = new String[length];
                for (int i = 0; i < length; ++i) {
                    array[i] = jsonArray.getString(i);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The fallback applies only when the array was never allocated, for example when
            // jsonParam is null or has no lang array. If reading an element fails after
            // allocation, the array is kept with null slots from that element on.
            if (array == null) {
                array = new String[]{"en", "fr", "", "", "es"};
            }
            this.languages = array;
            Logger.v(logTag, "Langs: [" + this.languages.length + "] " + java.util.Arrays.toString(this.languages));
        }
    }

    /**
     * Free and total storage as int kilobyte counts.
     */
    public static class Space {
        public final int freeKb;
        public final int totalKb;

        public Space(AmbaJsonMessage ambaJsonMessage) {
            this.freeKb = ambaJsonMessage.getIntParam("free");
            this.totalKb = ambaJsonMessage.getIntParam("total");
        }
    }

    public static class Device {

        public final String liveViewUrl;
        public final int micomVersion;
        public final int channelCount;
        public final boolean front;

        public Device(AmbaJsonMessage ambaJsonMessage) {
            this.liveViewUrl = ambaJsonMessage.getStringParam("liveview_url");
            this.micomVersion = ambaJsonMessage.getIntParam("micom_ver");
            this.channelCount = ambaJsonMessage.getIntParam("channel_num");
            // A single-channel device is always treated as front; otherwise front holds only when
            // preview_ch is exactly "preview_front".
            if (this.channelCount == 1) {
                this.front = true;
            } else {
                this.front = "preview_front".equals(ambaJsonMessage.getStringParam("preview_ch"));
            }
        }
    }
}
