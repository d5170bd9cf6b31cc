/*
 * Serves as the download response listener for a ContentListRequest. handleStream parses the reply
 * into a HeaderEntry and passes each body object to addBodyItem, which subclasses override to keep
 * the items. Each request* callback posts the matching IContentListListener call to the request's
 * handler.
 */
package com.jaltato.thinkwarecloud.network.worker;

import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.downloader.DownloadRequest;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.listener.IDownloadResponseListener;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads one cloud reply, {"header":{"resultCd":..,"resultMsg":..},"body":[{..},..]} (body may be
 * one object), into header and body entries, and hands the outcome to the request's
 * IContentListListener through the request's handler. Every value is kept as a string; a JSON null
 * reads as "null". Subclasses keep the body items they read.
 */
public abstract class AbstractContentListWorker implements IDownloadResponseListener {
    private static final String TAG = "ContentListWorker";

    /**
     * Appended to on each successful read and never cleared, and getHeaderInfo hands out this list
     * itself; a worker reused for a second reply would hold both headers.
     */
    private final ArrayList<HeaderEntry> headerInfo = new ArrayList<HeaderEntry>();

    public ArrayList<HeaderEntry> getHeaderInfo() {
        return headerInfo;
    }

    /** Keeps one body item; workers whose reply has no body ignore it. */
    protected void addBodyItem(JSONObject item) {
    }

    protected static <T extends EntryBase> T fill(T entry, JSONObject item) {
        // Every field goes through optString, so numbers and nested objects become text: a
        // resultCd of 200 is stored as "200".
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            entry.setValue(key, item.optString(key));
        }
        return entry;
    }

    @Override
    public boolean handleStream(int length, InputStream stream, DownloadRequest request) {
        try {
            // The whole reply is buffered before parsing and decoded as UTF-8.
            byte[] data = Util.convertInputStreamToByteArray(stream);
            JSONObject reply = new JSONObject(new String(data, "UTF-8"));
            // A reply without a header object throws, and the method returns false. The body is
            // optional, and a body that is neither an object nor an array is ignored.
            JSONObject header = reply.getJSONObject("header");
            headerInfo.add(fill(new HeaderEntry(), header));
            Object body = reply.opt("body");
            if (body instanceof JSONObject) {
                addBodyItem((JSONObject) body);
            } else if (body instanceof JSONArray) {
                JSONArray items = (JSONArray) body;
                for (int i = 0; i < items.length(); i++) {
                    // An array element that is not an object throws midway: the header and the
                    // earlier items are already kept, yet the method returns false.
                    addBodyItem(items.getJSONObject(i));
                }
            }
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "unreadable reply for " + request.url + ": " + e);
            return false;
        }
    }

    private void deliver(final DownloadRequest request, final int outcome) {
        // The cast holds for requests built by RequestHelper.requestSgw, which always creates a
        // ContentListRequest.
        final ContentListRequest contentRequest = (ContentListRequest) request;
        final IContentListListener listener = contentRequest.contentListListener;
        // Posting moves the listener call onto the handler's thread instead of the calling thread.
        request.getHandler().post(new Runnable() {
            @Override
            public void run() {
                switch (outcome) {
                    case 0: listener.onListCompleted(AbstractContentListWorker.this, contentRequest); break;
                    case 1: listener.onListFailed(AbstractContentListWorker.this, contentRequest); break;
                    case 2: listener.onNetworkFailed(AbstractContentListWorker.this, contentRequest); break;
                    case 3: listener.onParsingException(AbstractContentListWorker.this, contentRequest); break;
                    case 4: listener.onNetworkBlock(AbstractContentListWorker.this, contentRequest); break;
                    // Outcome 5 is the only value sent here besides 0 to 4, so the default branch
                    // serves session expiry.
                    default: listener.onSessionExpired(AbstractContentListWorker.this, contentRequest); break;
                }
            }
        });
    }

    /**
     * Nothing is reported to the listener when a request starts.
     */
    @Override
    public void requestStarted(DownloadRequest request) {
    }

    @Override
    public void requestProcessed(DownloadRequest request) {
        deliver(request, 0);
    }

    @Override
    public void requestFailed(DownloadRequest request) {
        deliver(request, 1);
    }

    @Override
    public void requestNetworkFailed(DownloadRequest request) {
        deliver(request, 2);
    }

    @Override
    public void requestException(DownloadRequest request) {
        deliver(request, 3);
    }

    @Override
    public void requestNetworkBlock(DownloadRequest request) {
        deliver(request, 4);
    }

    @Override
    public void requestSessionExpired(DownloadRequest request) {
        deliver(request, 5);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + headerInfo;
    }
}
