package com.jaltato.thinkwarecloud.amba.socket;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

/**
 * Opens the data socket to the camera on its own thread and reports the outcome through
 * ConnectorListener on the AmbaConnection handler. A Thread can be started only once, so each
 * connection attempt needs a new instance.
 */
public class BinarySocketConnector extends Thread {

    /**
     * The tag uses SocketConnector's name, so log lines from this class carry that tag.
     */
    private final static String logTag = SocketConnector.class.getSimpleName();
    private        boolean      connected;
    private        String       serverIpAddress;
    public SocketInfo dataSockInfo;
    private SocketFactory socketFactory;
    private ConnectorListener connectorListener;
    private String deviceIpAddr;
    private String wifiPrefix = "";
    private String wifiPrefixAlpine = "";
    private String wifiPrefixEm1 = "";
    /**
     * This starts as true and is only ever set to true. The DHCP gateway found in connect is
     * therefore logged but never replaces the address passed in.
     */
    private boolean serverIpOverridden = true;

    /**
     * This method is responsible for opening a socket
     *
     * @param port The port to open.
     * @return The SocketInfo of the opened socket, or null if opening failed.
     */
    private SocketInfo openSocket(int port) {
        try {
            Socket sock;
            // A factory taken from the Wi-Fi Network sends the socket over Wi-Fi even when another
            // network is the default.
            if (socketFactory != null) {
                sock = socketFactory.createSocket();
            } else {
                sock = new Socket();
            }
            // The connect times out after 3000 ms. Any IOException from connecting or from getting
            // the streams returns null instead of throwing.
            sock.connect(new InetSocketAddress(serverIpAddress, port), 3000);
            InputStream is = sock.getInputStream();
            OutputStream os = sock.getOutputStream();

            SocketInfo sockInfo = new SocketInfo();
            sockInfo.sock = sock;
            sockInfo.is = is;
            sockInfo.os = os;

            return sockInfo;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method will notify the connector Listener
     *
     * @param reason - AmbaDisconnectionReason object
     */
    private void notifyConnectorResult(final Enums.AmbaDisconnectionReason reason) {
        // Posting runs the listener on the AmbaConnection handler's thread, not on this connector
        // thread.
        AmbaConnection.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                connectorListener.onConnectorResult(BinarySocketConnector.this, reason);
            }
        });
    }

    /**
     * This method will close the Data Socket and sets it to null
     */
    private void closeDataSocket() {
        if (dataSockInfo != null) {
            try {
                dataSockInfo.sock.close();
            } catch (IOException e) {
                Logger.e(logTag, "Error closing data socket: " + e);
            }
            dataSockInfo = null;
        }
        // Undoes the process-wide network binding made in connect, so other traffic may use any
        // network again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * This method is responsible for formatting an int Ipv4 address (lowest byte first) into dotted form
     *
     * @param ipAddress the address as an int
     * @return String Ipv4 address
     */
    public static String formatIpv4(int ipAddress) {
        // Android gives IPv4 addresses as an int with the first octet in the low byte, e.g.
        // 0x0101A8C0 formats as 192.168.1.1. The unsigned shift keeps a top octet above 127 from
        // coming out negative.
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress & 0xff00) >> 8,
                (ipAddress & 0xff0000) >> 16,
                (ipAddress & 0xff000000) >>> 24);
    }

    /**
     * This method will Attempt to connect to the Wi-Fi Server by passing the
     * Server IP address and also add a ConnectorListener. The connector listener
     * will notify the result of the connection
     *
     * @param context         The application Context.
     * @param listener        ConnectorListener, used to notify the connection Response/result
     * @param ambaIpAddress  - The Amba IP address
     * @return boolean whether connecting was started.
     */
    public boolean connect(Context context, ConnectorListener listener, String ambaIpAddress) {
        connectorListener = listener;
        serverIpAddress = ambaIpAddress;

        wifiPrefix = context.getResources().getString(R.string.wifi_prefix);
        wifiPrefixAlpine = context.getResources().getString(R.string.wifi_prefix_alpine);
        wifiPrefixEm1 = context.getResources().getString(R.string.wifi_prefix_em1);
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // When the phone hosts the access point, the SSID and DHCP checks are skipped and the
        // given address is used directly. A null address then returns false without notifying the
        // listener.
        if (Util.isApOn(DashcamApplication.getContext())) {
            if (serverIpAddress != null) {
                Logger.v(logTag, "<K>Gateway Address = " + serverIpAddress);
                this.start();
                return true;
            } else {
                Logger.v(logTag, "blackbox ip is null");
                return false;
            }
        }
        // From here on, each early failure both notifies the listener and returns false.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            Logger.w(logTag, "Wi-Fi is not connected to any active network");
            notifyConnectorResult(Enums.AmbaDisconnectionReason.NoWiFi);
            return false;
        }

        String ssid = wifiInfo.getSSID();
        if (ssid == null) {
            notifyConnectorResult(Enums.AmbaDisconnectionReason.InvalidSsid);
            return false;
        } else if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        // The SSID must start with one of the three resource prefixes and have at least one more
        // character after it.
        Pattern pattern = Pattern.compile("^?" + wifiPrefix + ".+$");
        Pattern patternAlpine = Pattern.compile("^?" + wifiPrefixAlpine + ".+$");
        Pattern patternEm1 = Pattern.compile("^?" + wifiPrefixEm1 + ".+$");

        Matcher matcher = pattern.matcher(ssid);
        Matcher matcherAlpine = patternAlpine.matcher(ssid);
        Matcher matcherEm1 = patternEm1.matcher(ssid);
        if (!matcher.matches() && !matcherAlpine.matches() && !matcherEm1.matches()) {
            Logger.w(logTag, "Wi-Fi SSID is not something I expected: /" + pattern + "/. Current SSID: " + ssid);
            notifyConnectorResult(Enums.AmbaDisconnectionReason.InvalidSsid);
            return false;
        }
        int ipAddr = wifiInfo.getIpAddress();
        Logger.v(logTag, "Wi-Fi SSID: " + ssid + " IP Addr: " + formatIpv4(ipAddr));
        // Zero means the Wi-Fi interface has no address yet, so no socket could reach the camera.
        if (ipAddr == 0) {
            // Should have gotten a DHCP address here.
            Logger.w(logTag, "No Wi-Fi Address. Maybe did not get the DHCP Address");
            notifyConnectorResult(Enums.AmbaDisconnectionReason.NoLocalIpAddress);
            return false;
        } else {
            deviceIpAddr = BinarySocketConnector.formatIpv4(ipAddr);
            // On API 21+ the thread starts only after Wi-Fi is available and the process is bound
            // to it. connect returns true before that happens, and if Wi-Fi never becomes
            // available no result is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkRequest networkRequest =
                    new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
                Logger.v(logTag,"Requesting Network...");
                connectivityManager.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onAvailable(Network network) {
                        // bindProcessToNetwork takes over from the deprecated
                        // setProcessDefaultNetwork from API 23 on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                        Logger.d(logTag, "Default network set to Wi-Fi");
                        DhcpInfo di = wifiManager.getDhcpInfo();
                        String gatewayAddress = BinarySocketConnector.formatIpv4(di.gateway);
                        if (!serverIpOverridden) {
                            serverIpAddress = gatewayAddress;
                        }
                        Logger.v(logTag, "<L>Gateway Address = " + serverIpAddress + " Hex = " + Integer.toHexString(di.gateway));
                        // Unregistering makes this callback one-shot, so start() is not called
                        // again if the network reappears.
                        connectivityManager.unregisterNetworkCallback(this);
                        socketFactory = network.getSocketFactory();
                        // start() throws if this thread was already started. That is logged here,
                        // not rethrown.
                        try {
                            start();
                        } catch (Exception e) {
                            Logger.e(logTag, Log.getStackTraceString(e));
                        }
                    }
                });
            } else {
                DhcpInfo di = wifiManager.getDhcpInfo();
                String gatewayAddress = BinarySocketConnector.formatIpv4(di.gateway);
                if (!serverIpOverridden) {
                    serverIpAddress = gatewayAddress;
                }
                Logger.v(logTag, "<K>Gateway Address = " + serverIpAddress + " Hex = " + Integer.toHexString(ipAddr));
                this.start();
            }
        }
        return true;
    }

    /**
     * This method will disconnect the connection from the Server
     */
    public void disconnect() {
        // Closing the data socket also drops the process binding to Wi-Fi.
        closeDataSocket();
    }

    /**
     * This method is responsible for returning the IP address of the connected Device
     *
     * @return String device IP Address
     */
    public String getDeviceIpAddr() {
        return deviceIpAddr;
    }

    /**
     * This will return the Server IP address
     *
     * @return server Ip Address
     */
    public String getServerIpAddress() {
        return serverIpAddress;
    }

    /**
     * This method will return the connected state
     *
     * @return boolean whether this Thread is connected.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * This method is responsible for opening the Socket for data
     * and notifies the listener of the result of the connection.
     */
    @Override
    public void run() {
        // Opening the socket runs on this thread, so the blocking connect of up to 3 s stays off
        // the caller's thread.
        dataSockInfo = openSocket(AmbaConnection.dataPort);
        // Ensure the connection was successful
        Enums.AmbaDisconnectionReason reason;
        if (dataSockInfo == null) {
            // This still clears the process network binding even though no socket was opened.
            closeDataSocket();
            reason = Enums.AmbaDisconnectionReason.ConnectionFailure;
        } else {
            connected = true;
            reason = Enums.AmbaDisconnectionReason.Nothing;
        }
        notifyConnectorResult(reason);
    }

    /**
     * Marks the address as overridden so the DHCP gateway found in connect will not replace it.
     */
    public void setServerIpAddress(String serverIpAddress) {
        serverIpOverridden = true;
        this.serverIpAddress = serverIpAddress;
    }

    public interface ConnectorListener {

        void onConnectorResult(BinarySocketConnector connector, Enums.AmbaDisconnectionReason reason);
    }

    /**
     * Holds the socket and its streams; closing sock also closes both streams.
     */
    public class SocketInfo {

        public Socket sock;
        public InputStream is;
        public OutputStream os;
    }
}
