/*
 * Checks that the phone is on a dashcam Wi-Fi network or running its own hotspot, chooses the
 * server address, and then opens the command socket on its own thread. connect does the checks.
 * Unless an address was set manually, the Wi-Fi gateway becomes the server. On Lollipop and later,
 * connect first requests a Wi-Fi network, binds the process to it, and takes its socket factory
 * before starting the thread. run then connects to the command port and posts the outcome. Each
 * outcome, success or failure, reaches the listener through notifyConnectorResult on the
 * connection's handler.
 */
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



public class SocketConnector extends Thread {
	private static final String tag = SocketConnector.class.getSimpleName();
	private ConnectorListener listener;
	private String wifiPrefix = "";
	private String wifiPrefixAlpine = "";
	private String wifiPrefixEm1 = "";
	private String serverIpAddress;
	private String deviceIpAddr;
	private boolean connected;
	/**
	 * Once true, the gateway lookup in connect no longer replaces serverIpAddress, so the address
	 * passed to connect or set later stays in use.
	 */
	private boolean serverIpSetManually = false;
	/**
	 * Stays null unless the network callback supplies a factory whose sockets are bound to the
	 * Wi-Fi network.
	 */
	private SocketFactory socketFactory;
	
	public class SocketInfo {
		public Socket sock;
		public InputStream is;
		public OutputStream os;
	}
	public SocketInfo cmndSockInfo;
	public SocketInfo dataSockInfo;
	
	public interface ConnectorListener {
		void onConnectorResult(SocketConnector connector, Enums.AmbaDisconnectionReason reason);
	}

