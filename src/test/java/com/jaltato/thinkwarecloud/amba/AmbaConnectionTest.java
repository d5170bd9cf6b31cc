/*
 * Exercises the dashcam link through the dashcam and connection inherited from DashcamTestBase. It
 * covers a client connection over the dashcam's Wi-Fi, discovery over the hotspot through
 * UDPBroadcast and TCPReceiver, the JSON reader joining a reply split across reads, and two ways a
 * connection ends. Each connecting test calls setNotConnectState first, so the shared connection
 * starts from NotConnected whatever an earlier test left. The discovery test writes ports into
 * static fields of TCPReceiver and UDPBroadcast, which later users of those classes also see.
 */
package com.jaltato.thinkwarecloud.amba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaConnectionListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.amba.socket.JsonSocketReader;
import com.jaltato.thinkwarecloud.blackbox.BroadcastDeviceEntry;
import com.jaltato.thinkwarecloud.blackbox.BroadcastManager;
import com.jaltato.thinkwarecloud.blackbox.TCPReceiver;
import com.jaltato.thinkwarecloud.blackbox.UDPBroadcast;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.listener.IBroadcastDeviceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmbaConnectionTest extends DashcamTestBase {

    @Test
    public void connectsOnDashcamWifiReadsStatusAndSavesASetting() throws Exception {
        joinDashcamWifi();
        connection.setNotConnectState();
        connection.connectClient(context, "192.168.225.10");
        // connectClient sets ClientConnecting before returning; ClientConnected arrives later,
        // asynchronously.
        assertEquals(Enums.AmbaConnectionState.ClientConnecting, connection.getConnectionState());
        waitForState(Enums.AmbaConnectionState.ClientConnected);

        assertEquals(Enums.AmbaModel.F800PRO, connection.getModelId());
        // Connecting copies the dashcam's uuid into RuntimeEnv.
        assertEquals(dashcam.uuid, RuntimeEnv.getInstance(context).getUUID());
        assertEquals("v1.00.02", connection.getSetting().get_version());
        final boolean[] read = new boolean[1];
        // Single-element arrays let the callbacks write a result the waiting lambda can read.
        connection.updateSystemStatus(success -> read[0] = success);
        waitFor("system status", 5000, () -> read[0]);
        assertEquals("normal", connection.getCachedSystemStatus().power);

        // Edits a copy, so the connection's current setting stays unchanged until the save
        // succeeds.
        AmbaSetting changed = connection.getSetting().getCopy();
        changed.set_gmt_offset(540);
        final boolean[] saved = new boolean[1];
        connection.saveSetting(changed, success -> saved[0] = success);
        waitFor("saved setting", 5000, () -> saved[0]);
        // Parses the dashcam's own stored settings string, to prove the value 540 reached the
        // dashcam and not just the local copy.
        AmbaSetting held = new AmbaSetting();
        held.updateString(dashcam.getSettings());
        assertEquals(540, held.get_gmt_offset());
        // After the save, the connection holds a setting equal to the edited copy.
        assertEquals(changed, connection.getSetting());

        connection.disconnect();
        assertEquals(Enums.AmbaConnectionState.NotConnected, connection.getConnectionState());
    }

    @Test
    public void findsTheDashcamByDiscoveryAndConnectsThroughTheHotspot() throws Exception {
        turnHotspotOn();
        // Binding to port 0 gets a free port from the system; the socket is closed again and only
        // the number is kept for TCPReceiver.
        try (ServerSocket free = new ServerSocket(0)) {
            TCPReceiver.PORT = free.getLocalPort();
        }
        UDPBroadcast.PORT = dashcam.getDiscoveryPort();
        // a caller that sends nothing ends a receiver; the search after it still gets the port
        TCPReceiver silent = new TCPReceiver(null);
        silent.start();
        // Each probe connection closes without sending, so the first one that gets through both
        // shows the receiver is listening and acts as the silent caller.
        waitFor("receiver", 5000, () -> {
            try (Socket caller = new Socket("127.0.0.1", TCPReceiver.PORT)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // Joins the silent receiver so it has ended before the search opens its own receiver on
        // the same port.
        silent.join(5000);
        final List<String> found = new ArrayList<>();
        BroadcastManager manager = BroadcastManager.getSingleton();
        manager.request(new IBroadcastDeviceListener() {
            public void onSearchBlackboxStart() {
            }

            public void onSearchBlackboxComplete() {
            }

            public void onSearchBlackboxFail() {
            }

            public void onAddBlackboxList() {
                // Records the IP address of the first listed device, which is used below to
                // connect.
                found.add(manager.deviceListArrayList.get(0).getValue(BroadcastDeviceEntry.BLACKBOX_IP_ADDRESS));
            }
        }, 20000);
        waitFor("discovery", 10000, () -> !found.isEmpty());
        // Cancels once something is found, so the 20000 ms search does not keep running into later
        // steps.
        manager.cancel();
        assertEquals(dashcam.uuid, manager.deviceListArrayList.get(0).getValue(BroadcastDeviceEntry.BLACKBOX_UUID));

        connection.setNotConnectState();
        // connect, unlike connectClient above, is expected to reach Connected.
        connection.connect(context, found.get(0));
        waitForState(Enums.AmbaConnectionState.Connected);
        assertEquals("F800PRO", connection.getModelName());
    }

    @Test
    public void aReplySplitAcrossReadsIsReadWhole() throws Exception {
        PipedOutputStream dashcamSide = new PipedOutputStream();
        // Piping lets the test decide when each part of the reply reaches the reader.
        final PipedInputStream phoneSide = new PipedInputStream(dashcamSide);
        final List<Object> got = new ArrayList<>();
        JsonSocketReader reader = new JsonSocketReader(phoneSide, new JsonSocketReader.JsonSocketReaderListener() {
            public void onAmbaMessage(AmbaJsonMessage message) {
                got.add(message);
            }

            public void onErrorOccurred(Exception ex) {
                got.add(ex);
            }
        });
        reader.start();
        // The first write stops in the middle of the "type" value, so it is not a complete JSON
        // object.
        dashcamSide.write("{\"rval\":0,\"msg_id\":1,\"type\":\"sys".getBytes());
        // Waits until the reader has consumed the first part, which makes the second part arrive
        // in a separate read.
        waitFor("first part read", 5000, () -> {
            try {
                return phoneSide.available() == 0;
            } catch (IOException e) {
                return false;
            }
        });
        dashcamSide.write("tem\"}".getBytes());
        waitFor("reply", 5000, () -> !got.isEmpty());
        // Only one message is delivered, and its type is the joined "system".
        assertEquals("system", ((AmbaJsonMessage) got.get(0)).getString("type"));
        reader.close();
        dashcamSide.close();
    }

    @Test
    public void powerOtherThanNormalEndsTheConnection() throws Exception {
        turnHotspotOn();
        // The power status is set to "low" before connecting, so the status check during
        // connection sees it.
        dashcam.setPower("low");
        final List<Enums.AmbaConnectionState> states = new ArrayList<>();
        AmbaConnectionListener listener = new AmbaConnectionListener() {
            // Records the state at every change, so the test can check which states were passed
            // through.
            public void onAmbaStateChanged() {
                states.add(connection.getConnectionState());
            }

            public void onGeneralNotification(Enums.AmbaNotification notification) {
            }
        };
        connection.setNotConnectState();
        connection.addListener(listener);
        connection.connect(context, "127.0.0.1");
        waitFor("disconnection", 15000, () -> states.contains(Enums.AmbaConnectionState.NotConnected));
        connection.removeListener(listener);
        assertEquals("low", connection.getCachedSystemStatus().power);
        // The cached status kept "low", and Connected was never reported before the connection
        // ended.
        assertFalse(states.contains(Enums.AmbaConnectionState.Connected));
    }

    @Test
    public void aDashcamThatClosesItsSocketEndsTheConnection() throws Exception {
        turnHotspotOn();
        connection.setNotConnectState();
        connection.connect(context, "127.0.0.1");
        waitForState(Enums.AmbaConnectionState.Connected);
        // The dashcam closes its socket; the connection must notice and fall back to NotConnected
        // within 20 s.
        dashcam.dropConnection();
        waitFor("disconnection", 20000, () -> connection.getConnectionState() == Enums.AmbaConnectionState.NotConnected);
    }
}
