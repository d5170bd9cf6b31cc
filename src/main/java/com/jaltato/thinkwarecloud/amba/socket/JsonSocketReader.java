/*
 * Turns raw bytes from a socket into JSON messages. Reads are buffered until the braces balance,
 * and back-to-back objects are then split at each "}{". Every object except a tick answer is
 * posted to the listener on the connection's handler. A JSON parse failure is reported through
 * onErrorOccurred.
 */
package com.jaltato.thinkwarecloud.amba.socket;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSocketReader extends SocketReader {
	private static final String tag = "JsonSocketReader";
	// Bytes of a reply that has not ended yet: one longer than a read, or split by the network.
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	public interface JsonSocketReaderListener extends SocketReaderListener {
		void onAmbaMessage(AmbaJsonMessage message);
	}
	
	public JsonSocketReader(InputStream is, JsonSocketReaderListener listener) {
		super(is, listener);
	}

	private void parseJsonMessage(final String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			final AmbaJsonMessage message = new AmbaJsonMessage(obj);
			
			// Tick answers are dropped and never reach the listener.
			if(message.getId() == AmbaMessage.TICK) {
				return;
			}
			
			getHandler().post(new Runnable() {
				public void run() {
					((JsonSocketReaderListener)listener).onAmbaMessage(message);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			onErrorOccurred(e);
		}
	}
	
	/**
	 * True once every brace opened outside a string is closed.
	 */
	private static boolean isWhole(String str) {
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (quoted) {
				// Skips the escaped character, so a \" inside a string does not end it.
				if (c == '\\') i++;
				else if (c == '"') quoted = false;
			} else if (c == '"') quoted = true;
			else if (c == '{') depth++;
			else if (c == '}') depth--;
		}
		// A depth below zero, caused by extra closing braces, also counts as whole, so the buffer
		// is flushed rather than kept forever.
		return depth <= 0 && !quoted;
	}

	private void parseMessageStream(String str) {
		// indexOf gives -1 when there is no "}{", so idx is 0. Otherwise idx points just past the
		// '}'. For "{a}{b}", indexOf gives 2 and idx is 3, so "{a}" is parsed and "{b}" recurses.
		int idx = str.indexOf("}{")+1;
		if (idx>0) {
			parseJsonMessage(str.substring(0, idx));
			parseMessageStream(str.substring(idx));
		}
		else {
			parseJsonMessage(str);
		}
	}
	
	@Override 
	protected void onBytesRead(byte[] buffer, int count) {
		try {
			pending.write(buffer, 0, count);
			// Decoding the whole buffer again on each read means a multibyte UTF-8 character split
			// across two reads is decoded only once it is complete.
			String str = pending.toString("UTF-8");
			if (!isWhole(str)) {
				return;
			}
			pending.reset();
			parseMessageStream(str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
	}
}
