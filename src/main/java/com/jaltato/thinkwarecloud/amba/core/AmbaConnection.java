/*
 * Keeps one shared link to the camera. startConnect opens the command socket through
 * SocketConnector, starts a JSON reader and writer on it and sends the first session request,
 * whose response block drives the rest of the connect chain. Every command goes through one queue:
 * sendNext writes the head only while no other request awaits its answer, and onMessage matches
 * the reply by id, runs its block and sends the next. File transfers pair a queued JSON request
 * with the binary data socket, tracked in the download and upload fields until the reader or a
 * camera event ends them. closeSockets bumps a session counter so callbacks from closed sockets
 * are ignored, and it drops the queue and transfer state; state changes and notifications reach
 * listeners on the main thread.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaConnectionListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaDownloadListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaFileListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaLiveStatusListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultJsonListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaUploadListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.amba.socket.BinarySocketConnector;
import com.jaltato.thinkwarecloud.amba.socket.BinarySocketReader;
import com.jaltato.thinkwarecloud.amba.socket.BinarySocketWriter;
import com.jaltato.thinkwarecloud.amba.socket.JsonSocketReader;
import com.jaltato.thinkwarecloud.amba.socket.JsonSocketWriter;
import com.jaltato.thinkwarecloud.amba.socket.SocketConnector;
import com.jaltato.thinkwarecloud.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The link to the camera: the JSON command socket (one request answered at a time), the binary
 * data socket for file transfers, the cached settings and status, and the connection state that
 * listeners follow on the main thread. The connect chains themselves are the *Block and *Listener
 * classes of this package; this class starts them and carries out the requests they make.
 */
public class AmbaConnection {
    /**
     * Log tag used for every message this class writes.
     */
    public static final String TAG = "AmbaConnection";

    /**
     * Dashcam address setting (system property dashcam.address), used in place of any other when
     * set. Unset, the address passed to connect/connectClient (192.168.225.10, a discovered one)
     * or the Wi-Fi gateway is used.
     */
    public static String dashcamAddress = System.getProperty("dashcam.address");
    /** Command and data ports of the camera (dashcam.port.command, dashcam.port.data). */
    public static int commandPort = Integer.getInteger("dashcam.port.command", 7878);
    /**
     * Read once when the class loads; Integer.getInteger falls back to the default when the
     * property is unset or not a number.
     */
    public static int dataPort = Integer.getInteger("dashcam.port.data", 8787);

    // message ids of the camera protocol
    static final int GET = 1, SET = 2, FORMAT = 4, EVENT = 7, START_SESSION = 257,
            RTSP_ON = 259, RTSP_OFF = 260, MEDIA_INFO = 1026, GET_FILE = 1285, PUT_FILE = 1286,
            CANCEL_TRANSFER = 1287;
    /**
     * The same camera path is read by downloadSettingFile and written by saveSetting, so a save is
     * checked by downloading the very file it replaced.
     */
    static final String SETTING_FILE = "/tmp/FL0/setting.bin";
    /**
     * Directory of the list files; getHotspotList appends the list name and ".txt".
     */
    static final String LIST_DIR = "/tmp/FL0/";

    /**
     * Busy is set before the multi-step chains of switchToMain, switchToSub and infoHotspot start;
     * within this class only closeSockets sets it back to Ready, and isReady reports it.
     */
    public enum AmbaCommandState {
        Ready,
        Busy
    }

    /**
     * One hotspot kept on the camera. The list files hold a line per hotspot:
     * index TAB ssid TAB password [TAB phone id].
     */
    public static class HotspotList {
        /**
         * Kept as the text of the first column, not parsed as a number.
         */
        public String index;
        public String ssid;
        public String password;

        @Override
        public String toString() {
            // For example index "2" and ssid "home" give "2:home".
            return index + ":" + ssid;
        }
    }

    /**
     * Callbacks of downloadFile, which keeps the bytes in memory.
     */
    public interface InteranlDownloadListener {
        void onStart();

        /**
         * Counts as reported by the binary reader while bytes arrive.
         */
        void onBytesProgress(int downloaded, int total);

        /**
         * Receives the bytes on success and null on any failure.
         */
        void onEnd(byte[] bytes);
    }

    /**
     * Receives the end of one binary transfer: error Nothing is success; bytes are set only for
     * a download kept in memory.
     */
    private interface Transfer {
        /**
         * Byte counts passed through from the binary reader or writer.
         */
        void onProgress(int done, int total);

        /**
         * For uploads, success never comes through here; it arrives as the camera's completion
         * event instead.
         */
        void onDone(Enums.AmbaDownloadError error, byte[] bytes);
    }

    /**
     * One queued command with the block that gets its answer.
     */
    private static class Request {
        /**
         * The message whose id the answer must carry to be matched.
         */
        final AmbaMessage message;
        final AmbaMessage.AmbaResponseBlock block;
        /**
         * True for file requests; sendNext then resets the binary reader before writing the
         * message.
         */
        final boolean download;

        Request(AmbaMessage message, AmbaMessage.AmbaResponseBlock block, boolean download) {
            this.message = message;
            this.block = block;
            this.download = download;
        }
    }

    /**
     * Created on first use by getInstance.
     */
    private static AmbaConnection instance;

    /**
     * Bound to the main looper so that listener callbacks posted from socket threads run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Changed by addListener and removeListener; notification loops iterate over a copy.
     */
    private final ArrayList<AmbaConnectionListener> listeners = new ArrayList<>();
    /**
     * Guarded by synchronizing on this list, together with current.
     */
    private final LinkedList<Request> requests = new LinkedList<>();
    /**
     * The request already written and still awaiting its answer; null means the next queued one
     * may be sent.
     */
    private Request current;
    /**
     * Time of the last write, compared by checkTimeout.
     */
    private long requestMillis;
    /**
     * Minutes a request may stay unanswered before the link is dropped.
     */
    private int timeoutMinutes = 1;
    private Enums.AmbaConnectionState connectionState = Enums.AmbaConnectionState.NotConnected;

