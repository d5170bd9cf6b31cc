/*
 * Copies a file into the shared Movies folder under a given name and asks the media scanner to
 * index the copy. Each step that fails logs a message and returns false. A copy that fails partway
 * is deleted. The source file is only read and stays where it is.
 */
package com.jaltato.thinkwarecloud.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.jaltato.thinkwarecloud.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts a downloaded recording into the phone's album: a copy in the shared Movies folder, made
 * known to the media store. The app's own copy stays.
 */
public class ExportFile {
    private static final String TAG = "ExportFile";
    private static ExportFile instance;

    public static synchronized ExportFile getInstance() {
        if (instance == null) {
            instance = new ExportFile();
        }
        return instance;
    }

    /** @return whether the copy was made */
    public boolean moveToFile(Context context, String fileName, String localPath) {
        File source = new File(localPath);
        // Rejects a path that is missing or is a directory before any folder is created.
        if (!source.isFile()) {
            Logger.w(TAG, "nothing to export at " + localPath);
            return false;
        }
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // mkdirs runs only when the folder is not there yet.
        if (!album.isDirectory() && !album.mkdirs()) {
            Logger.w(TAG, "cannot make " + album);
            return false;
        }
        // A file already there with this name is overwritten, because FileOutputStream truncates
        // it.
        File target = new File(album, fileName);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.e(TAG, "export failed: " + e.getMessage());
            // Removes the partial copy so no broken file is left in the album.
            target.delete();
            return false;
        }
        // The scan is started and not waited on, so true means the copy succeeded, whether or not
        // the media store has indexed it yet.
        MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
        return true;
    }
}
