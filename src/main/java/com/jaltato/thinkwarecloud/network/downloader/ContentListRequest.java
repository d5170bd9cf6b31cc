/*
 * Wraps a DownloadRequest to also carry a content-list listener and a public error-code string; it
 * adds no behavior beyond storing the extra listener.
 */
package com.jaltato.thinkwarecloud.network.downloader;

import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.listener.IDownloadResponseListener;

import java.net.URL;

public class ContentListRequest extends DownloadRequest {

    public IContentListListener contentListListener;
    public String errorCode;

    public ContentListRequest(URL url, IDownloadResponseListener listener, IContentListListener contentListListener) {
        super(url, listener);
        this.contentListListener = contentListListener;
    }
}
