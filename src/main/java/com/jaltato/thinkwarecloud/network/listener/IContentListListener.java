package com.jaltato.thinkwarecloud.network.listener;

import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;

/**
 * Receives the outcome of a cloud request on the handler given to RequestHelper.requestSgw. A reply
 * that was read arrives in onListCompleted, whatever its resultCd.
 */
public interface IContentListListener {
    void onListCompleted(AbstractContentListWorker worker, ContentListRequest request);

    void onListFailed(AbstractContentListWorker worker, ContentListRequest request);

    void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request);

    void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request);

    void onParsingException(AbstractContentListWorker worker, ContentListRequest request);

    void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request);
}
