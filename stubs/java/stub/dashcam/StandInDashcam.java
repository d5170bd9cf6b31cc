/*
 * Stand-in dashcam: a plain stand-in for the camera device, so the app's dashcam code can run on
 * this machine. It answers JSON commands on its command port (7878 by default), moves files on its
 * data port (8787), and hears the phone's discovery broadcast on UDP (8778), answering by
 * connecting to the phone's TCP port named in the broadcast with its uuid, model and address.
 * It keeps its model and uuid (F800PRO and 0123456789ab unless given), a settings blob (the app's
 * AmbaSetting layout, 188 bytes; wifi_info answers DASHCAM_<uuid> and the blob's Wi-Fi password;
 * "default_setting" restores the defaults, "system_reset" restarts keeping it), status values,
 * recording state, a folder of recording files, the hotspot list, the files uploaded to it, how
 * many times it was told to start a firmware upgrade and the time last set on its clock. A command
 * it is told to fail is refused (rval -1) and not done.
 *
 * Protocol: requests {"msg_id":N,"token":T[,"type":..][,"param":..]}, answers
 * {"rval":0,"msg_id":N,...}, events {"msg_id":7,"type":..}; objects are written back to back.
 * Ids: 1 get status (type), 2 set (type, param), 4 format, 257 session start, 259/260
 * live view on/off, 261 client info, 513/2054 record start, 514/2055 record stop, 1026 media info,
 * 1285 get file, 1286 put file, 1287 cancel transfer, 2049 raw text command ("cfg_set;",
 * "filelist;K", "delfile_index;K"), 2051 tick, 2052 model and uuid.
 *
 * Usage: java stub.dashcam.StandInDashcam [folder [commandPort [dataPort [discoveryPort [model [uuid]]]]]]
 */
