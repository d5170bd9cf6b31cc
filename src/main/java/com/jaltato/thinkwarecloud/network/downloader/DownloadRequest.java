/*
 * Holds one network request: its URL, optional JSON body, response listener and state code, plus
 * slots that other code fills and reads, such as the result, header info, handler, activity and
 * property maps. DownloadThread reads url, protocol, body and listener and writes state as the
 * request moves through it. The state codes are ordered so that a single comparison in
 * shouldStopDownloading tells a live request from a stopped one. The two URL helpers derive a file
 * extension and a flat local file name from the URL text alone.
 */
package com.jaltato.thinkwarecloud.network.downloader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.network.listener.IDownloadResponseListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadRequest {

    public final static int PRIORITY_HIGH = 10;
    public final static int PRIORITY_NORMAL = 5;
    public final static int PRIORITY_LOW = 1;
    /**
     * Order matters: shouldStopDownloading treats every value from STATE_PAUSED upward as stopped,
     * so the failure codes at 100 and above, and STATE_NETWORK_ERROR, also count as stopped.
     */
    public final static int STATE_NONE = 0;
    public final static int STATE_SUCCESS = 1;
    public final static int STATE_PAUSED = 2;
    public final static int STATE_CANCELED = 3;
    public final static int STATE_NETWORK_ERROR = 4;
    public final static int STATE_FAILURE = 100;
    public final static int STATE_FAILURE_INVALID_REQUEST = 101;
    public final static int STATE_FAILURE_CONNECTION = 102;
    public final static int STATE_FAILURE_IOEXCEPTION = 103;
    private static final String TAG = "Request";
    /**
     * Checked in array order and the first prefix found anywhere in the URL wins, so a URL holding
     * several of them is cut after the earliest one listed here.
     */
    private static final String[] prefixesToStrip = { "thumbnail/", "thumb/", "banner/", "http://" };
    private Activity activity;
    public IDownloadResponseListener listener;
    /**
     * Starts at STATE_NONE because int fields default to 0.
     */
    public int state;
    public URL url;
    public int command;
    protected Object result;
    protected Object header;
    /**
     * DownloadThread sends a request only when this equals "http", so a request that is never
     * given a protocol is only reported as started.
     */
    private String protocol = "";
    private Handler handler;
    private ArrayList<String> pendingItems;
    private HashMap<String, String> requestProperty;
    private HashMap<String, String> headerProperty;
    private String body;

    public DownloadRequest(URL url, IDownloadResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public DownloadRequest(URL url, String body, IDownloadResponseListener listener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
    }

    /**
     * Overwrites any state, including STATE_SUCCESS, and does nothing else; the running transfer
     * notices through its owner thread, not through this field.
     */
    public void cancel() {
        Log.d(TAG, "I'm canceled(" + state + "): " + this);
        state = STATE_CANCELED;
    }

    /**
     * Only a null active network counts as offline; a non-null entry is treated as online without
     * checking whether it is connected.
     */
    public boolean checkNetworkState() {
        boolean bNetworkState = true;

        ConnectivityManager cm = (ConnectivityManager) DashcamApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            bNetworkState = false;
        }

        return bNetworkState;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getBody() {
        return body;
    }

    public Handler getHandler() {
        return handler;
    }

    public Object getHeaderInfo() {
        return header;
    }

    public HashMap<String, String> getHeaderProperty() {
        return headerProperty;
    }

    public String getProtocol() {
        return protocol;
    }

    public HashMap<String, String> getRequestProperty() {
        return requestProperty;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Extracts the file extension from the URL.
     *
     * @return Extension.
     */
    public String getUrlExtension() {
        String url = this.url.toString();
        int pos = url.lastIndexOf('.');
        if (pos < 0) {
            return "";
        }
        String ext = url.substring(pos + 1);
        // Anything longer than four characters is cut to three, e.g. "html5x" becomes "htm", while
        // "jpeg" stays whole.
        if (ext.length() > 4) {
            ext = ext.substring(0, 3);
        }
        return ext;
    }

    /**
     * Generates a locally usable file name for the downloaded data.
     *
     * @return File name.
     */
    public String getUrlFileName() {
        String name = url.toString();
        for (String s : prefixesToStrip) {
            int idx = name.indexOf(s);
            if (idx >= 0) {
                String cutName = name.substring(idx + s.length());
                return cutName.replace('/', '_');
            }
        }
        return name.replace('/', '_');
    }

    public void pause() {
        Log.d(TAG, "I'm paused: " + this);
        state = STATE_PAUSED;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setHeaderInfo(Object header) {
        this.header = header;
    }

    public void setHeaderProperty(HashMap<String, String> property) {
        headerProperty = property;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setRequestProperty(HashMap<String, String> property) {
        requestProperty = property;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public boolean shouldStopDownloading() {
        // True for paused, canceled, network error and every failure code; false only for
        // STATE_NONE and STATE_SUCCESS.
        return state >= STATE_PAUSED;
    }
}