    /**
     * Starts with an unused connector so closeSockets and getServerIpAddress have one before the
     * first connect.
     */
    private SocketConnector socketConnector = new SocketConnector();
    private JsonSocketReader jsonReader;
    private JsonSocketWriter jsonWriter;
    private BinarySocketReader binaryReader;
    private BinarySocketWriter binaryWriter;
    /**
     * Set only once the camera accepted a file request and the reader began the transfer; cleared
     * on completion, cancel or close.
     */
    private Transfer download;
    /**
     * Upload in progress; set with uploadDone when the camera accepts a put request.
     */
    private Transfer upload;
    /**
     * Block that gets the camera's put_file_complete event; cleared before it runs.
     */
    private AmbaMessage.AmbaResponseBlock uploadDone;
    /**
     * Checked by deleteNext before each delete, so cancelling stops the sequence after the request
     * in flight.
     */
    private boolean deleteCancelled;
    /** Counts closings, so callbacks of closed sockets are told from the current ones. */
    private int session;

    /**
     * The application context, kept in place of the caller's so a short-lived context is not held.
     */
    Context appContext;
    /**
     * Starts as Null until the connect chain sets it.
     */
    Enums.AmbaModel model = Enums.AmbaModel.Null;
    AmbaCommandState commandState = AmbaCommandState.Ready;
    /**
     * Replaced on each connect attempt; startDataChannel reads its dataSockInfo once the data
     * socket is up.
     */
    BinarySocketConnector connector;
    /**
     * True between writing a request and matching its answer; only then can checkTimeout drop the
     * link.
     */
    boolean waitingForResponse;
    /**
     * Settings cache filled from the downloaded setting file.
     */
    final AmbaSetting settings = new AmbaSetting();
    /**
     * Status cache filled by getStatus and getLiveStatus.
     */
    final AmbaRemoteStatus statusInfo = new AmbaRemoteStatus();

    /**
     * Synchronized so threads racing on first use get the same instance.
     */
    public static synchronized AmbaConnection getInstance() {
        if (instance == null) {
            instance = new AmbaConnection();
        }
        return instance;
    }

    // ---- the static forms the chain blocks call

    static void sendRequest(AmbaConnection conn, int id, AmbaMessage.AmbaResponseBlock block) {
        // Goes through the same queue as any other command, so it waits behind a request already
        // out.
        conn.sendCommand(id, block);
    }

    /**
     * Builds a message from a raw command string in place of a numeric id.
     */
    static void sendRawCommand(AmbaConnection conn, String command, AmbaMessage.AmbaResponseBlock block) {
        conn.send(new AmbaMessage(command), block);
    }

    static void postNotification(AmbaConnection conn, Enums.AmbaNotification notification) {
        // Listeners hear it on the main thread.
        conn.postNotification(notification);
    }

    static void handleDisconnection(AmbaConnection conn, Enums.AmbaDisconnectionReason reason) {
        // Closes the sockets and moves the state to NotConnected.
        conn.handleDisconnection(reason);
    }

    static void handleConnected(AmbaConnection conn, String modelId, AmbaConnection target) {
        // The writer whose timeout is extended belongs to target, and the notification goes to
        // target's listeners, not conn's.
        conn.startKeepAlive(modelId, target);
    }

    /**
     * Requests the file at path with no local name, so the bytes are kept in memory.
     */
    static void downloadFile(AmbaConnection conn, String path, final InteranlDownloadListener listener) {
        conn.receive(new AmbaMessage(GET_FILE).put("param", path), null, new Transfer() {
            @Override
            public void onProgress(int done, int total) {
                listener.onBytesProgress(done, total);
            }

            @Override
            public void onDone(Enums.AmbaDownloadError error, byte[] bytes) {
                // Any error turns into a null result, so the listener cannot tell failure kinds
                // apart.
                listener.onEnd(error == Enums.AmbaDownloadError.Nothing ? bytes : null);
            }
        });
        // Called after the request is queued; sendNext may already have written it by then.
        listener.onStart();
    }

    // ---- connection lifecycle

    /**
     * Connects while the phone is the hotspot, to a camera found by discovery.
     */
    public void connect(Context context, String ip) {
        // ClientTokenBlock handles the answer to the first session request and continues the
        // hotspot connect chain.
        startConnect(context, ip, Enums.AmbaConnectionState.Connecting, new ClientTokenBlock(this));
    }

    /**
     * Connects on the camera's Wi-Fi, to the gateway.
     */
    public void connectClient(Context context) {
        // Passes no address, so only dashcamAddress, when set, is given to the connector.
        connectClient(context, null);
    }

    public void connectClient(Context context, String ip) {
        // TokenResponseHandler handles the answer to the first session request on this path.
        startConnect(context, ip, Enums.AmbaConnectionState.ClientConnecting, new TokenResponseHandler(this));
    }

