package com.jaltato.thinkwarecloud.amba.protocol;

/**
 * Upload callbacks for per-file progress, overall byte progress and an error reason.
 */
public interface AmbaUploadListener {

    void onFileProgress(String filename, int doneBytes, int totalBytes);

    void onBytesProgress(int uploadedBytes, int totalBytes);

    void onUploadError(Enums.AmbaUploadError error);

}
