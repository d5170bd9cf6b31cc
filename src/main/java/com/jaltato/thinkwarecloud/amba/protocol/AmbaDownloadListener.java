/*
 * Adds byte progress and a download error reason to the per-file progress callback.
 */
package com.jaltato.thinkwarecloud.amba.protocol;

public interface AmbaDownloadListener extends AmbaFileListener {

    void onBytesProgress(int downloaded, int total);

    void onDownloadError(Enums.AmbaDownloadError ambaDownloadError);
}
