package com.jaltato.thinkwarecloud.network.listener;

import com.jaltato.thinkwarecloud.network.downloader.DownloadRequest;

import java.io.InputStream;

/**
 * What DownloadThread reports for a request: handleStream reads the reply and says whether it was
 * understood; the other calls tell how the request ended.
 */
public interface IDownloadResponseListener {
    void requestStarted(DownloadRequest request);

    boolean handleStream(int length, InputStream stream, DownloadRequest request);

    void requestProcessed(DownloadRequest request);

    void requestFailed(DownloadRequest request);

    void requestNetworkFailed(DownloadRequest request);

    void requestNetworkBlock(DownloadRequest request);

    void requestException(DownloadRequest request);

    void requestSessionExpired(DownloadRequest request);
}
