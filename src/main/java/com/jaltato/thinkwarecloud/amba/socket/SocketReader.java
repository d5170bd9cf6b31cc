/*
 * Reads an input stream on its own thread in blocks of up to 66560 bytes and passes each block to
 * onBytesRead, which subclasses override. The loop stops at end of stream, after close(), or on an
 * exception. An exception is also posted to the listener on the connection's handler.
 */
package com.jaltato.thinkwarecloud.amba.socket;

import android.os.Handler;

import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.InputStream;

public class SocketReader extends Thread {
	public interface SocketReaderListener {
		void onErrorOccurred(Exception ex);
	}
	
	private static final String tag = SocketReader.class.getSimpleName();
	private static final int bufferSize = 66560;
	
	protected final InputStream stream;
	protected SocketReaderListener listener;
	private boolean running = true;
	
	public SocketReader(InputStream is, SocketReaderListener listener) {
		stream = is;
		this.listener = listener;
	}
	
	/**
	 * The loop checks this flag only between reads, so a read blocked on the stream holds the
	 * thread until data, end of stream, or an error arrives.
	 */
	public void close() {
		running = false;
	}
	
	protected Handler getHandler() {
		return AmbaConnection.getInstance().getHandler();
	}

	protected void onBytesRead(byte[] bytes, int size) {
		
	}

	protected void onErrorOccurred(final Exception ex) {
		getHandler().post(new Runnable() {
			public void run() {
				listener.onErrorOccurred(ex);
			}
		});
	}
	
	@Override
	public void run() {
		byte[] buf = new byte[bufferSize];
		// Because run sets the flag again, a close() called before start has no effect.
		running = true;
		while (running) {
			try {
				int len = stream.read(buf, 0, bufferSize);
				if (len > 0) {
					// The same buffer is reused for every read, so onBytesRead must copy any bytes
					// it keeps.
					onBytesRead(buf, len);
				} else {
					// End of stream stops the loop without an error callback.
					close();
					Logger.v(tag, "InputStream.read() returned "+len+" Is this possible?");
				}
			} catch (Exception e) {
				running = false;
				Logger.w(tag, "Exiting on Error:" + e);
				
				onErrorOccurred(e);
			}
		}
	}
}