    private void startConnect(Context context, String ip, Enums.AmbaConnectionState state,
                              final AmbaMessage.AmbaResponseBlock firstBlock) {
        // The application context outlives the caller, so holding it here does not keep an
        // activity alive.
        appContext = context.getApplicationContext();
        // Drops the sockets, queued requests and transfers of any earlier attempt and advances the
        // session.
        closeSockets();
        setConnectionState(state);
        // A fresh data connector per attempt, so a new chain never reuses the previous data
        // socket.
        connector = new BinarySocketConnector();
        final SocketConnector attempt = new SocketConnector();
        // The attempt is stored before connecting, so its callback can tell whether a newer
        // connect replaced it.
        socketConnector = attempt;
        // The property overrides the caller's address; with both null no address is set on the
        // connector.
        String address = dashcamAddress != null ? dashcamAddress : ip;
        if (address != null) {
            attempt.setServerIpAddress(address);
        }
        attempt.connect(context, new SocketConnector.ConnectorListener() {
            @Override
            public void onConnectorResult(SocketConnector result, Enums.AmbaDisconnectionReason reason) {
                // A result from an attempt superseded by a later connect is dropped without
                // touching the state.
                if (result != socketConnector) {
                    return;
                }
                // Any reason other than Nothing ends the attempt as a disconnection with that
                // reason.
                if (reason != Enums.AmbaDisconnectionReason.Nothing) {
                    handleDisconnection(reason);
                    return;
                }
                // The command channel must exist before the first command, because sendNext writes
                // nothing while jsonWriter is null.
                startCommandChannel(result.cmndSockInfo);
                // Goes through the queue like any command; firstBlock receives the camera's
                // answer.
                sendCommand(START_SESSION, firstBlock);
            }
        }, address);
    }

    private void startCommandChannel(SocketConnector.SocketInfo info) {
        // Captures the session so callbacks from this reader and writer stop acting once
        // closeSockets advances it.
        final int current = session;
        final JsonSocketReader reader = new JsonSocketReader(info.is, new JsonSocketReader.JsonSocketReaderListener() {
            @Override
            public void onAmbaMessage(AmbaJsonMessage message) {
                if (session == current) {
                    // Answers and events are handled on the reader's thread, not the main thread.
                    onMessage(message);
                }
            }

            @Override
            public void onErrorOccurred(Exception ex) {
                if (session == current) {
                    // A read failure on the live socket ends the whole connection.
                    handleDisconnection(Enums.AmbaDisconnectionReason.ReaderStreamError);
                }
            }
        });
        JsonSocketWriter writer = new JsonSocketWriter(info.os, new JsonSocketWriter.JsonSocketWriterListener() {
            @Override
            public void onTick() {
                // The writer's tick is the only driver of the request timeout; it is not checked
                // against the session.
                checkTimeout();
            }

            @Override
            public void onErrorOccurred(Exception ex) {
                if (session == current) {
                    handleDisconnection(Enums.AmbaDisconnectionReason.WriterStreamError);
                }
            }
        });
        // Assigned before the threads start so callbacks and sendNext see the new writer.
        jsonReader = reader;
        jsonWriter = writer;
        reader.start();
        writer.start();
    }

    private void startDataChannel() {
        // Same session guard as the command channel; a stale data socket cannot end a new
        // connection.
        final int current = session;
        // Requires the data socket to be connected already, which the connect chain signals by
        // onConnected or onSocketConnected.
        BinarySocketConnector.SocketInfo info = connector.dataSockInfo;
        binaryReader = new BinarySocketReader(info.is, new BinarySocketReader.BinarySocketReaderListener() {
            @Override
            public void onDownloadProgress(int downloadedBytes, int totalBytes) {
                // Progress is forwarded only while a download is registered; after cancelDownload
                // it is dropped.
                if (session == current && download != null) {
                    download.onProgress(downloadedBytes, totalBytes);
                }
            }

            @Override
            public void onDownloadDone(byte[] bytes) {
                if (session != current) {
                    return;
                }
                // Cleared before onDone so the callback can start the next receive, as
                // downloadNext does.
                Transfer done = download;
                download = null;
                if (done != null) {
                    done.onDone(Enums.AmbaDownloadError.Nothing, bytes);
                }
            }

            @Override
            public void onErrorOccurred(Exception ex) {
                if (session == current) {
                    handleDisconnection(Enums.AmbaDisconnectionReason.ReaderStreamError);
                }
            }
        });
        binaryWriter = new BinarySocketWriter(info.os, new BinarySocketWriter.BinarySocketWriterListener() {
            @Override
            public void onUploadFinish() {
                // The upload counts as done only when the camera's put_file_complete event arrives
                // in onEvent.
                Logger.v(TAG, "Upload sent, waiting for the camera");
            }

            @Override
            public void onProgress(int uploadedBytes, int totalBytes) {
                // Progress is dropped once cancelUploadingFiles has cleared upload.
                if (session == current && upload != null) {
                    upload.onProgress(uploadedBytes, totalBytes);
                }
            }

            @Override
            public void onErrorOccurred(Exception ex) {
                if (session == current) {
                    handleDisconnection(Enums.AmbaDisconnectionReason.WriterStreamError);
                }
            }
        });
        // Both threads start only after the fields are assigned.
        binaryReader.start();
        binaryWriter.start();
    }

    /** Data socket up in the hotspot chain. */
    void onConnected() {
        // Both connect chains open the data channel the same way.
        startDataChannel();
    }

    /** Data socket up in the camera Wi-Fi chain. */
    void onSocketConnected() {
        startDataChannel();
    }

    void startKeepAlive(String modelId, AmbaConnection connection) {
        Logger.i(TAG, "Connected to " + modelId);
        // Acts on the given connection's writer; skipped when that connection has no command
        // channel.
        if (connection.jsonWriter != null) {
            connection.jsonWriter.extendTimeout();
        }
        // Listeners learn that the connect chain finished and commands may follow.
        connection.postNotification(Enums.AmbaNotification.StartingConversation);
    }

    public void setNotConnectState() {
        // Same as a disconnection but without logging a reason.
        closeSockets();
        setConnectionState(Enums.AmbaConnectionState.NotConnected);
    }

