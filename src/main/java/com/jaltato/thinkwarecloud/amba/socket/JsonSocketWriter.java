/*
 * Writes JSON command bytes and sends a tick message whenever the queue is idle and 4 seconds have
 * passed since the last tick or extendTimeout. Each tick sent is reported through onTick on the
 * connection's handler.
 */
package com.jaltato.thinkwarecloud.amba.socket;

import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

public class JsonSocketWriter extends SocketWriter {
	private static final String tag = "JsonSocketWriter";
	private static final long tickIntervalMillis = 4000L;
	
	public interface JsonSocketWriterListener extends SocketWriterListener {
		void onTick();
	}
	
	private long lastActivityMillis;
	
	public JsonSocketWriter(OutputStream stream, SocketWriterListener listener) {
		super(stream, listener);
	}
	
	private JsonSocketWriterListener getJsonListener() {
		return (JsonSocketWriterListener)listener;
	}
	
	/**
	 * Pushes the next tick back by a full interval. Ordinary writes do not update this time; only
	 * ticks and this call do.
	 */
	public void extendTimeout() {
		lastActivityMillis = System.currentTimeMillis();
	}
	
	@Override
	protected byte[] getTickMessageBytes() {
		long now = System.currentTimeMillis();
		// lastActivityMillis starts at 0, so the first idle check sends a tick at once.
		long elapsedMillis = now-lastActivityMillis;
		if (elapsedMillis<tickIntervalMillis) {
			Logger.v(tag, "getTickMessageBytes(), Elapsed time = "+elapsedMillis);
			return null;
		}
		lastActivityMillis = now;
		byte[] bytes = AmbaMessage.getTickMessageBytes();
		
		try {
			String str = new String(bytes, "utf-8");
			Logger.v(tag, "tick="+str+" time="+now);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytes;
	}
	
	@Override
	protected void reportTick() {
		getHandler().post(new Runnable() {
			public void run() {
				getJsonListener().onTick();
			}
		});
	}

	/**
	 * Writes straight to the stream without calling the base method.
	 */
	@Override
	protected void writeBytes(byte[] bytes) throws IOException {
		Logger.v(tag, "<< Writing "+bytes.length+" bytes.");
		stream.write(bytes);
		Logger.v(tag, ">> Written "+bytes.length+" bytes.");
	}
	

}
