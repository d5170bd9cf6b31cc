/*
 * Callback interface that hands one int file size to its implementer.
 */
package com.jaltato.thinkwarecloud.firmware;

public interface IFileSizeListener {
    void getFileSize(int fileSize);
}