    public void disconnect() {
        Logger.i(TAG, "disconnect()");
        // Listeners see NotConnected; there is no separate state for a user disconnect.
        handleDisconnection(Enums.AmbaDisconnectionReason.ByUser);
    }

    public void forceDisconnect() {
        // Same close path with the Unknown reason.
        handleDisconnection(Enums.AmbaDisconnectionReason.Unknown);
    }

    public void handleDisconnection(Enums.AmbaDisconnectionReason reason) {
        Logger.w(TAG, "Disconnection: " + reason);
        // Sockets close first, so no answer arrives after listeners hear NotConnected.
        closeSockets();
        setConnectionState(Enums.AmbaConnectionState.NotConnected);
    }

    private void closeSockets() {
        // Advanced first, so callbacks arriving from the readers being closed are already treated
        // as stale.
        session++;
        // Reader and writer are created and dropped together, so the writer is set whenever the
        // reader is.
        if (jsonReader != null) {
            jsonReader.close();
            jsonWriter.close();
            jsonReader = null;
            jsonWriter = null;
        }
        if (binaryReader != null) {
            binaryReader.close();
            binaryWriter.close();
            binaryReader = null;
            binaryWriter = null;
        }
        // socketConnector is never null, since it starts with an instance and is only replaced by
        // new ones.
        socketConnector.disconnect();
        if (connector != null) {
            connector.disconnect();
        }
        // Queued requests are dropped under the lock; their response blocks never run.
        synchronized (requests) {
            requests.clear();
            current = null;
        }
        waitingForResponse = false;
        download = null;
        upload = null;
        uploadDone = null;
        // Resets a Busy state left by an unfinished chain, so isReady is true again after a close.
        commandState = AmbaCommandState.Ready;
    }

    private void checkTimeout() {
        // For example, with timeoutMinutes 1 and a request written at time t, the first tick after
        // t plus 60000 ms finds it overdue.
        if (waitingForResponse && System.currentTimeMillis() - requestMillis > timeoutMinutes * 60000L) {
            // The Timeout notification is posted before the state changes to NotConnected.
            postNotification(Enums.AmbaNotification.Timeout);
            handleDisconnection(Enums.AmbaDisconnectionReason.RequestTimeout);
        }
    }

    public void setTimeoutMinutes(int minutes) {
        // Applies to requests already waiting as well, since checkTimeout reads it on each tick.
        timeoutMinutes = minutes;
    }

