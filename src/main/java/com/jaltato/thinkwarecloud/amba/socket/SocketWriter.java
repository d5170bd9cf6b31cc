/*
 * Queues byte arrays from any thread and writes them in order on its own thread. appendMessage and
 * close wake the writer through the shared lock. After each idle wait of up to 5 seconds, the
 * writer asks getTickMessageBytes for a keep-alive message. Subclasses supply other data sources,
 * tick rules and write behaviour by overriding readBytes, getTickMessageBytes, reportTick and
 * writeBytes. An IO error or an interrupt ends the thread and posts onErrorOccurred.
 */
package com.jaltato.thinkwarecloud.amba.socket;

import android.os.Handler;

import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SocketWriter extends Thread {
	private static final String tag = SocketWriter.class.getSimpleName();
	private static final int waitTimeoutMillis = 5000;
	private boolean running;

    public interface SocketWriterListener  {
		void onErrorOccurred(Exception ex);
	}
	protected final SocketWriterListener listener;
	protected final OutputStream stream;
	protected ArrayList<byte[]> messages = new ArrayList<>();
	/**
	 * Guards the message queue and the state that subclasses read inside readBytes.
	 */
	protected Object lock = new Object();
	
	public SocketWriter(OutputStream stream, SocketWriterListener listener) {
		this.stream = stream;
		this.listener = listener;
	}
	
	public void appendMessage(byte[] message) {
		synchronized(lock) {
			messages.add(message);
			lock.notify();
		}
	}
	
	/**
	 * Notifying after the flag is cleared makes a waiting writer wake up and exit instead of
	 * waiting out its timeout.
	 */
	public void close() {
		running = false;
		synchronized(lock) {
			lock.notify();
		}
	}
	
	protected Handler getHandler() {
		return AmbaConnection.getInstance().getHandler();
	}
	
	protected byte[] getTickMessageBytes() {
		return null;
	}
	
	/**
	 * Called with the lock held; returns the oldest queued message, or null if the queue is empty.
	 */
	protected byte[] readBytes() {
		if (messages.size()==0) {
			return null;
		}
		return messages.remove(0);
	}
	
	protected void reportError(final Exception ex) {
		getHandler().post(new Runnable() {
			public void run() {
				listener.onErrorOccurred(ex);
			}
		});		
	}

	protected void reportTick() {
		Logger.e(tag, "reportTick should not be called. This should be overridden");
	}
	
	@Override
	public void run() {
		try {
			running = true;
			while (running) {
				byte[] bytes = null;
				synchronized(lock) {
					if (!running) {
						break;
					}
					bytes = readBytes();
					if (bytes==null) {
						Logger.v(tag, "---- >> Wait begins >>");
						// The wait ends on a notify or after 5000 ms. Afterwards only the queue is
						// checked, so subclass sources are read on the next pass.
						lock.wait(waitTimeoutMillis);
						Logger.v(tag, "---- << Wait ends   <<");
						if (messages.size()>0) {
							bytes = messages.remove(0);
						}
					}
				}
				// A tick is requested only when there is nothing else to send.
				if (bytes==null) {
					bytes = getTickMessageBytes();
					if (bytes!=null) {
						reportTick();
					}
				}
				if (bytes!=null) {
					// The write happens outside the lock, so appendMessage callers are not blocked
					// by a slow socket.
					writeBytes(bytes);
				}
			}
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
			reportError(e);
		}
		Logger.i(tag, "SocketWriter thread is exiting");
	}


	protected void writeBytes(byte[] bytes) throws IOException {
		Logger.v(tag, "<< Writing "+bytes.length+" bytes.");
		stream.write(bytes);
		
	}	
}
