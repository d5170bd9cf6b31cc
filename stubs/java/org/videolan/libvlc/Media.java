// Stand-in for libVLC's Media: a location (URI or local path) and its options. Nothing is parsed
// or decoded; MediaPlayer uses the location to tell a missing local file from a stream.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Media {
    private final Uri uri;
    private final String path;
    private final List<String> options = new ArrayList<>();
    private boolean hwDecoderEnabled;
    private boolean released;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
        this.path = null;
    }

    public Media(LibVLC libVLC, String path) {
        this.uri = Uri.fromFile(new File(path));
        this.path = path;
    }


    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }


    public void addOption(String option) {
        options.add(option);
    }


    /** A local file that does not exist cannot be opened; streams are taken as playable. */
    boolean isOpenable() {
        if (path != null) {
            return new File(path).isFile();
        }
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri != null && uri.getPath() != null && new File(uri.getPath()).isFile();
        }
        return true;
    }

    public void release() {
        released = true;
    }

}