package stub.dashcam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDashcam {
    static final String SETTING_FILE = "/tmp/FL0/setting.bin";
    static final Pattern NAME = Pattern.compile("^(\\w+)_(\\d+_\\d+_\\d+_\\d+_\\d+_\\d+)_(\\w)\\.(\\w+)$");
    static final Map<String, Integer> TYPES = new HashMap<>();

    static {
        String[] prefixes = {"REC", "EVT", "MAN", "PAK", "MOT", "SOS_REC", "DSEVT", "TIM", "DRIVINGSHOCK", "PARKINGSHOCK", "SOS"};
        int[] values = {0, 1, 2, 3, 4, 5, 7, 4, 9, 10, 11};
        for (int i = 0; i < prefixes.length; i++) {
            TYPES.put(prefixes[i], values[i]);
        }
    }

    private final File root;
    private final String host = "127.0.0.1";
    private final ServerSocket commandServer;
    private final ServerSocket dataServer;
    private final DatagramSocket discovery;
    private volatile boolean running = true;
    private OutputStream commandOut;
    private Socket commandSocket;
    private Socket dataSocket;

    public final String model;
    public final String uuid;
    private final byte[] settings = new byte[188];
    private byte[] stagedSettings;
    private final byte[] defaultSettings;
    private String power = "normal";
    private String recStatus = "recording";
    private String rtsp = "off";
    private String previewChannel = "preview_front";
    private String mic = "on";
    private String clock;
    private String rsrp = "-90";
    private int upgradeStarts;
    private final List<String[]> hotspots = new ArrayList<>();
    private int phoneIdIndex = 1;
    private final Map<Integer, List<File>> listings = new HashMap<>();
    private final Set<String> failing = new HashSet<>();
    private File putTarget;
    private boolean putSettings;
    private int putSize;
    private ByteArrayOutputStream putBytes;

    /**
     * Ports 0 take free ones. Recording files live under folder/SD0; a few are made when it has
     * none.
     */
    public StandInDashcam(File folder, int commandPort, int dataPort, int discoveryPort) throws IOException {
        this(folder, commandPort, dataPort, discoveryPort, "F800PRO", "0123456789ab");
    }

    public StandInDashcam(File folder, int commandPort, int dataPort, int discoveryPort, String model, String uuid) throws IOException {
        root = folder;
        this.model = model;
        this.uuid = uuid;
        InetAddress loopback = InetAddress.getByName(host);
        commandServer = new ServerSocket(commandPort, 5, loopback);
        dataServer = new ServerSocket(dataPort, 5, loopback);
        discovery = new DatagramSocket(new InetSocketAddress(discoveryPort));
        ByteBuffer blob = ByteBuffer.wrap(settings);
        blob.putInt(0, 0x10015).putInt(4, 1).putInt(40, 0x01020300).putInt(56, 3).putInt(60, 1)
                .putInt(64, 1).putInt(72, 1).putInt(76, 1).putInt(80, 1).putInt(88, 3).putInt(92, 3)
                .putInt(104, 2).putInt(108, 2).putInt(112, 1).putInt(116, 1).putInt(120, 1);
        System.arraycopy("v1.00.02".getBytes(StandardCharsets.US_ASCII), 0, settings, 8, 8);
        System.arraycopy(model.getBytes(StandardCharsets.US_ASCII), 0, settings, 24, model.length());
        System.arraycopy("12345678".getBytes(StandardCharsets.US_ASCII), 0, settings, 124, 8);
        defaultSettings = settings.clone();
        hotspots.add(new String[]{"HomeWifi", "12345678", ""});
        File normal = new File(root, "SD0/NORMAL");
        if (!new File(root, "SD0").exists() && normal.mkdirs() && new File(root, "SD0/EVENT").mkdirs()) {
            Files.write(new File(normal, "REC_2024_05_01_10_00_00_F.MP4").toPath(), sample(4000));
            Files.write(new File(normal, "REC_2024_05_01_10_01_00_R.MP4").toPath(), sample(3000));
            Files.write(new File(root, "SD0/EVENT/EVT_2024_05_01_10_02_00_F.MP4").toPath(), sample(2000));
        }
        new File(root, "SD0/SETTING").mkdirs();
    }

    private static byte[] sample(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7);
        }
        return bytes;
    }

    public void start() {
        thread(new Runnable() {
            public void run() {
                acceptCommands();
            }
        });
        thread(new Runnable() {
            public void run() {
                acceptData();
            }
        });
        thread(new Runnable() {
            public void run() {
                hearDiscovery();
            }
        });
    }

    public void stop() {
        running = false;
        closeQuietly(commandServer);
        closeQuietly(dataServer);
        discovery.close();
        closeQuietly(commandSocket);
        closeQuietly(dataSocket);
    }

    public int getCommandPort() { return commandServer.getLocalPort(); }
    public int getDataPort() { return dataServer.getLocalPort(); }
    public int getDiscoveryPort() { return discovery.getLocalPort(); }
    public File getRoot() { return root; }
    public synchronized byte[] getSettings() { return settings.clone(); }
    public synchronized void setPower(String value) { power = value; }
    /** Its Wi-Fi password as kept in the settings blob; "" leaves its Wi-Fi open. */
    public synchronized void setWifiPassword(String password) {
        Arrays.fill(settings, 124, 188, (byte) 0);
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, settings, 124, Math.min(bytes.length, 64));
    }
    public synchronized String getRecStatus() { return recStatus; }
    /** The time last set on the camera clock ("yyyy-MM-dd HH:mm:ss"), null before. */
    public synchronized String getClock() { return clock; }
    /** The modem's signal strength (RSRP, dBm) as the camera reports it. */
    public synchronized void setRsrp(String value) { rsrp = value; }
    public synchronized boolean isUpgradeStarted() { return upgradeStarts > 0; }
    /** How many times it was told to start a firmware upgrade. */
    public synchronized int getUpgradeStarts() { return upgradeStarts; }
    /** From now on refuses the command: a status or set type ("space", "default_setting") or a msg_id ("4"). */
    public synchronized void fail(String command) { failing.add(command); }
    /** The names of the hotspots it keeps, in its list's order. */
    public synchronized List<String> getHotspots() {
        List<String> names = new ArrayList<>();
        for (String[] entry : hotspots) {
            names.add(entry[0]);
        }
        return names;
    }

    /** Closes the command connection, as a camera that goes away does. */
    public void dropConnection() {
        closeQuietly(commandSocket);
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "StandInDashcam");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    // ---- command channel

    private void acceptCommands() {
        while (running) {
            try {
                final Socket socket = commandServer.accept();
                synchronized (this) {
                    closeQuietly(commandSocket);
                    closeQuietly(dataSocket);
                    commandSocket = socket;
                    commandOut = socket.getOutputStream();
                    dataSocket = null;
                }
                thread(new Runnable() {
                    public void run() {
                        readCommands(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Splits the stream into JSON objects by brace depth, outside strings. */
    private void readCommands(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            int depth = 0;
            boolean inString = false, escaped = false;
            int b;
            while ((b = in.read()) >= 0) {
                if (depth == 0 && b != '{') {
                    continue;
                }
                object.write(b);
                if (inString) {
                    if (escaped) escaped = false;
                    else if (b == '\\') escaped = true;
                    else if (b == '"') inString = false;
                } else if (b == '"') {
                    inString = true;
                } else if (b == '{') {
                    depth++;
                } else if (b == '}' && --depth == 0) {
                    handle(new JSONObject(object.toString("UTF-8")), socket);
                    object.reset();
                }
            }
        } catch (IOException | JSONException e) {
            System.err.println("StandInDashcam: command connection ended: " + e);
        }
    }

    private void write(Socket socket, JSONObject message) throws IOException {
        synchronized (this) {
            if (socket != commandSocket) {
                return;
            }
            commandOut.write(message.toString().getBytes(StandardCharsets.UTF_8));
            commandOut.flush();
        }
    }

    private static JSONObject answer(int id, int rval) throws JSONException {
        return new JSONObject().put("rval", rval).put("msg_id", id);
    }

    private void handle(JSONObject request, Socket socket) throws JSONException, IOException {
        int id = request.getInt("msg_id");
        String type = request.optString("type", null);
        Object param = request.opt("param");
        JSONObject reply = answer(id, 0);
        synchronized (this) {
            if (failing.contains(String.valueOf(id)) || failing.contains(type)) {
                write(socket, reply.put("rval", -1));
                return;
            }
            switch (id) {
                case 1:
                    Object status = status(type);
                    if (status == null) {
                        reply.put("rval", -1);
                    } else {
                        reply.put("type", type).put("param", status);
                    }
                    break;
                case 2:
                    reply.put("rval", set(type, param) ? 0 : -1);
                    break;
                case 4:
                    for (int typeValue : TYPES.values()) {
                        deleteRecordings(typeValue);
                    }
                    break;
                case 257:
                    reply.put("param", 1);
                    break;
                case 259:
                    rtsp = "on";
                    break;
                case 260:
                    rtsp = "off";
                    break;
                case 513:
                case 2054:
                    recStatus = "recording";
                    break;
                case 514:
                case 2055:
                    recStatus = "stopped";
                    break;
                case 1026:
                    File info = file(String.valueOf(param));
                    if (info == null || !info.isFile()) {
                        reply.put("rval", -26);
                    } else {
                        Matcher m = NAME.matcher(info.getName());
                        reply.put("date", m.matches() ? m.group(2) : "").put("filename", info.getName())
                                .put("type", m.matches() ? m.group(1) : "").put("size", info.length())
                                .put("duration", 60).put("resolution", "1920x1080");
                    }
                    break;
                case 1285:
                    byte[] content = content(String.valueOf(param));
                    if (content == null) {
                        reply.put("rval", -26);
                    } else {
                        write(socket, reply.put("size", content.length));
                        sendData(socket, content);
                        return;
                    }
                    break;
                case 1286:
                    putSize = request.optInt("size");
                    putBytes = new ByteArrayOutputStream();
                    putSettings = SETTING_FILE.equals(param);
                    putTarget = putSettings ? null : file(String.valueOf(param));
                    if (!putSettings && putTarget == null) {
                        putBytes = null;
                        reply.put("rval", -1);
                    }
                    break;
                case 1287:
                    putBytes = null;
                    break;
                case 2049:
                    String command = String.valueOf(param);
                    if (command.startsWith("filelist;")) {
                        byte[] listing = listing(Integer.parseInt(command.substring(9)) >> 8);
                        write(socket, reply.put("size", listing.length));
                        sendData(socket, listing);
                        return;
                    } else if (command.startsWith("delfile_index;")) {
                        int key = Integer.parseInt(command.substring(14));
                        List<File> listed = listings.get(key >> 12);
                        int index = key & 0xfff;
                        if (listed == null || index < 1 || index > listed.size() || !listed.get(index - 1).delete()) {
                            reply.put("rval", -1);
                        }
                    } else if (command.equals("cfg_set;") && stagedSettings != null) {
                        System.arraycopy(stagedSettings, 0, settings, 0, settings.length);
                    }
                    break;
                case 2052:
                    reply.put("param", new JSONObject().put("model", model).put("uuid", uuid));
                    break;
                default:
                    break;
            }
        }
        write(socket, reply);
    }

    private Object status(String type) throws JSONException {
        if ("device".equals(type)) {
            return new JSONObject().put("liveview_url", "rtsp://" + host + ":" + getCommandPort() + "/live")
                    .put("micom_ver", 1).put("channel_num", 2).put("preview_ch", previewChannel);
        } else if ("space".equals(type)) {
            return new JSONObject().put("free", 30000000).put("total", 31000000);
        } else if ("system".equals(type)) {
            return new JSONObject().put("power", power).put("rec_status", recStatus).put("sdcard", "inserted")
                    .put("rtsp", rtsp).put("lang", new JSONArray(Arrays.asList("en", "fr", "de", "es")));
        } else if ("live".equals(type)) {
            return new JSONObject().put("mic", mic).put("rec_status", recStatus).put("gps", "connected")
                    .put("speed", "0").put("voltage", "12.4").put("date_time", now());
        } else if ("gps".equals(type)) {
            return new JSONObject().put("conn", "connected").put("time", now()).put("speed", "0")
                    .put("altitude", "10").put("hdop", "1.0").put("sens", "strong");
        } else if ("wifi_info".equals(type)) {
            return new JSONObject().put("ssid", "DASHCAM_" + uuid)
                    .put("password", new String(settings, 124, 64, StandardCharsets.UTF_8).replace("\0", ""));
        } else if ("get_pid".equals(type)) {
            String[] entry = hotspots.get(phoneIdIndex - 1);
            return new JSONObject().put("index", String.valueOf(phoneIdIndex)).put("ssid", entry[0])
                    .put("password", entry[1]).put("phone_id", entry[2]);
        } else if ("hotspot_list".equals(type)) {
            return new JSONObject().put("list_cnt", hotspots.size());
        } else if ("modem_info.RSRP".equals(type)) {
            return rsrp;
        } else if ("modem_info".equals(type)) {
            return new JSONObject().put("model", "LTE modem").put("service", "LTE").put("RSRP", rsrp)
                    .put("IMEI", "350000000000001").put("IP", host);
        }
        return null;
    }

    private boolean set(String type, Object param) throws JSONException {
        JSONObject values = param instanceof JSONObject ? (JSONObject) param : new JSONObject();
        if ("mic".equals(type)) {
            mic = String.valueOf(param);
        } else if ("preview_ch".equals(type)) {
            previewChannel = String.valueOf(param);
        } else if ("camera_clock".equals(type)) {
            clock = String.valueOf(param);
        } else if ("add_hotspot".equals(type)) {
            hotspots.add(new String[]{values.getString("ssid"), values.getString("password"), ""});
        } else if ("set_pid".equals(type) || "hotspot_index".equals(type)) {
            int index = "set_pid".equals(type) ? values.getInt("index") : Integer.parseInt(String.valueOf(param));
            if (index < 1 || index > hotspots.size()) {
                return false;
            }
            phoneIdIndex = index;
            if ("set_pid".equals(type)) {
                hotspots.get(index - 1)[2] = values.optString("phone_id");
            }
        } else if ("firmware_upgrade".equals(type)) {
            upgradeStarts++;
        } else if ("default_setting".equals(type)) {
            System.arraycopy(defaultSettings, 0, settings, 0, settings.length);
        } else if ("dualsave_delete".equals(type)) {
            deleteRecordings(7);
        }
        return true;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A camera path ("/tmp/SD0/NORMAL/x.MP4") as a file of the folder; null outside it. */
    private File file(String path) {
        if (!path.startsWith("/tmp/") || path.contains("..")) {
            return null;
        }
        return new File(root, path.substring(5));
    }

    private byte[] content(String path) throws IOException {
        if (SETTING_FILE.equals(path)) {
            return settings.clone();
        } else if (path.equals("/tmp/FL0/wifi_hotspot.txt") || path.equals("/tmp/FL0/phone_id_info.txt")) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < hotspots.size(); i++) {
                String[] entry = hotspots.get(i);
                text.append(i + 1).append('\t').append(entry[0]).append('\t').append(entry[1]).append('\t').append(entry[2]).append('\n');
            }
            return text.toString().getBytes(StandardCharsets.UTF_8);
        }
        File file = file(path);
        return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The recordings of one type value as "SD0\folder\name" lines, remembered for deletes. */
    private byte[] listing(int typeValue) {
        List<File> files = new ArrayList<>();
        File[] folders = new File(root, "SD0").listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            File[] names = folder.listFiles();
            for (File file : names == null ? new File[0] : names) {
                Matcher m = NAME.matcher(file.getName());
                if (m.matches() && Integer.valueOf(typeValue).equals(TYPES.get(m.group(1)))) {
                    files.add(file);
                }
            }
        }
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        listings.put(typeValue, files);
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            text.append("SD0\\").append(file.getParentFile().getName()).append('\\').append(file.getName()).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void deleteRecordings(int typeValue) {
        listing(typeValue);
        for (File file : listings.get(typeValue)) {
            file.delete();
        }
    }

    // ---- data channel

    private void acceptData() {
        while (running) {
            try {
                final Socket socket = dataServer.accept();
                synchronized (this) {
                    closeQuietly(dataSocket);
                    dataSocket = socket;
                    notifyAll();
                }
                thread(new Runnable() {
                    public void run() {
                        readData(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Called holding the lock; waits a little for the phone's data connection to be accepted. */
    private void sendData(Socket command, byte[] content) throws IOException, JSONException {
        long end = System.currentTimeMillis() + 3000;
        while (dataSocket == null && System.currentTimeMillis() < end) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (dataSocket == null) {
            return;
        }
        OutputStream out = dataSocket.getOutputStream();
        out.write(content);
        out.flush();
        write(command, new JSONObject().put("msg_id", 7).put("type", "get_file_complete")
                .put("param", md5(content)).put("size", content.length));
    }

    private void readData(Socket socket) {
        byte[] buffer = new byte[65536];
        try {
            InputStream in = socket.getInputStream();
            int length;
            while ((length = in.read(buffer)) >= 0) {
                synchronized (this) {
                    if (putBytes == null) {
                        continue;
                    }
                    putBytes.write(buffer, 0, length);
                    if (putBytes.size() >= putSize) {
                        finishPut();
                    }
                }
            }
        } catch (IOException | JSONException e) {
            System.err.println("StandInDashcam: data connection ended: " + e);
        }
    }

    private void finishPut() throws IOException, JSONException {
        byte[] bytes = putBytes.toByteArray();
        putBytes = null;
        if (putSettings) {
            stagedSettings = Arrays.copyOf(bytes, settings.length);
        } else {
            putTarget.getParentFile().mkdirs();
            Files.write(putTarget.toPath(), bytes);
        }
        write(commandSocket, new JSONObject().put("msg_id", 7).put("type", "put_file_complete").put("param", md5(bytes)));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- discovery

    private void hearDiscovery() {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                JSONObject phone = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                try (Socket socket = new Socket(phone.getString("ip"), Integer.parseInt(phone.getString("port")))) {
                    socket.getOutputStream().write(new JSONObject().put("uuid", uuid).put("model", model)
                            .put("ip", host).toString().getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                    socket.getInputStream().read(buffer);
                }
            } catch (IOException | JSONException e) {
                if (running) {
                    System.err.println("StandInDashcam: discovery: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "dashcam");
        int command = args.length > 1 ? Integer.parseInt(args[1]) : 7878;
        int data = args.length > 2 ? Integer.parseInt(args[2]) : 8787;
        int udp = args.length > 3 ? Integer.parseInt(args[3]) : 8778;
        StandInDashcam dashcam = new StandInDashcam(folder, command, data, udp, args.length > 4 ? args[4] : "F800PRO",
                args.length > 5 ? args[5] : "0123456789ab");
        dashcam.start();
        System.out.println("Stand-in dashcam on " + dashcam.host + ": commands " + dashcam.getCommandPort()
                + ", data " + dashcam.getDataPort() + ", discovery " + dashcam.getDiscoveryPort());
        Thread.currentThread().join();
    }
}
