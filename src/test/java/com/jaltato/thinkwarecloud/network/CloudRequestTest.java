/*
 * Sends cloud commands through RequestHelper.requestSgw to a CloudServer seeded from a JSON file.
 * Each call then pumps the Robolectric main looper until the Outcome listener records the one
 * callback the request ended with. The RuntimeEnv singleton carries the device UUID, session id,
 * separator key and salt from call to call. So init has to come before sign-in, and later commands
 * depend on the session id that sign-in leaves in it. Two tests skip RequestHelper and feed
 * HeldInit workers straight into a Downloader, to pin down cancel and clear while a request is
 * held inside requestStarted.
 */
package com.jaltato.thinkwarecloud.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.downloader.DownloadRequest;
import com.jaltato.thinkwarecloud.network.downloader.Downloader;
import com.jaltato.thinkwarecloud.network.entry.BlackboxListEntry;
import com.jaltato.thinkwarecloud.network.entry.RecordListEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxListWorker;
import com.jaltato.thinkwarecloud.network.worker.InitWorker;
import com.jaltato.thinkwarecloud.network.worker.PushAlramGetWorker;
import com.jaltato.thinkwarecloud.network.worker.RecordListWorker;
import com.jaltato.thinkwarecloud.network.worker.SignInWorker;
import com.jaltato.thinkwarecloud.util.AES128;
import com.jaltato.thinkwarecloud.util.JsonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stub.cloud.CloudServer;

