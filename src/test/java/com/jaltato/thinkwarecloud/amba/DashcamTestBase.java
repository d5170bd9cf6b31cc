/*
 * Gives subclasses a running StandInDashcam, an AmbaConnection aimed at its loopback ports, and
 * helpers that set up the phone's network side with Robolectric shadows. startDashcam runs before
 * each test. It sets the static address and ports on AmbaConnection and only then clears the
 * singleton, so getInstance builds a connection that reads them. Tests advance time through
 * waitFor, which pumps the main looper, answers pending network callbacks through
 * answerNetworkRequests, and sleeps so socket threads can run. stopDashcam disconnects the
 * connection before it stops the dashcam.
 */
package com.jaltato.thinkwarecloud.amba;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stub.dashcam.StandInDashcam;

/**
 * Starts the stand-in dashcam on free loopback ports and points the app's dashcam address
 * setting at it; helpers put the phone on the dashcam's Wi-Fi or turn its hotspot on.
 */
public abstract class DashcamTestBase {
    /**
     * A fresh directory for each test, removed afterwards; the dashcam's files live in its
     * "dashcam" subfolder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected StandInDashcam dashcam;
    protected AmbaConnection connection;
    protected Context context;
    /**
     * Callbacks that have already been given onAvailable, so each registered callback hears of the
     * network once rather than on every waitFor pass.
     */
    private final Set<ConnectivityManager.NetworkCallback> answeredRequests = new HashSet<>();

    @Before
    public void startDashcam() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AmbaFile.init(context);
        // Reports 100000 total, free and available blocks for the video directory, so a free-space
        // check there sees room; AmbaFile.init must run first so the directory is known.
        ShadowStatFs.registerStats(AmbaFile.getVideoDir(), 100000, 100000, 100000);
        // The zero ports are settled by start(), so getCommandPort and getDataPort are read only
        // after it.
        dashcam = new StandInDashcam(folder.newFolder("dashcam"), 0, 0, 0);
        dashcam.start();
        AmbaConnection.dashcamAddress = "127.0.0.1";
        AmbaConnection.commandPort = dashcam.getCommandPort();
        AmbaConnection.dataPort = dashcam.getDataPort();
        // a new connection each test: screens of earlier tests stay among the old one's listeners
        ReflectionHelpers.setStaticField(AmbaConnection.class, "instance", null);
        connection = AmbaConnection.getInstance();
    }

    @After
    public void stopDashcam() {
        connection.disconnect();
        dashcam.stop();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    protected void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked at the top of each pass. A condition that is already true
        // returns at once without running the looper, and a false one fails one pass after the
        // timeout at most.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Advances the paused main looper by 10 ms of virtual time so posted and delayed UI
            // work runs; the real 10 ms sleep below gives background threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Network requests registered by the work just run are answered in the same pass.
            answerNetworkRequests();
            Thread.sleep(10);
        }
    }

    protected void waitForState(Enums.AmbaConnectionState state) throws InterruptedException {
        // Polls getConnectionState() until it equals the wanted state, failing after 15000 ms.
        waitFor("state " + state, 15000, () -> connection.getConnectionState() == state);
    }

    /** The phone joins the dashcam's Wi-Fi (an SSID with the dashcam prefix and an address), its active network. */
    protected void joinDashcamWifi() throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DASHCAM_F800PRO");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.225.20"));
        shadowOf(wifiManager).setConnectionInfo(info);
        // An empty DhcpInfo, with all its fields zero.
        shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that is connected and available, set as the active network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone's hotspot is on at 127.0.0.1 (the Wi-Fi service reports the AP enabled state, 13). */
    protected void turnHotspotOn() throws Exception {
        // Sets the phone.hotspot.address system property to the loopback address the dashcam
        // listens on.
        System.setProperty("phone.hotspot.address", "127.0.0.1");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.net.wifi.IWifiManager");
        // A dynamic proxy of the hidden IWifiManager interface: getWifiApEnabledState answers 13,
        // and every other method answers defaultValue of its return type.
        Object hotspotOn = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? 13 : defaultValue(method.getReturnType()));
        // Replacing the WifiManager's private mService sends its calls that reach the service to
        // the proxy for the rest of the test.
        ReflectionHelpers.setField(wifiManager, "mService", hotspotOn);
    }

    /**
     * The proxy's zero-like answer: false, 0 or 0L for these three primitive types, and null for
     * anything else, void and object types included.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }

    /** Wi-Fi becomes available to every pending network request, once while it stays registered. */
    private void answerNetworkRequests() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops callbacks that were unregistered, so a callback registered again counts as new and
        // is answered again.
        answeredRequests.retainAll(shadowOf(manager).getNetworkCallbacks());
        // Iterates over a copy because onAvailable may register or unregister callbacks while the
        // loop runs.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            // add returns false for a callback that was already answered; each new one gets
            // onAvailable with a network of id 1.
            if (answeredRequests.add(callback)) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
    }
}
