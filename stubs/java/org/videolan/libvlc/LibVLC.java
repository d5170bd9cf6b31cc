// Stand-in for libVLC's LibVLC (org.videolan:libvlc-all). The AAR's native decoder cannot load on
// the JVM, so this only keeps the options the players pass; MediaPlayer reports the play events.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibVLC {
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options == null ? Collections.<String>emptyList() : new ArrayList<>(options);
    }




    public void release() {
        released = true;
    }
}