    public Enums.AmbaConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(final Enums.AmbaConnectionState state) {
        // Repeating the current state notifies no one, so listeners hear only real changes.
        if (connectionState == state) {
            return;
        }
        // The field changes at once on the calling thread; listeners may be told later, on the
        // main thread.
        connectionState = state;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Iterating a copy lets a listener remove itself during the callback.
                for (AmbaConnectionListener listener : new ArrayList<>(listeners)) {
                    listener.onAmbaStateChanged();
                }
            }
        });
    }

    public void addListener(AmbaConnectionListener listener) {
        // A listener added twice is called only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AmbaConnectionListener listener) {
        listeners.remove(listener);
    }

    public void postNotification(final Enums.AmbaNotification notification) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (AmbaConnectionListener listener : new ArrayList<>(listeners)) {
                    // Each listener gets every notification; there is no filtering by type.
                    listener.onGeneralNotification(notification);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the callbacks run before this method returns; elsewhere they are
        // posted and run later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public String getServerIpAddress() {
        // Asks the current connector, which may be one whose attempt failed.
        return socketConnector.getServerIpAddress();
    }

    public SocketConnector getNetworkInfo() {
        return socketConnector;
    }

    public boolean isReady() {
        // Reads only the chain flag, not whether a request is outstanding.
        return commandState == AmbaCommandState.Ready;
    }

    public Enums.AmbaModel getModelId() {
        return model;
    }

    public String getModelName() {
        // The enum's name as text, "Null" before a model is known.
        return model.toString();
    }

    // ---- requests

    public void sendCommand(int id, AmbaMessage.AmbaResponseBlock block) {
        // Queued; block runs on the reader thread when the matching answer arrives.
        send(new AmbaMessage(id), block);
    }

    void connectToHost(int id, String ip, String type, AmbaMessage.AmbaResponseBlock block) {
        // Same message form as sendClientInfo.
        send(new AmbaMessage(id, ip, type), block);
    }

    void sendClientInfo(int id, String ip, String type, AmbaMessage.AmbaResponseBlock block) {
        send(new AmbaMessage(id, ip, type), block);
    }

    private void send(AmbaMessage message, AmbaMessage.AmbaResponseBlock block) {
        // Plain commands have no data socket part.
        enqueue(new Request(message, block, false));
    }

    private void enqueue(Request request) {
        synchronized (requests) {
            // Added under the lock because answers arrive on the reader thread while callers
            // enqueue on others.
            requests.add(request);
        }
        // Writes at once if the link is free; otherwise the request waits until an answer frees
        // it.
        sendNext();
    }

    private void sendNext() {
        Request next;
        synchronized (requests) {
            // Waits when a request is already out, when nothing is queued, or when there is no
            // command socket; requests kept back for the socket stay queued until the next enqueue
            // or answer calls this again.
            if (current != null || requests.isEmpty() || jsonWriter == null) {
                return;
            }
            // Taken from the head, so requests go out in the order they were queued.
            next = current = requests.poll();
        }
        if (next.download && binaryReader != null) {
            // Download requests reset the binary reader before the request goes out, ahead of any
            // bytes the camera sends for it.
            binaryReader.clear();
        }
        // The timeout clock starts only when the request is written, not when it was queued.
        waitingForResponse = true;
        requestMillis = System.currentTimeMillis();
        Logger.v(TAG, "Request: " + next.message);
        jsonWriter.appendMessage(next.message.getBytes());
    }

    private void onMessage(AmbaJsonMessage message) {
        // Events come unasked, so they never complete the request in flight.
        if (message.getId() == EVENT) {
            onEvent(message);
            return;
        }
        Request request;
        synchronized (requests) {
            request = current;
            // An answer whose id differs from the outstanding request is logged and dropped;
            // current stays set, so the link keeps waiting for the right one.
            if (request == null || request.message.getId() != message.getId()) {
                Logger.w(TAG, "Unexpected answer: " + message.getJsonString());
                return;
            }
            // Cleared inside the lock before the block runs, so a block that queues a follow-up
            // request can have it written immediately.
            current = null;
        }
        waitingForResponse = false;
        if (request.block != null) {
            // Runs on the reader thread; a null block means the caller wanted no answer.
            request.block.onResponse(message);
        }
        // Sends whatever was queued while this request was out.
        sendNext();
    }

    private void onEvent(AmbaJsonMessage message) {
        String type = message.getType();
        if ("get_file_complete".equals(type) && binaryReader != null) {
            // Gives the reader the name and size from the event so it can finish the download,
            // which then reaches onDownloadDone.
            binaryReader.endDownload(message.getStringParam(), message.getIntParam("size"));
        } else if ("put_file_complete".equals(type) && uploadDone != null) {
            AmbaMessage.AmbaResponseBlock done = uploadDone;
            // Both upload fields are cleared before the block runs, so it may start another
            // upload.
            uploadDone = null;
            upload = null;
            done.onResponse(message);
        } else {
            // Other events are only logged.
            Logger.d(TAG, "Event: " + message.getJsonString());
        }
    }

    /**
     * Asks for a file over the data socket: the answer gives its size, the bytes follow on the
     * data socket and an event carries the checksum. localName null keeps the bytes in memory,
     * otherwise they go to that file of the video folder.
     */
    private void receive(AmbaMessage request, final String localName, final Transfer transfer) {
        enqueue(new Request(request, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage reply) {
                // A refusal, or no data socket to receive on, ends the transfer before any byte is
                // read.
                if (reply.getRval() != 0 || binaryReader == null) {
                    transfer.onDone(Enums.AmbaDownloadError.ServerReportedFailure, null);
                } else if (!binaryReader.beginDownload(localName, reply.getIntParam("size"))) {
                    // When the reader cannot take the file the camera is told to stop sending, and
                    // the caller hears InsufficientMemory.
                    sendCommand(CANCEL_TRANSFER, null);
                    transfer.onDone(Enums.AmbaDownloadError.InsufficientMemory, null);
                } else {
                    // From here, progress and completion from the data channel reach this
                    // transfer.
                    download = transfer;
                }
            }
        }, true));
    }

    /**
     * Puts a file on the camera: the answer to the put request lets the bytes go out on the data
     * socket; the camera's completion event goes to done.
     */
    private void put(String remotePath, final String localPath, final byte[] bytes, final Transfer transfer,
                      final AmbaMessage.AmbaResponseBlock done) {
        // In-memory bytes take precedence over localPath; otherwise the size is the file's length
        // on disk.
        final int size = bytes != null ? bytes.length : (int) new File(localPath).length();
        // The size is announced with the path before any byte is sent.
        send(new AmbaMessage(PUT_FILE).put("param", remotePath).put("size", size), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage reply) {
                // A refusal, or no data socket, reports failure without sending bytes.
                if (reply.getRval() != 0 || binaryWriter == null) {
                    transfer.onDone(Enums.AmbaDownloadError.ServerReportedFailure, null);
                    return;
                }
                // Set before writing, so the writer's first progress callback already finds the
                // transfer.
                upload = transfer;
                uploadDone = done;
                if (bytes != null) {
                    binaryWriter.appendMessage(bytes);
                } else if (!binaryWriter.appendFile(localPath, size)) {
                    upload = null;
                    uploadDone = null;
                    sendCommand(CANCEL_TRANSFER, null);
                    transfer.onDone(Enums.AmbaDownloadError.ServerReportedFailure, null);
                }
            }
        });
    }

    private void set(String type, Object param, final AmbaResultListener listener) {
        // The value goes under "param" of a SET message for that setting type.
        send(new AmbaMessage(SET, type).put("param", param), result(listener));
    }

    private static AmbaMessage.AmbaResponseBlock result(final AmbaResultListener listener) {
        return new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // A null listener is allowed, so the answer is then ignored.
                if (listener != null) {
                    // A return value of 0 counts as success; any other as failure.
                    listener.onResult(message.getRval() == 0);
                }
            }
        };
    }

    // ---- settings and status

    public AmbaSetting getSetting() {
        return settings;
    }

    public void downloadSettingFile(final AmbaResultListener listener) {
        receive(new AmbaMessage(GET_FILE).put("param", SETTING_FILE), null, new Transfer() {
            @Override
            public void onProgress(int done, int total) {
            }

            @Override
            public void onDone(Enums.AmbaDownloadError error, byte[] bytes) {
                // A successful transfer without bytes also counts as failure.
                boolean success = error == Enums.AmbaDownloadError.Nothing && bytes != null;
                if (success) {
                    // The cache is updated before the listener hears, so it can read the new
                    // settings at once.
                    settings.updateString(bytes);
                }
                listener.onResult(success);
            }
        });
    }

    /**
     * Uploads the settings, has the camera apply them ("cfg_set;") and downloads them again;
     * the listener hears after the download.
     */
    public void saveSetting(AmbaSetting setting, final AmbaResultListener listener) {
        // Upload failures reach the listener through failure(); success goes on through
        // ConfigSetBlock once the camera reports the file complete.
        put(SETTING_FILE, null, setting.getBytes(), failure(listener), new ConfigSetBlock(this, listener));
    }

    /**
     * Reports false for any onDone, which put calls only on failure.
     */
    private static Transfer failure(final AmbaResultListener listener) {
        return new Transfer() {
            @Override
            public void onProgress(int done, int total) {
            }

            @Override
            public void onDone(Enums.AmbaDownloadError error, byte[] bytes) {
                listener.onResult(false);
            }
        };
    }

    public void resetSetting(final AmbaResultListener listener) {
        set("default_setting", "on", new AmbaResultListener() {
            @Override
            public void onResult(boolean success) {
                // A refused reset changed nothing, so only a done one is read back.
                if (!success) {
                    // A refused reset changed nothing, so nothing is read back.
                    listener.onResult(false);
                    return;
                }
                // The same listener then hears the result of reading the reset settings back.
                downloadSettingFile(listener);
            }
        });
    }

    public void resetAdas(AmbaResultListener listener) {
        set("adas_reset", "on", listener);
    }

    public void systemReset(AmbaResultListener listener) {
        set("system_reset", "on", listener);
    }

    public void formatMemoryCard(AmbaResultListener listener) {
        // The camera's answer alone decides success; nothing is read back.
        send(new AmbaMessage(FORMAT), result(listener));
    }

    /**
     * Sets the camera clock to the phone's time in the zone gmtOffset minutes from GMT.
     */
    public void syncTime(int gmtOffset, AmbaResultListener listener) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Formatting in GMT after adding the offset gives the wall clock of the zone; for example
        // gmtOffset 540 at 00:00 GMT gives "… 09:00:00".
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = format.format(new Date(System.currentTimeMillis() + gmtOffset * 60000L));
        // The offset is sent too, so the camera gets both the local time and its zone.
        send(new AmbaMessage(SET, "camera_clock").put("param", time).put("gmt_offset", gmtOffset), result(listener));
    }

    /**
     * Asks for one status type; the cache is updated before block runs.
     */
    public void getStatus(final String type, final AmbaMessage.AmbaResponseBlock block) {
        send(new AmbaMessage(GET, type), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // Only a successful answer updates the cache; block still runs on failure.
                if (message.getRval() == 0) {
                    statusInfo.updateStatus(type, message);
                }
                if (block != null) {
                    block.onResponse(message);
                }
            }
        });
    }

    public void updateDeviceStatus(AmbaResultListener listener) {
        // Success means the camera answered with 0, which also refreshed the cache.
        getStatus("device", result(listener));
    }

    public void updateGpsStatus(AmbaResultListener listener) {
        getStatus("gps", result(listener));
    }

    public void updateModemInfoRSRPStatus(AmbaResultListener listener) {
        getStatus("modem_info.RSRP", result(listener));
    }

    public void updateSpaceStatus(AmbaResultListener listener) {
        getStatus("space", result(listener));
    }

    public void updateSystemStatus(AmbaResultListener listener) {
        getStatus("system", result(listener));
    }

    public void updateWifiInfo(AmbaResultListener listener) {
        getStatus("wifi_info", result(listener));
    }

    public AmbaRemoteStatus.Device getCachedDeviceStatus() {
        // Returns whatever the last successful update stored.
        return statusInfo.device;
    }

    public AmbaRemoteStatus.Gps getCachedGpsStatus() {
        return statusInfo.gps;
    }

    public AmbaRemoteStatus.ModemInfoRSRP getCachedModemInfoRSRPStatus() {
        return statusInfo.modemInfoRsrp;
    }

    public AmbaRemoteStatus.Space getCachedSpaceStatus() {
        return statusInfo.space;
    }

    public AmbaRemoteStatus.System getCachedSystemStatus() {
        return statusInfo.system;
    }

    public AmbaRemoteStatus.WifiInfo getCachedWifiStatus() {
        return statusInfo.wifiInfo;
    }

    public void getLiveStatus(final AmbaLiveStatusListener listener) {
        send(new AmbaMessage(GET, "live"), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // Built from every answer, whatever its return value, and kept as the latest live
                // view.
                statusInfo.liveView = new AmbaRemoteStatus.LiveView(message);
                listener.onLiveStatus(statusInfo.liveView);
            }
        });
    }

    // ---- live view and recording

    /**
     * Turns live view on; the URL is in the device status, which is read again before the
     * listener hears.
     */
    public void reqRtspOnState(final AmbaResultListener listener) {
        send(new AmbaMessage(RTSP_ON), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // A refusal ends here; on success the listener hears the result of the device
                // status read.
                if (message.getRval() != 0) {
                    listener.onResult(false);
                } else {
                    updateDeviceStatus(listener);
                }
            }
        });
    }

    public void stopLiveMode(AmbaResultListener listener) {
        // The listener hears only the camera's answer.
        send(new AmbaMessage(RTSP_OFF), result(listener));
    }

    public void switchCamera(boolean front, final AmbaResultListener listener) {
        set("preview_ch", front ? "preview_front" : "preview_rear", new AmbaResultListener() {
            @Override
            public void onResult(boolean success) {
                // The listener hears the device status result even when the switch was refused.
                updateDeviceStatus(listener);
            }
        });
    }

    public void setVoiceRecording(boolean enable, AmbaResultListener listener) {
        set("mic", enable ? "on" : "off", listener);
    }

    public void frontOnly(String target, AmbaResultListener listener) {
        set("front_only", target, listener);
    }

    /**
     * Restarts recording if it is stopped (513 on the hotspot link, 2054 on the camera's Wi-Fi).
     */
    public void switchToMain(AmbaResultListener listener) {
        // Busy is set before the chain; the Connected state picks the hotspot-link block and any
        // other state the camera Wi-Fi one.
        commandState = AmbaCommandState.Busy;
        getStatus("system", connectionState == Enums.AmbaConnectionState.Connected
                ? new RecStopWait513Block(this, listener) : new RecStopWait2054Block(this, listener));
    }

    /**
     * Stops recording unless it is stopped (514 on the hotspot link, 2055 on the camera's Wi-Fi).
     */
    public void switchToSub(AmbaResultListener listener) {
        // Same state choice as switchToMain.
        commandState = AmbaCommandState.Busy;
        getStatus("system", connectionState == Enums.AmbaConnectionState.Connected
                ? new RecStopWait514Block(this, listener) : new RecStopWait2055Block(this, listener));
    }

    // ---- hotspots kept on the camera

    public void addHotspot(String ssid, String password, AmbaResultListener listener) {
        set("add_hotspot", json("ssid", ssid, "password", password), listener);
    }

    /**
     * Finds the hotspot with this ssid and password in the camera's list and makes it the one
     * that carries this phone's id.
     */
    public void infoHotspot(String ssid, String password, AmbaResultListener listener) {
        // Busy is set before the chain, so isReady is false until it is reset.
        commandState = AmbaCommandState.Busy;
        // HotspotListCountBlock continues with the answer to the hotspot list request.
        send(new AmbaMessage(GET, "hotspot_list"), new HotspotListCountBlock(this, ssid, password, listener));
    }

    public void setPhoneId(AmbaResultListener listener, String index, String ssid, String password, String phoneId) {
        set("set_pid", json("index", index, "ssid", ssid, "password", password, "phone_id", phoneId), listener);
    }

    public void setHotspotIndex(int index, AmbaResultListener listener) {
        set("hotspot_index", String.valueOf(index), listener);
    }

    /**
     * Reads the camera's list file of that name (e.g. "phone_id_info"); null when it fails.
     */
    public void getHotspotList(final AmbaFile.HotspotResuleListener listener, String listName) {
        // For example "phone_id_info" reads "/tmp/FL0/phone_id_info.txt".
        downloadFile(this, LIST_DIR + listName + ".txt", new InteranlDownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onBytesProgress(int downloaded, int total) {
            }

            @Override
            public void onEnd(byte[] bytes) {
                // Gets null when the download failed.
                listener.onHotspotResult(bytes);
            }
        });
    }

    public ArrayList<HotspotList> getHotspotArrayList(byte[] bytes) {
        ArrayList<HotspotList> list = new ArrayList<>();
        // Null input yields an empty list.
        String text = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            // The limit -1 keeps empty trailing fields, so "3\tcafe\t" still gives three parts
            // with an empty password.
            String[] parts = line.split("\t", -1);
            // Lines with fewer than three fields, such as an empty last line, are skipped; a
            // fourth field is read past.
            if (parts.length >= 3) {
                HotspotList hotspot = new HotspotList();
                hotspot.index = parts[0];
                hotspot.ssid = parts[1];
                hotspot.password = parts[2];
                list.add(hotspot);
            }
        }
        return list;
    }

    public ArrayList<HotspotList> getPhoneIdArrayList(byte[] bytes) {
        // Parses exactly as getHotspotArrayList, so the phone id column is not kept.
        return getHotspotArrayList(bytes);
    }

    /**
     * The hotspot that carries the phone id, as SSID, PASSWORD, INDEX and PHONE_ID.
     */
    public void getBlackboxApInfo(final AmbaResultJsonListener listener) {
        getStatus("get_pid", new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // Read after getStatus has updated the cache from this answer.
                AmbaRemoteStatus.PhoneId phoneId = statusInfo.phoneId;
                // A refusal, or no cached phone id, gives an empty object, so success with no data
                // is possible.
                JSONObject result = message.getRval() != 0 || phoneId == null ? new JSONObject()
                        : json("SSID", phoneId.ssid, "PASSWORD", phoneId.password, "INDEX", phoneId.index, "PHONE_ID", phoneId.phone_id);
                listener.onResult(message.getRval() == 0, result);
            }
        });
    }

    private static JSONObject json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Reads the arguments in pairs, key then value.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    // ---- recording files

    /**
     * Lists the camera's files of one type; on failure the list is empty and result is -1.
     */
    public void getFileList(AmbaFile.Type type, final AmbaFile.FileResultBlock block) {
        // The list travels over the data socket and is kept in memory.
        receive(new AmbaMessage(AmbaFile.getFileListStatusKey(type, false)), null, new Transfer() {
            @Override
            public void onProgress(int done, int total) {
            }

            @Override
            public void onDone(Enums.AmbaDownloadError error, byte[] bytes) {
                boolean success = error == Enums.AmbaDownloadError.Nothing;
                // On failure the block still gets a list, parsed from no bytes, together with -1.
                block.onFileResult(success ? 0 : -1, AmbaFile.parseList(success && bytes != null ? bytes : new byte[0]));
            }
        });
    }

    /**
     * Counts the files of one type; returns whether a request was made.
     */
    public boolean getFileCount(AmbaFile.Type type, final AmbaFile.FileCountBlock block) {
        // Without a command socket nothing is queued and the block never runs.
        if (jsonWriter == null) {
            return false;
        }
        getFileList(type, new AmbaFile.FileResultBlock() {
            @Override
            public void onFileResult(int result, ArrayList<AmbaFile> files) {
                // The count is reported even when the listing failed.
                block.onFileCount(files.size());
            }
        });
        return true;
    }

    public void getFileInfo(AmbaFile file, final AmbaFile.FileInfoBlock block) {
        send(new AmbaMessage(MEDIA_INFO).put("param", file.getRemoteFilename()), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // The answer is passed to the parser whatever its return value.
                block.onFileInfo(AmbaFile.FileInfo.parse(message));
            }
        });
    }

    /**
     * Downloads the files one after another into the video folder; onFileProgress(file, i, n)
     * follows each one.
     */
    public void downloadFiles(ArrayList<AmbaFile> files, AmbaDownloadListener listener) {
        // A copy, so changes to the caller's list do not affect the sequence.
        downloadNext(new ArrayList<>(files), 0, listener);
    }

    private void downloadNext(final ArrayList<AmbaFile> files, final int index, final AmbaDownloadListener listener) {
        // The sequence ends silently; the last onFileProgress is the only sign of completion.
        if (index >= files.size()) {
            return;
        }
        final AmbaFile file = files.get(index);
        // file.file names the local file, so the bytes are written to disk, not kept in memory.
        receive(new AmbaMessage(GET_FILE).put("param", file.getRemoteFilename()), file.file, new Transfer() {
            @Override
            public void onProgress(int done, int total) {
                listener.onBytesProgress(done, total);
            }

            @Override
            public void onDone(Enums.AmbaDownloadError error, byte[] bytes) {
                // An error stops the sequence; later files are not requested.
                if (error != Enums.AmbaDownloadError.Nothing) {
                    listener.onDownloadError(error);
                    return;
                }
                file.downloaded = true;
                // For three files the listener hears 1 of 3, 2 of 3 and 3 of 3.
                listener.onFileProgress(file, index + 1, files.size());
                downloadNext(files, index + 1, listener);
            }
        });
    }

    /**
     * Stops the download under way and deletes its partial file.
     */
    public void cancelDownload(AmbaMessage.AmbaResponseBlock block) {
        // Cleared first, so late progress or completion from the reader reaches no transfer.
        download = null;
        if (binaryReader != null) {
            binaryReader.cancelDownloadingFile();
        }
        // The cancel request is queued like any command and waits behind a request still out.
        send(new AmbaMessage(CANCEL_TRANSFER), block);
    }

    /**
     * Deletes the files one after another; onFileProgress(file, i, n) follows each one, with a
     * null file when the camera refuses.
     */
    public void deleteFiles(ArrayList<AmbaFile> files, AmbaFileListener listener) {
        // Reset so an earlier cancel does not stop this sequence.
        deleteCancelled = false;
        deleteNext(new ArrayList<>(files), 0, listener);
    }

    private void deleteNext(final ArrayList<AmbaFile> files, final int index, final AmbaFileListener listener) {
        // A cancel stops before the next request; the one in flight still finishes.
        if (index >= files.size() || deleteCancelled) {
            return;
        }
        final AmbaFile file = files.get(index);
        send(new AmbaMessage(file.getDeleteKey()), new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // A refusal is reported with a null file and ends the sequence.
                if (message.getRval() != 0) {
                    listener.onFileProgress(null, index + 1, files.size());
                    return;
                }
                listener.onFileProgress(file, index + 1, files.size());
                deleteNext(files, index + 1, listener);
            }
        });
    }

    public void cancelDeletingFiles() {
        // Read by deleteNext before each request.
        deleteCancelled = true;
    }

    public void copyDualSavesToMemoryCard(AmbaResultListener listener) {
        set("dualsave_copy", "on", listener);
    }

    public void deleteDualSaves(AmbaResultListener listener) {
        set("dualsave_delete", "on", listener);
    }

    // ---- firmware

    /**
     * Uploads the files (keys 0..n-1) into remoteDir one after another; onFileProgress(name, i,
     * n) follows each one.
     */
    public void uploadFirmwareFiles(String remoteDir, HashMap<Integer, String> files, AmbaUploadListener listener) {
        // Starts at key 0; files are looked up by consecutive Integer keys.
        uploadNext(remoteDir, files, 0, listener);
    }

    private void uploadNext(final String remoteDir, final HashMap<Integer, String> files, final int index,
                            final AmbaUploadListener listener) {
        // Ends after the last key; the final onFileProgress is the only completion sign.
        if (index >= files.size()) {
            return;
        }
        // The remote name is the last segment of the local path appended to remoteDir, so "/fw/"
        // and "/sd/a.bin" give "/fw/a.bin".
        final String name = new File(files.get(index)).getName();
        put(remoteDir + name, files.get(index), null, new Transfer() {
            @Override
            public void onProgress(int done, int total) {
                listener.onBytesProgress(done, total);
            }

            @Override
            public void onDone(Enums.AmbaDownloadError error, byte[] bytes) {
                // Any failure ends the sequence; later files are not sent.
                listener.onUploadError(Enums.AmbaUploadError.ServerReportedFailure);
            }
        }, new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // Runs when the camera reports the file complete, then starts the next upload.
                listener.onFileProgress(name, index + 1, files.size());
                uploadNext(remoteDir, files, index + 1, listener);
            }
        });
    }

    public void cancelUploadingFiles() {
        if (binaryWriter != null) {
            // Stops the writer before the fields are cleared, so no further progress is forwarded.
            binaryWriter.cancelUploading();
        }
        upload = null;
        uploadDone = null;
        // Queued without a block; the camera's answer is not passed on.
        send(new AmbaMessage(CANCEL_TRANSFER), null);
    }

    public void startFirmwareUpgrade(String param, AmbaResultListener listener) {
        set("firmware_upgrade", param, listener);
    }
}
