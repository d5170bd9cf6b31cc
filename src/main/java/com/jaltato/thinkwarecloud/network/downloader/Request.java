/*
 * Holds a URL, listener, state and result with the same state and priority codes as
 * DownloadRequest, except that it has no network-error state. isHandling and checkNetworkState
 * always return false.
 */
package com.jaltato.thinkwarecloud.network.downloader;

import com.jaltato.thinkwarecloud.network.listener.IRequestListener;

import java.net.URL;

public class Request {
    public static final int PRIORITY_HIGH = 10;
    public static final int PRIORITY_NORMAL = 5;
    public static final int PRIORITY_LOW = 1;
    public static final int STATE_NONE = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_CANCELED = 3;
    public static final int STATE_FAILURE = 100;
    public static final int STATE_FAILURE_INVALID_REQUEST = 101;
    public static final int STATE_FAILURE_CONNECTION = 102;
    public static final int STATE_FAILURE_IOEXCEPTION = 103;

    public URL url;
    public IRequestListener listener;
    public int state;
    public Object result;

    public Request(URL url, IRequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public boolean isHandling(Object object) {
        return false;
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
        // Same rule as DownloadRequest: an extension longer than four characters is cut to three,
        // e.g. "html5x" becomes "htm".
        if (ext.length() > 4) {
            ext = ext.substring(0, 3);
        }
        return ext;
    }

    public void cancel() {
        state = STATE_CANCELED;
    }

    public void pause() {
        state = STATE_PAUSED;
    }

    /**
     * True for paused, canceled and every failure code.
     */
    public boolean shouldStopDownloading() {
        return state >= STATE_PAUSED;
    }

    public boolean checkNetworkState(boolean bAlertMessage) {
        return false;
    }
}
