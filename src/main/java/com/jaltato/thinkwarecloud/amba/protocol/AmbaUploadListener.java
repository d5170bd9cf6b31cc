package com.jaltato.thinkwarecloud.amba.protocol;

/**
 * Upload callbacks for per-file progress, byte progress of the file under way and an error reason.
 */
public interface AmbaUploadListener {

    void onFileProgress(String filename, int filesSent, int totalFiles);

    void onBytesProgress(int uploadedBytes, int totalBytes);

    void onUploadError(Enums.AmbaUploadError error);

}
