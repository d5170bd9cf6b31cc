/*
 * Stand-in for the cloud server (not the real service), HTTP on the loopback address.
 *   POST /sgw/<command>   the app's cloud commands (CloudState); JSON in, and out as
 *                         {"header":{"resultCd","resultMsg"},"body":...}; the session travels in the
 *                         "session-id" header both ways, the phone's id in "device-id".
 *   POST /web/sign.in     sign-in with the token the login page handed back.
 *   GET  /web/email.unique?email=<e-mail>   000 when one account has the e-mail, else 230.
 *   GET  /web/login?redirect_uri=<app link>   login page; a good e-mail and password send the
 *                         browser to <app link>?result={"authToken","email","snsKind"}.
 *   GET  /web/account?redirect_uri=<app link>&sessionId=<session>   sets a new password.
 *   GET  /web/terms/<termsCode>           the text of a location term.
 *   GET  /files/records/<name>, /files/stream/<uuid>_<F|R>, /files/firmware/<model>_<version>.<zip|pdf>,
 *        /dashcam/driveinfo/<localId>/smartguidepoint.dx2 (honours "Range: bytes=a-b")
 *   POST /device/drivelog {uuid, lat, lng, azimuth, speed, dateTime}   a dashcam uploading a drive log.
 *   GET  /link/DashCam/GetFirmVer*.asp?ModelNm=<model>_<localId>&FileType=<zip|pdf>  latest firmware
 *                         (or manual), EUC-KR JSON {RCode, FirmVer, FirmUrl}.
 * The same paths are served over TLS on a second, free port (getSecureUrl, started when first asked
 * for), with a self-signed key for 127.0.0.1; stream URLs point there. getClientSocketFactory
 * trusts it.
 * Start: java stub.cloud.CloudServer <port> [seed file, default stubs/cloud-seed.json]
 * (org.json on the class path, e.g. the android-all jar).
 */
package stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CloudServer {
    private static final String SESSION_HEADER = "session-id";
    private static final String DEVICE_HEADER = "device-id";

    private static final String STORE_PASSWORD = "standin";
    private static File keyStore;

    private final HttpServer server;
    /**
     * The same paths over TLS on a free port, started when first asked for; stream URLs point here,
     * as the live player opens them as HTTPS.
     */
    private HttpsServer secureServer;
    private SSLContext clientContext;
    private final CloudState state;

    public CloudServer(int port, File seed) throws IOException, JSONException {
        state = new CloudState(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    private synchronized HttpsServer secureServer() throws Exception {
        if (secureServer == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(keyManagers.getKeyManagers(), null, null);
            secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            secureServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            secureServer.createContext("/", this::handle);
            secureServer.start();

            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("cloud", keys.getCertificate("cloud"));
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, trustManagers.getTrustManagers(), null);
        }
        return secureServer;
    }

    /** A self-signed key for 127.0.0.1, made once per process with the JDK's keytool. */
    private static synchronized File keyStore() throws IOException, InterruptedException {
        if (keyStore == null) {
            File file = File.createTempFile("cloud-standin", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "cloud", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the stand-in's key");
            }
            keyStore = file;
        }
        return keyStore;
    }

    /**
     * Trusts the stand-in's TLS port: a client installs it, e.g. with
     * HttpsURLConnection.setDefaultSSLSocketFactory, to open the stream URLs.
     */
    public SSLSocketFactory getClientSocketFactory() throws Exception {
        secureServer();
        return clientContext.getSocketFactory();
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/cloud-seed.json"));
        server.start();
        System.out.println("cloud stand-in on " + server.getUrl() + ", streams on " + server.getSecureUrl()
                + " (key store " + keyStore() + ", password " + STORE_PASSWORD + ")");
    }

    public void start() {
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        if (secureServer != null) {
            secureServer.stop(0);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getSecureUrl() throws Exception {
        return "https://127.0.0.1:" + secureServer().getAddress().getPort();
    }

    /** The push token the phone of this device id sent (account.notification.set), or null. */
    public String getPushRegId(String deviceId) {
        return state.pushRegId(deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/sgw/") || path.equals("/web/sign.in") || path.equals("/web/email.unique")) {
                command(exchange, path.startsWith("/sgw/") ? path.substring(5) : path.substring(5).replace("sign.in", "web.sign.in"));
            } else if (path.equals("/device/drivelog")) {
                command(exchange, "device.drivelog");
            } else if (path.equals("/web/login") || path.equals("/web/account")) {
                webPage(exchange, path.equals("/web/login"));
            } else if (path.startsWith("/web/terms/")) {
                termsPage(exchange, path.substring(11));
            } else if (path.startsWith("/link/DashCam/GetFirmVer")) {
                firmwareVersion(exchange);
            } else {
                file(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void command(HttpExchange exchange, String command) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty() && exchange.getRequestURI().getRawQuery() != null) {
            text = new JSONObject(query(exchange.getRequestURI().getRawQuery())).toString();
        }
        String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        String device = exchange.getRequestHeaders().getFirst(DEVICE_HEADER);
        CloudState.Reply reply = state.handle(command, text.isEmpty() ? new JSONObject() : new JSONObject(text),
                device == null ? "" : device, session == null ? "" : session, base(exchange),
                "blackbox.stream".equals(command) ? getSecureUrl() : null);
        JSONObject out = new JSONObject().put("header", new JSONObject().put("resultCd", reply.code).put("resultMsg", ""));
        if (reply.body != null) {
            out.put("body", reply.body);
        }
        if (reply.session != null) {
            exchange.getResponseHeaders().set(SESSION_HEADER, reply.session);
        }
        send(exchange, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The web login page, and the account page that changes the password of a session. Both send
     * the browser back to redirect_uri; the login page adds result={authToken, email, snsKind}.
     */
    private void webPage(HttpExchange exchange, boolean login) throws IOException, JSONException {
        Map<String, String> form = query(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            form.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String redirect = form.getOrDefault("redirect_uri", "");
            JSONObject result = login ? state.webLogin(form.getOrDefault("email", ""), form.getOrDefault("password", "")) : null;
            if (login ? result != null : state.changePassword(form.getOrDefault("sessionId", ""), form.getOrDefault("password", ""))) {
                String back = login ? (redirect.contains("?") ? "&" : "?") + "result=" + URLEncoder.encode(result.toString(), StandardCharsets.UTF_8) : "";
                exchange.getResponseHeaders().set("Location", redirect + back);
                send(exchange, 302, "text/plain", new byte[0]);
                return;
            }
            form.put("message", login ? "Wrong e-mail or password." : "The session has ended; sign in again.");
        }
        StringBuilder page = new StringBuilder("<html><body><h1>").append(login ? "Sign in" : "Change password")
                .append("</h1><p>").append(form.getOrDefault("message", "")).append("</p><form method=\"post\">");
        for (String hidden : new String[]{"redirect_uri", "sessionId"}) {
            page.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                    .append(form.getOrDefault(hidden, "").replace("\"", "&quot;")).append("\">");
        }
        page.append(login ? "E-mail <input name=\"email\"> Password" : "New password")
                .append(" <input name=\"password\" type=\"password\"><input type=\"submit\" value=\"OK\"></form></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void termsPage(HttpExchange exchange, String code) throws IOException, JSONException {
        JSONObject terms = state.getSeed().getJSONObject("terms");
        for (Iterator<String> langs = terms.keys(); langs.hasNext(); ) {
            JSONArray list = terms.getJSONArray(langs.next());
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("termsCode").equals(code)) {
                    String page = "<html><body><h1>" + list.getJSONObject(i).getString("termsTitle") + "</h1><p>"
                            + list.getJSONObject(i).getString("text") + "</p></body></html>";
                    send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    private void firmwareVersion(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String name = params.getOrDefault("ModelNm", "");
        JSONObject answer = new JSONObject().put("RCode", 0);
        JSONArray firmware = state.getSeed().getJSONArray("firmware");
        for (int i = 0; i < firmware.length(); i++) {
            JSONObject item = firmware.getJSONObject(i);
            if ((item.getString("model") + "_" + item.getString("localId")).equals(name)) {
                answer.put("RCode", 1).put("FirmVer", item.getString("version")).put("FirmUrl", base(exchange)
                        + "/files/firmware/" + item.getString("model").toLowerCase() + "_" + item.getString("version") + "." + params.getOrDefault("FileType", "zip"));
            }
        }
        send(exchange, 200, "application/json; charset=euc-kr", answer.toString().getBytes(Charset.forName("EUC-KR")));
    }

    /** Files are made from the state: bytes of the asked size, a zip holding the firmware image, the safe-drive data. */
    private void file(HttpExchange exchange, String path) throws IOException, JSONException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] data = null;
        if (path.startsWith("/files/records/")) {
            JSONObject record = state.recordByName(name);
            data = record == null ? null : filler(name, record.getInt("size"));
        } else if (path.startsWith("/files/stream/")) {
            data = state.isStreaming(name) ? filler(name, 1024) : null;
        } else if (path.startsWith("/files/firmware/") && name.endsWith(".zip")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                ZipEntry entry = new ZipEntry(name.replace(".zip", ".bin"));
                entry.setTime(0L); // the same bytes on each request
                out.putNextEntry(entry);
                out.write(filler(name, 4096));
            }
            data = zip.toByteArray();
        } else if (path.startsWith("/files/firmware/")) {
            // a manual (FileType=pdf) or any other document of the model
            data = filler(name, 4096);
        } else if (path.startsWith("/dashcam/driveinfo/") && name.equals("smartguidepoint.dx2")) {
            // bytes 4 to 6 hold the version a.b.c
            String[] version = state.getSeed().getString("safeDriveVersion").split("\\.");
            data = filler(path, 2048);
            for (int i = 0; i < 3; i++) {
                data[4 + i] = (byte) Integer.parseInt(version[i]);
            }
        }
        if (data == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-");
            int from = Integer.parseInt(ends[0]);
            int to = ends.length > 1 ? Math.min(Integer.parseInt(ends[1]), data.length - 1) : data.length - 1;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            send(exchange, 206, "application/octet-stream", part);
        } else {
            send(exchange, 200, "application/octet-stream", data);
        }
    }

    private static byte[] filler(String name, int size) {
        byte[] seed = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = seed[i % seed.length];
        }
        return data;
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
