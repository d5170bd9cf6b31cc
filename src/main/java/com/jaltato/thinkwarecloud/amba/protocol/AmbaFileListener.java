package com.jaltato.thinkwarecloud.amba.protocol;

import com.jaltato.thinkwarecloud.amba.core.AmbaFile;

/**
 * Receives per-file progress; the byte counts are int, so sizes above Integer.MAX_VALUE cannot be
 * reported.
 */
public interface AmbaFileListener {

    /**
     * This method is called when file progress changes
     *
     * @param ambaFile The amba file that will be/being downloaded
     * @param downloadedBytes Number of downloaded bytes.
     * @param fileSize size of the file.
     */
    void onFileProgress(AmbaFile ambaFile, int downloadedBytes, int fileSize);
}