	/**
	 * Connects with a 3000 ms timeout. A failure or timeout returns null instead of throwing.
	 */
	private SocketInfo createSocketInfo(int port) {
		try {
			Socket socket;
			if (socketFactory != null) {

				socket = socketFactory.createSocket();

			} else {
				socket = new Socket();

			}

			socket.connect(new InetSocketAddress(serverIpAddress, port), 3000);
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			SocketInfo info = new SocketInfo();
			info.sock = socket;
			info.is = is;
			info.os = os;
			return info;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts to the connection's handler so the listener runs on that thread and not on this
	 * connector thread.
	 */
	private void notifyConnectorResult(final Enums.AmbaDisconnectionReason reason) {
		AmbaConnection.getInstance().getHandler().post(new Runnable() {
			public void run() {
				listener.onConnectorResult(SocketConnector.this, reason);				
			}
		});
	}	

	private void closeSockets() {
		if (cmndSockInfo != null) {
			try {
				cmndSockInfo.sock.close();
			} catch (IOException e) {
				Logger.e(tag, "Error closing command socket: " + e);
			}
			cmndSockInfo = null;
		}
		if (dataSockInfo != null) {
			try {
				dataSockInfo.sock.close();
			} catch (IOException e) {
				Logger.e(tag, "Error closing data socket: " + e);
			}
			dataSockInfo = null;
		}

		// Unbinds the process from any network chosen in onAvailable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ConnectivityManager.setProcessDefaultNetwork(null);
		}
	}

	public static String formatIpv4(int ipAddress) {
		return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
	}

	/**
	 * Returns true when the thread is started or its start is deferred to the network callback.
	 * Returns false after posting a failure reason. start can run only once per Thread, so each
	 * connector supports one connect.
	 */
	public boolean connect(Context context, ConnectorListener listener, final String serverIpAddr) {
		this.listener = listener;
		this.serverIpAddress = serverIpAddr;
		this.wifiPrefix = context.getResources().getString(R.string.wifi_prefix);
		this.wifiPrefixAlpine = context.getResources().getString(R.string.wifi_prefix_alpine);
		this.wifiPrefixEm1 = context.getResources().getString(R.string.wifi_prefix_em1);
		
		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo currentWifi = null;
		boolean apOn = Util.isApOn(DashcamApplication.getContext());
		if (wm != null) {
			boolean wifiIsOn = wm.isWifiEnabled();
			currentWifi = wm.getConnectionInfo();
			Logger.d(tag, "wm.isWifiEnabled = " + wifiIsOn);
			if(!wifiIsOn) {
				Logger.d(tag, "wm.getConnectionInfo = " + currentWifi);
			}
		}
		
		// When this device's own access point is on and an address was given, the Wi-Fi checks are
		// skipped.
		if(apOn && serverIpAddress != null) {
			Logger.v(tag, "<K>Gateway Address = "+serverIpAddress);
			start();
			return true;
		}
		
		
		Enums.AmbaDisconnectionReason errorCode = null;

		if (currentWifi == null) {
			Logger.w(tag, "Wi-Fi is not connected to any active network");
			errorCode = Enums.AmbaDisconnectionReason.NoWiFi;
		} else {
			String ssid = currentWifi.getSSID();
			if (ssid == null) {
				errorCode = Enums.AmbaDisconnectionReason.InvalidSsid;
			} else {
				// Android reports a UTF-8 SSID wrapped in double quotes, so the quotes are
				// stripped before matching.
				if (ssid.startsWith("\"")&&ssid.endsWith("\"")) {
					ssid = ssid.substring(1, ssid.length()-1);
				}
				// The SSID must begin with one of the three prefixes and have at least one more
				// character after it. The prefix text is read as a regex, so a prefix "CAM"
				// matches "CAM123" but not "CAM".
				Pattern pattern = Pattern.compile("^?"+wifiPrefix+".+$");
				Pattern patternAlpine = Pattern.compile("^?"+wifiPrefixAlpine+".+$");
				Pattern patternEm1 = Pattern.compile("^?"+wifiPrefixEm1+".+$");
				Matcher matcher = pattern.matcher(ssid);
				Matcher matcherAlpine = patternAlpine.matcher(ssid);
				Matcher matcherEm1 = patternEm1.matcher(ssid);
				if (matcher.matches()||matcherAlpine.matches()||matcherEm1.matches()) {
					int ipAddress = currentWifi.getIpAddress();
					Logger.v(tag, "Wi-Fi SSID: "+ssid+" IP Addr: "+formatIpv4(ipAddress));
					// An address of 0 means no IP address was assigned yet.
					if (ipAddress == 0) {
						Logger.w(tag, "No Wi-Fi Address. Maybe did not get the DHCP Address");
						errorCode = Enums.AmbaDisconnectionReason.NoLocalIpAddress;
					} else {
						deviceIpAddr = formatIpv4(ipAddress);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							final NetworkRequest networkRequest = new NetworkRequest.Builder()
									.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
									.build();
							final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							Logger.v(tag, "Requesting Network...");
							// The connection attempt starts inside the callback, so connect has
							// already returned true before any socket is opened.
							connectivityManager.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
								@TargetApi(Build.VERSION_CODES.LOLLIPOP)
								@Override
								public void onAvailable(final Network network) {
									// Route this process's traffic over the Wi-Fi network
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										connectivityManager.bindProcessToNetwork(network);
									} else {
										ConnectivityManager.setProcessDefaultNetwork(network);
									}
									Logger.d(tag, "Default network set to Wi-Fi");
									DhcpInfo dhcp = wm.getDhcpInfo();
									String gatewayAddress = formatIpv4(dhcp.gateway);
									if (!serverIpSetManually) serverIpAddress = gatewayAddress;
									Logger.v(tag, "<L>Gateway Address = " + serverIpAddress+" Hex = "+Integer.toHexString(dhcp.gateway));
									// Unregistering stops any further callbacks for this request.
									connectivityManager.unregisterNetworkCallback(this);

									socketFactory = network.getSocketFactory() ;
									// Thread.start throws if the thread was already started, so
									// that error is logged rather than thrown from the callback.
									try {
										start();
									} catch (Exception e) {
										Logger.e(tag, Log.getStackTraceString(e));
									}
								}
							});
						} else {
							DhcpInfo dhcp = wm.getDhcpInfo();
							String gatewayAddress = formatIpv4(dhcp.gateway);
							if (!serverIpSetManually) serverIpAddress = gatewayAddress;

							Logger.v(tag, "<K>Gateway Address = " + serverIpAddress+" Hex = "+Integer.toHexString(ipAddress));

							start();
						}
						return true;
					}
				} else {			
					Logger.w(tag, "Wi-Fi SSID is not something I expected: /"+pattern+"/. Current SSID: "+ssid);
					errorCode = Enums.AmbaDisconnectionReason.InvalidSsid;
				}
			}
		}

		notifyConnectorResult(errorCode);
		return false;
	}

	public void disconnect() {
		closeSockets();
	}

	public String getDeviceIpAddr() {
		return deviceIpAddr;
	}

	public String getServerIpAddress() {
		return serverIpAddress;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Only the command socket is opened here. The result is ConnectionFailure if it could not
	 * connect and Nothing if it did.
	 */
	@Override
	public void run() {
		Enums.AmbaDisconnectionReason errorCode = null;

		cmndSockInfo = createSocketInfo(AmbaConnection.commandPort);

		if (cmndSockInfo == null) {
			closeSockets();
			errorCode = Enums.AmbaDisconnectionReason.ConnectionFailure;
		} else {
			connected = true;
			errorCode = Enums.AmbaDisconnectionReason.Nothing;
		}
		notifyConnectorResult(errorCode);
	}

	public void setServerIpAddress(String ipAddr) {
		serverIpSetManually = true;
		this.serverIpAddress = ipAddr;
	}

}
