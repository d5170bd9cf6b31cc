/*
 * Sends a UDP broadcast on PORT every 2 seconds while the phone's Wi-Fi hotspot is on. The packet
 * carries JSON with the hotspot IP and the TCPReceiver port, so devices know where to reply; the
 * payload is built once, when the object is created. stopSender and run share lock: stopSender
 * wakes the timed wait and closes the socket, and run's check of running inside the lock keeps it
 * from sending after a stop.
 */
package com.jaltato.thinkwarecloud.blackbox;

import android.util.Log;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class UDPBroadcast extends Thread {
	public static int PORT = 8778;
	private String tag = UDPBroadcast.class.getSimpleName();
	protected Object lock = new Object();
	private boolean running = true;
	private DatagramSocket socket = null;
	private String payload = buildPayload();

	private String buildPayload() {

		String ip = Util.getWifiApIpAddress();
		String body = "";

		Map<String, String> info = new HashMap<String, String>();
		try {
			info.put("corp", "thinkware");
			info.put("ip", ip);
			info.put("port", String.valueOf(TCPReceiver.PORT));
		} catch (Exception e) {
			e.printStackTrace();
		}

		body = JsonUtil.mapToJsonString(info);
		Logger.d(tag, "UdpBroadcastData() body : " + body);

		return body;
	}

	/**
	 * Keeps the hotspot address up to and including its third dot and appends 255, so a.b.c.d
	 * becomes a.b.c.255.
	 */
	private String getBroadcastAddress(){

		String ip = Util.getWifiApIpAddress();

		ip = ip.substring(0,ip.indexOf(".",
				ip.indexOf(".",
				ip.indexOf(".")+1)+1)+1);

		ip = ip + "255";
		return ip;
	}

	@Override
	public void run() {

		InetAddress serverAddr = null;
		String msg = "";
		byte[] messageSent = null;
		final int DELAY = 2000;

		try {
			// When the hotspot is off, the thread ends without opening a socket or sending
			// anything.
			if (com.jaltato.thinkwarecloud.util.Util.isApOn(DashcamApplication.getContext())) {

				serverAddr =  InetAddress.getByName(getBroadcastAddress());
				Log.d(tag, "serverAddr : " + serverAddr + " , PORT : " + PORT);

				messageSent = payload.getBytes();
				this.socket = new DatagramSocket();
				DatagramPacket packet = null;

				while (running) {
					synchronized (lock) {
						if(running == false) {
							return;
						}

						if (serverAddr != null) {
							packet = new DatagramPacket(messageSent, messageSent.length, serverAddr, PORT);
							msg = new String(messageSent);
							Logger.d(tag, "S: Sending Data : '" + msg + "'");
						}

						if (packet != null) {
							this.socket.send(packet);
							Logger.d(tag, "S: socket.send()");
						}

						// Waits up to 2000 ms between sends. The wait releases lock, so stopSender
						// can enter and call notify to end the wait early.
						lock.wait(DELAY);
					}
				}
			}
		} catch (Exception e) {
			Logger.e(tag, "S: Exception : " + e.toString());
		} finally {
			// Closes the socket on normal exit, and also after the exception raised when
			// stopSender closes the socket mid-send.
			synchronized (lock) {
				if(this.socket != null && !this.socket.isClosed()) {
					this.socket.close();
					socket = null;
				}
			}
		}
	}

	public void stopSender() {
		running = false;

		synchronized (lock) {
			lock.notify();

			if(this.socket != null && !this.socket.isClosed()) {
				this.socket.close();
				socket = null;
			}
		}
	}
}