/**
 * Cloud commands sent through RequestHelper and the real workers to the cloud stand-in; the
 * download queue's cancel and clear.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRequestTest {
    /**
     * setUp builds a new server from the seed file before each test and tearDown stops it.
     */
    private CloudServer server;
    /**
     * Obtained through getInstance; setUp sets the device UUID and empties the session id so each
     * test starts with no session.
     */
    private RuntimeEnv env;

    /** Keeps the one callback a request ends with. */
    private static class Outcome implements IContentListListener {
        /**
         * Stays null until a listener method runs; await polls this field to know the request has
         * ended.
         */
        String callback;
        AbstractContentListWorker worker;
        ContentListRequest request;

        private void set(String name, AbstractContentListWorker worker, ContentListRequest request) {
            callback = name;
            this.worker = worker;
            this.request = request;
        }

        /**
         * Reads the first header entry of the worker the callback passed in, so it only works
         * after a callback has set worker and when the header list has at least one entry.
         */
        String resultCd() {
            return worker.getHeaderInfo().get(0).getValue("resultCd");
        }

        /**
         * Each callback overwrites all three fields with its own name, so a later callback would
         * replace an earlier one.
         */
        public void onListCompleted(AbstractContentListWorker w, ContentListRequest r) { set("completed", w, r); }
        public void onListFailed(AbstractContentListWorker w, ContentListRequest r) { set("failed", w, r); }
        public void onNetworkBlock(AbstractContentListWorker w, ContentListRequest r) { set("block", w, r); }
        public void onNetworkFailed(AbstractContentListWorker w, ContentListRequest r) { set("networkFailed", w, r); }
        public void onParsingException(AbstractContentListWorker w, ContentListRequest r) { set("parsing", w, r); }
        public void onSessionExpired(AbstractContentListWorker w, ContentListRequest r) { set("expired", w, r); }
    }

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0, new File("stubs/cloud-seed.json"));
        server.start();
        System.setProperty("cloud.url", server.getUrl());
        env = RuntimeEnv.getInstance(DashcamApplication.getContext());
        env.setDeviceUUID("phone-1");
        env.setSessionId("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills the string resource template with RequestHelper.getServerUrl() through String.format,
     * then hands the finished URL to the overload below.
     */
    private Outcome send(String command, int template, String body, HashMap<String, String> tag) throws Exception {
        return send(command, String.format(DashcamApplication.getContext().getString(template), RequestHelper.getServerUrl()), body, tag);
    }

    private Outcome send(String command, String url, String body, HashMap<String, String> tag) throws Exception {
        Outcome outcome = new Outcome();
        // Results are posted through a main-looper Handler, so no callback arrives until await
        // idles that looper.
        RequestHelper.requestSgw(command, url, body, outcome, tag, new Handler(Looper.getMainLooper()));
        return await(command, outcome);
    }

    /**
     * Polls at most 1000 times with a 10 ms sleep, about ten seconds. Each pass runs the main
     * looper's pending tasks on this thread so posted callbacks are delivered. It fails with the
     * command name if none arrived.
     */
    private static Outcome await(String command, Outcome outcome) throws InterruptedException {
        for (int i = 0; i < 1000 && outcome.callback == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(command + " got no callback", outcome.callback);
        return outcome;
    }

    /** An init worker that notes the thread starting its request and, given a gate, holds it there. */
    private static class HeldInit extends InitWorker {
        /**
         * Counted down once requestStarted runs, so a test can wait until the worker is holding
         * its request.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * A null gate lets requestStarted return at once.
         */
        final CountDownLatch gate;
        /**
         * Written on the downloader's thread and read by the test thread; it stays null if this
         * worker never started a request.
         */
        volatile Thread thread;

        HeldInit(CountDownLatch gate) {
            this.gate = gate;
        }

        @Override
        public void requestStarted(DownloadRequest request) {
            // The thread is recorded before the count-down, so anyone released by started already
            // sees it set.
            thread = Thread.currentThread();
            started.countDown();
            try {
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                // requestStarted declares no checked exception, so an interrupt while held is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds an /sgw/init ContentListRequest with the given worker and the Outcome as listener. It
     * keeps the request in outcome.request so a test can cancel by its url, queues it at normal
     * priority and returns without waiting.
     */
    private Outcome enqueue(Downloader downloader, HeldInit worker) throws Exception {
        Outcome outcome = new Outcome();
        outcome.request = new ContentListRequest(new URL(server.getUrl() + "/sgw/init"), worker, outcome);
        outcome.request.setHandler(new Handler(Looper.getMainLooper()));
        outcome.request.setProtocol("http");
        downloader.enqueue(outcome.request, DownloadRequest.PRIORITY_NORMAL);
        return outcome;
    }

    /**
     * Arguments alternate key, value; an odd count throws at pairs[i + 1], a repeated key keeps
     * its last value, and the HashMap gives no fixed field order.
     */
    private static String json(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return JsonUtil.mapToJsonString(map);
    }

    /** init as LauncherActivity reads it, then sign-in as LoginActivity sends it. */
    private Outcome initAndSignIn(String password) throws Exception {
        // Init must complete with 000, because its first body entry supplies the key and salt that
        // sign-in needs.
        Outcome init = send("init", R.string.request_init, null, null);
        assertEquals("completed", init.callback);
        assertEquals("000", init.resultCd());
        String key = ((InitWorker) init.worker).getBodyInfo().get(0).getValue("key");
        String salt = ((InitWorker) init.worker).getBodyInfo().get(0).getValue("salt");
        env.setSeparatorKey(key);
        env.setEncryptionSalt(salt);
        // Email and password go out AES-encrypted with the salt from init, while the key travels
        // unencrypted beside them.
        return send("sign.in", R.string.request_sign_in, json("email", AES128.Encrypt("driver@example.com", salt),
                "password", AES128.Encrypt(password, salt), "key", key, "lang", "en"), null);
    }

    @Test
    public void signedInSessionRegistersListsAndSignsOut() throws Exception {
        Outcome signIn = initAndSignIn("drive1234");
        assertEquals("000", signIn.resultCd());
        assertEquals("Y", ((SignInWorker) signIn.worker).getBodyInfo().get(0).getValue("geofenceYn"));
        // Sign-in leaves a non-empty session id in RuntimeEnv, which the later commands send.
        assertTrue("the session header is kept", env.getSessionId().length() > 0);

        // Nickname is sent Base64-encoded and decoded again when read back from the list.
        String nickname = new String(Base64.encode("U1000".getBytes(), Base64.DEFAULT));
        Outcome create = send("blackbox.create", R.string.request_blackbox_create,
                json("uuid", "U1000-0002", "model", "U1000", "nickname", nickname, "communicationYn", "N"), null);
        assertEquals("000", create.resultCd());
        // Sending the same uuid a second time gets resultCd 330 instead of 000.
        assertEquals("330", send("blackbox.create", R.string.request_blackbox_create,
                json("uuid", "U1000-0002", "model", "U1000", "nickname", nickname, "communicationYn", "N"), null).resultCd());

        Outcome list = send("blackbox.list", R.string.request_blackbox_list, null, null);
        ArrayList<BlackboxListEntry> boxes = ((BlackboxListWorker) list.worker).getBodyInfo();
        // Three boxes after the create, with the new one at index 2.
        assertEquals(3, boxes.size());
        assertEquals("U1000-0002", boxes.get(2).getValue("uuid"));
        assertEquals("U1000", new String(Base64.decode(boxes.get(2).getValue("nickname"), Base64.DEFAULT)));

        // The tag map rides with the request and comes back as its header property "type", checked
        // below.
        HashMap<String, String> tag = new HashMap<>();
        tag.put("type", "parkingBigShock");
        Outcome set = send("push.set", R.string.request_setting_push_set,
                JsonUtil.replaceJsonchar("{\"pushSettings\":[{\"type\":\"3\",\"useYn\":\"Y\"},{\"type\":\"1\",\"useYn\":\"N\"}]}"), tag);
        assertEquals("000", set.resultCd());
        assertEquals("parkingBigShock", set.request.getHeaderProperty().get("type"));
        // After the set, push.get reports parkingShockNotiYn as Y and geofenceNotiYn as N.
        Outcome get = send("push.get", R.string.request_setting_push_get, null, null);
        assertEquals("Y", ((PushAlramGetWorker) get.worker).getBodyInfo().get(0).getValue("parkingShockNotiYn"));
        assertEquals("N", ((PushAlramGetWorker) get.worker).getBodyInfo().get(0).getValue("geofenceNotiYn"));

        // The seeded F800PRO-0001 with recordMode 03 gives two records; the first one's download
        // URL ends with its file name.
        Outcome records = send("record.recordlist", R.string.request_record_recordList,
                json("uuid", "F800PRO-0001", "recordMode", "03"), null);
        ArrayList<RecordListEntry> sos = ((RecordListWorker) records.worker).getBodyInfo();
        assertEquals(2, sos.size());
        String downUrl = sos.get(0).getValue("recordDownUrl");
        assertTrue(downUrl.endsWith("/" + sos.get(0).getValue("recordFileName")));
        // Fetched with a plain URL stream outside RequestHelper; try-with-resources closes it
        // after the 102400-byte check.
        try (InputStream in = new URL(downUrl).openStream()) {
            assertEquals(102400, in.readAllBytes().length);
        }

        // Sign-out empties the session id, and push.get afterwards answers 120 rather than 000.
        assertEquals("000", send("sign.out", R.string.request_sign_out, null, null).resultCd());
        assertEquals("", env.getSessionId());
        assertEquals("120", send("push.get", R.string.request_setting_push_get, null, null).resultCd());
    }

    /** The login page hands a token back on the return link; web sign-in takes it once. */
    @Test
    public void webLoginTokenSignsInOnce() throws Exception {
        // Init runs first but its result is not checked here.
        send("init", R.string.request_init, null, null);
        HttpURLConnection page = (HttpURLConnection) new URL(server.getUrl() + "/web/login").openConnection();
        // Redirects are off so the 302 and its Location header can be read instead of being
        // followed to the custom-scheme return link.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write("email=driver%40example.com&password=drive1234&redirect_uri=dashcamcloud%3A%2F%2Fweblogin".getBytes());
        assertEquals(302, page.getResponseCode());
        Uri back = Uri.parse(page.getHeaderField("Location"));
        assertEquals("weblogin", back.getHost());
        // The return link's "result" query parameter holds JSON carrying authToken.
        String token = new JSONObject(back.getQueryParameter("result")).getString("authToken");

        String body = json("authToken", token, "lang", "en");
        assertEquals("000", send("sign.in", R.string.webrequest_sing_in, body, null).resultCd());
        assertTrue(env.getSessionId().length() > 0);
        // Sending the same token again gets 110, so a token signs in only once.
        assertEquals("110", send("sign.in", R.string.webrequest_sing_in, body, null).resultCd());
    }

    @Test
    public void refusalsAndFailuresReachTheirCallbacks() throws Exception {
        // A wrong password still ends in onListCompleted; the refusal shows only as resultCd 232,
        // and no session id is kept.
        Outcome wrong = initAndSignIn("not-the-password");
        assertEquals("completed", wrong.callback);
        assertEquals("232", wrong.resultCd());
        assertEquals("", env.getSessionId());

        env.setSessionId("expired-session");
        // Init sent with a session id the server does not know answers 130, and RuntimeEnv's
        // session id is emptied.
        Outcome expired = send("init", R.string.request_init, null, null);
        assertEquals("130", expired.resultCd());
        assertEquals("the expired session is dropped", "", env.getSessionId());

        // a reply that is no cloud reply, and a server that is not there
        assertEquals("parsing", send("init", server.getUrl() + "/web/login", null, null).callback);
        // Loopback port 1 with nothing listening ends in onNetworkFailed rather than a parsing or
        // list callback.
        assertEquals("networkFailed", send("init", "http://127.0.0.1:1/sgw/init", null, null).callback);
    }

    @Test
    public void aCancelledDownloadEndsAloneAndTheQueueGoesOn() throws Exception {
        // Each queue test builds its own Downloader, so requests from other tests cannot
        // interfere.
        Downloader downloader = new Downloader();
        CountDownLatch gate = new CountDownLatch(1);
        HeldInit running = new HeldInit(gate);
        Outcome cancelled = enqueue(downloader, running);
        // Waits until the first request is inside requestStarted, so cancel hits a running
        // request.
        running.started.await();
        // cancel returns 1, the number of requests it matched for that URL.
        assertEquals("the running request is cancelled with nothing waiting", 1, downloader.cancel(cancelled.request.url));
        // Queued while the cancelled request is still held; its null gate lets it run straight
        // through.
        Outcome next = enqueue(downloader, new HeldInit(null));
        // Opening the gate lets the cancelled request finish: it ends in onListFailed, and the
        // next request still completes.
        gate.countDown();
        assertEquals("failed", await("cancelled", cancelled).callback);
        assertEquals("completed", await("next", next).callback);
    }

    @Test
    public void afterClearOnlyTheNewWorkerTakesRequests() throws Exception {
        Downloader downloader = new Downloader();
        CountDownLatch oldGate = new CountDownLatch(1);
        CountDownLatch newGate = new CountDownLatch(1);
        HeldInit old = new HeldInit(oldGate);
        Outcome dropped = enqueue(downloader, old);
        // The old worker now holds its request on a downloader thread.
        old.started.await();
        downloader.clear();
        HeldInit first = new HeldInit(newGate);
        // Starts while the old request is still held, so some other thread must be serving the
        // queue after clear.
        Outcome afterClear = enqueue(downloader, first);
        first.started.await();
        HeldInit second = new HeldInit(null);
        // Queued behind the first new request, which is still held by newGate.
        Outcome later = enqueue(downloader, second);
        oldGate.countDown();
        assertEquals("failed", await("dropped", dropped).callback);
        // Waits up to five seconds for the cleared thread to finish before checking that it never
        // took the second request.
        old.thread.join(5000);
        assertNull("the cleared worker took a new request", second.thread);
        newGate.countDown();
        assertEquals("completed", await("after clear", afterClear).callback);
        assertEquals("completed", await("later", later).callback);
        // The second request ran on the same thread as the first one queued after clear, once
        // newGate opened.
        assertEquals(first.thread, second.thread);
    }
}
