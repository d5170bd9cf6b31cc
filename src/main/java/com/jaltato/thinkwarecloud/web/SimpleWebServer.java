package com.jaltato.thinkwarecloud.web;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide holder of the files lent to an external player while a recording is played. The
 * record list clears it when playback ends or is cancelled.
 */
public class SimpleWebServer {

    private static SimpleWebServer sharedServer;

    private final List<File> servedFiles = new ArrayList<>();

    public static synchronized SimpleWebServer sharedServer() {
        if (sharedServer == null) {
            sharedServer = new SimpleWebServer();
        }
        return sharedServer;
    }

    /** Stops lending every file. */
    public synchronized void clear() {
        servedFiles.clear();
    }
}
