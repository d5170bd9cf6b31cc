package com.jaltato.thinkwarecloud.amba.protocol;

import com.jaltato.thinkwarecloud.amba.core.AmbaFile;

/**
 * Receives per-file progress: the file just handled, how many files are done and how many there
 * are in all.
 */
public interface AmbaFileListener {

    /**
     * This method is called when file progress changes
     *
     * @param ambaFile The amba file that will be/being downloaded
     * @param index Number of files done.
     * @param total Number of files in all.
     */
    void onFileProgress(AmbaFile ambaFile, int index, int total);
}
