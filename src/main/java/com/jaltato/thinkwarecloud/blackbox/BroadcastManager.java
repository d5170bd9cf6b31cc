/*
 * Runs a local-network search for devices. request() resets state, arms an optional timeout and,
 * 100 ms later, starts a TCPReceiver that listens for replies and a UDPBroadcast that announces
 * this phone's address. Each TCP reply reaches onResponseData, is parsed into a
 * BroadcastDeviceEntry, is kept if its uuid is new, and is reported through the listener. The
 * search ends when cancel() runs, called either by the caller or by the timeout message; it stops
 * both threads and drops any pending timeout, and the shared cancelled flag makes late replies be
 * ignored.
 */
package com.jaltato.thinkwarecloud.blackbox;

import android.os.Handler;
import android.os.Message;

import com.jaltato.thinkwarecloud.listener.IBroadcastDeviceListener;
import com.jaltato.thinkwarecloud.listener.ITcpReceiverListener;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastManager extends Thread implements ITcpReceiverListener {

    private final String tag = BroadcastManager.class.getSimpleName();
    private static BroadcastManager instance;

    public IBroadcastDeviceListener listener;

    /**
     * Found devices in arrival order; cleared at the start of each request and searched linearly
     * by uuid to detect duplicates.
     */
    public ArrayList<BroadcastDeviceEntry> deviceListArrayList = new ArrayList<BroadcastDeviceEntry>();

    private TCPReceiver tcpReceiver;
    private UDPBroadcast udpBroadcast;

    private boolean cancelled = false;
    private long duration;


    /* 단말 못찾는 경우를 대비
    * 받은 파라미터 시간만큼 기다렸다가 취소 메시지를 날린다.
    * */
    private final int status = 0;
    final int OPERATION_COMPLETE_SEARCH_DEVICE = 0;

    // 기다리는 시간이 지나면 실행됨
    Handler handler = new Handler(new Handler.Callback() {
        // The Handler is built without a Looper argument, so it is bound to the Looper of the
        // thread that constructs this manager, and this callback runs there.
        @Override
        public boolean handleMessage(Message msg) {
            // Fires once, duration ms after request(); it reports completion and cancels only when
            // a listener is set. Returning false lets the Handler's own handleMessage run as well.
            if (msg.what == OPERATION_COMPLETE_SEARCH_DEVICE) {
                Logger.d(tag, "handleMessage receive...");

                if (listener != null) {
                    Logger.d(tag, "onSearchBlackboxComplete call");
                    listener.onSearchBlackboxComplete();
                    cancel();
                }
            }
            return false;
        }
    });

    private boolean isTcpRunning() {
        if (tcpReceiver != null && tcpReceiver.isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Appends the reply only if no stored entry has the same uuid, and returns true only when
     * something was added. A reply that is not valid JSON, or that lacks uuid, model or ip, throws
     * JSONException and yields false, so nothing is reported. Nickname and current state are never
     * filled in here.
     */
    private boolean addDeviceFromJson(String json) {

        boolean isCanAddItem = true;
        BroadcastDeviceEntry bdEntry = new BroadcastDeviceEntry();

        try {
            JSONObject jsonObject = new JSONObject(json);
            String deviceUuid = jsonObject.getString(BroadcastDeviceEntry.BLACKBOX_UUID);

            for (int j = 0; j < deviceListArrayList.size(); j++) {
                BroadcastDeviceEntry bde = deviceListArrayList.get(j);

                if (bde.getValue(BroadcastDeviceEntry.BLACKBOX_UUID).equals(deviceUuid)) {
                    isCanAddItem = false;
                    break;
                }
            }

            if (isCanAddItem) {
                Logger.d(tag, "add Entry");
                bdEntry.setValue(BroadcastDeviceEntry.BLACKBOX_UUID, jsonObject.getString(BroadcastDeviceEntry.BLACKBOX_UUID));
                bdEntry.setValue(BroadcastDeviceEntry.BLACKBOX_MODEL, jsonObject.getString(BroadcastDeviceEntry.BLACKBOX_MODEL));
                bdEntry.setValue(BroadcastDeviceEntry.BLACKBOX_IP_ADDRESS, jsonObject.getString(BroadcastDeviceEntry.BLACKBOX_IP_ADDRESS));
                deviceListArrayList.add(bdEntry);
            }

            return isCanAddItem;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean isUdpRunning() {
        if (udpBroadcast != null && udpBroadcast.isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Creates a new receiver only when none is alive, so repeated calls don't open a second server
     * socket on the same port.
     */
    private void startTcpReceiver() {
        if (isTcpRunning() == false) {
            Logger.d(tag, "tcpThread create");
            tcpReceiver = new TCPReceiver(this);
            tcpReceiver.start();
        }
    }

    /**
     * stopReceive closes the server socket, which breaks the blocking accept and lets the receiver
     * thread finish. The reference is dropped so the next start builds a fresh thread.
     */
    private void stopTcpReceiver() {
        if (isTcpRunning()) {
            tcpReceiver.stopReceive();
            tcpReceiver = null;
        }
    }

    private void startUdpBroadcast() {
        if (isUdpRunning() == false) {
            Logger.d(tag, "udpThread create");
            udpBroadcast = new UDPBroadcast();
            udpBroadcast.start();
        }
    }

    private void stopUdpBroadcast() {
        if (isUdpRunning()) {
            udpBroadcast.stopSender();
            udpBroadcast = null;
        }
    }

    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static BroadcastManager getSingleton() {
        if (instance == null) {
            instance = new BroadcastManager();
        }

        return instance;
    }

    public BroadcastManager() {
    }

    /**
     * Sets cancelled first so that replies arriving while the threads shut down are dropped. It
     * also removes the pending timeout so a timeout from an earlier request cannot end a later
     * search.
     */
    public void cancel() {
        Logger.d(tag, "cancel");
        cancelled = true;
        handler.removeMessages(OPERATION_COMPLETE_SEARCH_DEVICE);

        stopTcpReceiver();
        stopUdpBroadcast();
    }

    @Override
    public void onResponseData(String data) {
        Logger.d(tag, "accept data : " + data);
        if (cancelled) {
            return;
        }
        if (addDeviceFromJson(data)) {
            Logger.d(tag, "onAddBlackboxList call");
            listener.onAddBlackboxList();
        }
    
    }

    /**
     * Any search in progress is cancelled first, so a second request restarts the search instead
     * of overlapping it. With a duration of 5000, completion is reported after 5 s even if no
     * device replies; 0 arms no timeout, so the search runs until cancel(). Always returns true.
     */
    public boolean request(final IBroadcastDeviceListener listener, long duration) {
        // Always start search device
        this.listener = listener;
        this.duration = duration;

        Logger.d("KCCHO", "BroadcastManager request, duration : " + duration);

        // 초기화 작업
        cancel();
        // cancel() above left cancelled true; clearing it here re-enables onResponseData for the
        // new search.
        cancelled = false;
        deviceListArrayList.clear();

        // 단말을 못찾는 경우가 있으므로,
        // UDP 브로드캐스팅에 응답한 TCP 서버가 없을때도 반응을 해줘야 함.
        // 값이 0으로 들어온 경우 해당 로직 안타줌
        if(duration != 0) {
            Logger.d(tag, "handleMessage start");
            Message msg = handler.obtainMessage(OPERATION_COMPLETE_SEARCH_DEVICE);
            handler.sendMessageDelayed(msg, duration);
        }

        // Called before the sockets start 100 ms later, so the listener sees the start before any
        // onAddBlackboxList.
        listener.onSearchBlackboxStart();


        /* 100ms 후에 시작하도록 함.*/
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The receiver is started before the broadcast that advertises its port.
                startTcpReceiver();
                startUdpBroadcast();
            }
        }, 100);

        return true;
    }
}
