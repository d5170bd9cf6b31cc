package com.jaltato.thinkwarecloud.amba.socket;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSocketReader extends SocketReader {
	private static final String tag = "JsonSocketReader";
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
			
			// Messages with id 2051 are dropped and never reach the listener.
			if(message.getId() == 2051) {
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
	 * Splits back-to-back objects at each "}{", e.g. "{a}{b}" is parsed as "{a}" then "{b}".
	 */
	private void parseMessageStream(String str) {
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
			String str = new String(buffer, 0, count, "UTF-8");
			parseMessageStream(str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
	}
}
