/*
 * Runs a single-threaded TCP server on PORT that takes device replies one connection at a time.
 * Each accepted client gets about 50 ms to deliver data and must report between 1 and 100 readable
 * bytes. Up to 1024 chars are then read, the text is passed to the listener, and the client gets a
 * fixed JSON success reply before its socket is closed. stopReceive, called from another thread,
 * clears running and closes the server socket, so the blocking accept fails and the loop ends.
 */
package com.jaltato.thinkwarecloud.blackbox;

import com.jaltato.thinkwarecloud.listener.ITcpReceiverListener;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class TCPReceiver extends Thread {

	/**
	 * UDPBroadcast also sends this value in its announcement, so both sides use the same number.
	 */
	public static int PORT = 7887;
	private final String tag = TCPReceiver.class.getSimpleName();

	private ITcpReceiverListener listener;

	private ServerSocket serverSocket = null;
	private boolean connected = false;
	private int duration = 0;
	private boolean running = true;
	private Socket clientSocket = null;
	private BufferedReader reader = null;
	private BufferedWriter writer = null;

	public TCPReceiver(ITcpReceiverListener listener) {
		this.listener = listener;
	}

	/**
	 * True when the readable byte count falls outside 1..100. For example, 0 or 101 gives true,
	 * while 1 or 100 gives false.
	 */
	private boolean isInvalidAvailable(int available) {
		if (available <= 0 || 100 < available) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void run() {

		String incomingMsg = "";
		String answer = "";
		HashMap<String, String> hashMap;

		try {
			running = true;
			Logger.d(tag, "S: Connecting... PORT : " + PORT);
			serverSocket = new ServerSocket(PORT);
			serverSocket.setReuseAddress(true);

			while (running) {
				try {
					synchronized(this){
						// Blocks until a device connects, or until stopReceive closes the server
						// socket, which throws here and is handled by the catch below.
						clientSocket = serverSocket.accept();
						Logger.d(tag, "S: Receiving...");

						// 받은 데이터가 전부 들어올때까지 기다림.
						try {
							Thread.sleep(50);
						} catch (Exception e) {
							Logger.e(tag, "sleep - " + e);
							e.printStackTrace();
						}

						int available = 0;
						available = clientSocket.getInputStream().available();
						Logger.d(tag, "S: available : " + available);

						// 비 정상적이라면 50ms 기다려서 한번더 본다.
						if (isInvalidAvailable(available)) {
							Logger.d(tag, "S: re available0 : " + available);
							try {
								Thread.sleep(50);
							} catch (Exception e) {
								Logger.e(tag, "sleep - " + e);
								e.printStackTrace();
							}

							available = clientSocket.getInputStream().available();
							Logger.d(tag, "S: re available1 : " + available);

							// 그래도 비 정상이라면 에러.
							if(isInvalidAvailable(available)){
								Logger.d(tag, "S: Fail...");
								break;
							}
						}

						reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
						writer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));

						// data input buffer
						char[] buffer = new char[1024];
						char data;
						int readChar;
						int count = 0;

						while(true) {
							// Reads only as long as reader.ready() reports data, without blocking,
							// and stops at 1024 chars or at end of stream. Anything sent after
							// this point is not seen.
							while(count < buffer.length && reader.ready()) {
								readChar = reader.read();

								if (readChar >= 0) {
									data = (char)readChar;
									buffer[count++] = data;
									Logger.d(tag, "S: [" + count + "]data : " + data);
								} else {
									Logger.d(tag, "S: return data < 0");
									break;
								}
							}

							// The enclosing while(true) always exits through the break below after
							// one pass, so each connection yields one message, which is handed to
							// the listener whole.
							incomingMsg = incomingMsg + new String(buffer, 0, count);
							Logger.d(tag, "S: incomingMsg : " + incomingMsg);

							if(listener != null)
								listener.onResponseData(incomingMsg);

							// Every client gets the same success reply, whether or not the
							// listener kept its entry.
							hashMap = new HashMap<String, String>();
							hashMap.put("corp","thinkware");
							hashMap.put("rval", "success");
							answer = JsonUtil.mapToJsonString(hashMap);

							writer.write(answer);
							writer.flush();
							writer.close();

							Logger.d(tag, "S: tcp response : " + answer);
							break;
						}
					}
				} catch (Exception e) {
					Logger.e(tag, "S: Exception : " + e);
					e.printStackTrace();
				} finally {

					// Runs for every client, including failed ones, so each connection is closed
					// and the message buffers are reset before the next accept.
					Logger.d(tag, "S: client close");
					if (reader != null)
						reader.close();

					if (writer != null)
						writer.close();

					if(clientSocket != null && !clientSocket.isClosed())
						clientSocket.close();

					incomingMsg = "";
					answer = "";
				}
			}
			// A failed client ends the loop too; the port is freed for the next search.
			stopReceive();

		} catch (Exception e) {
			Logger.e(tag, "S2: Exception : " + e);
			e.printStackTrace();
			stopReceive();
		}
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Clears running before closing the socket, so the loop woken by the failing accept sees it
	 * false and ends. A repeated call, such as the one run makes on exit, finds serverSocket null
	 * and only clears running.
	 */
	public void stopReceive(){
		Logger.d(tag, "stopReceive()");
		try {
			running = false;

			if (serverSocket != null && !serverSocket.isClosed()) {
				serverSocket.close();
				serverSocket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
