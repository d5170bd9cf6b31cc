// Stand-in for libVLC's MediaPlayer. No frame is decoded (the native library cannot load on the
// JVM); the player keeps its state and clock and reports the events a real one sends, on the main
// thread: Opening, Buffering 100, Playing, Vout when play() starts; EncounteredError for a local
// file that does not exist; Paused, Stopped, and TimeChanged/PositionChanged while the clock runs.
// With nothing decoded the length is unknown (0), as libVLC reports for a live stream.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL
    }

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int Vout = 0x114;

        public final int type;
        private final long longValue;
        private final float floatValue;

        Event(int type, long longValue, float floatValue) {
            this.type = type;
            this.longValue = longValue;
            this.floatValue = floatValue;
        }

        public float getBuffering() {
            return floatValue;
        }

        public long getTimeChanged() {
            return longValue;
        }

        public float getPositionChanged() {
            return floatValue;
        }

        public int getVoutCount() {
            return (int) longValue;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** libVLC's player states, as getPlayerState() returns them. */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_ERROR = 7;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private int state = STATE_IDLE;
    /** Nothing is decoded, so the length stays unknown (0), as libVLC reports for a stream. */
    private final long length = 0;
    /** Play time reached before the current run started, in ms. */
    private long baseTime;
    /** Uptime when the current run started, or -1 when not running. */
    private long runStartedAt = -1;
    private float rate = 1.0f;
    private boolean released;

    /**
     * The LibVLC argument is ignored in this stub, while libVLC's constructor makes the native
     * player for that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stopClock();
        this.media = media;
        state = STATE_IDLE;
        baseTime = 0;
        post(Event.MediaChanged, 0, 0);
    }


    public void play() {
        if (media == null || released || state == STATE_PLAYING) {
            return;
        }
        if (!media.isOpenable()) {
            state = STATE_ERROR;
            post(Event.Opening, 0, 0);
            post(Event.EncounteredError, 0, 0);
            return;
        }
        if (state == STATE_STOPPED) {
            baseTime = 0;
        }
        boolean resumed = state == STATE_PAUSED;
        state = STATE_PLAYING;
        runStartedAt = SystemClock.uptimeMillis();
        if (!resumed) {
            post(Event.Opening, 0, 0);
            post(Event.Buffering, 0, 100f);
        }
        post(Event.Playing, 0, 0);
        if (!resumed) {
            post(Event.Vout, 1, 0);
        }
        scheduleTick();
    }

    public void pause() {
        if (state != STATE_PLAYING) {
            return;
        }
        stopClock();
        state = STATE_PAUSED;
        post(Event.Paused, 0, 0);
    }

    public void stop() {
        if (state == STATE_IDLE || state == STATE_STOPPED) {
            return;
        }
        stopClock();
        state = STATE_STOPPED;
        post(Event.Stopped, 0, 0);
    }

    public void release() {
        stopClock();
        handler.removeCallbacksAndMessages(null);
        listener = null;
        released = true;
    }


    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public int getPlayerState() {
        return state;
    }

    public long getTime() {
        long time = baseTime;
        if (runStartedAt >= 0) {
            time += (long) ((SystemClock.uptimeMillis() - runStartedAt) * rate);
        }
        return time;
    }

    public void setTime(long time) {
        baseTime = Math.max(0, time);
        if (runStartedAt >= 0) {
            runStartedAt = SystemClock.uptimeMillis();
        }
        post(Event.TimeChanged, getTime(), 0);
    }

    /**
     * Always 0 in this stub, unlike libVLC, which gives the current media's length in
     * milliseconds.
     */
    public long getLength() {
        return length;
    }

    /**
     * Always 0 in this stub, so every PositionChanged event the tick sends also carries 0; libVLC
     * returns the play position as a fraction from 0 to 1.
     */
    public float getPosition() {
        return 0f;
    }

    /**
     * libVLC seeks to the given fraction of the media, but here the call leaves both the clock and
     * the state unchanged.
     */
    public void setPosition(float position) {
        // With no known length a position cannot be turned into a time.
    }

    public void setRate(float rate) {
        baseTime = getTime();
        if (runStartedAt >= 0) {
            runStartedAt = SystemClock.uptimeMillis();
        }
        this.rate = rate;
    }


    /**
     * This method and the three below are empty in this stub, so aspect ratio, scale, video scale
     * and video track settings have no effect; libVLC applies them to its video output.
     */
    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public void setVideoScale(ScaleType type) {
    }

    public void setVideoTrackEnabled(boolean enabled) {
    }

    private void stopClock() {
        baseTime = getTime();
        runStartedAt = -1;
        handler.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_PLAYING) {
                return;
            }
            long time = getTime();
            dispatch(new Event(Event.TimeChanged, time, 0));
            dispatch(new Event(Event.PositionChanged, 0, getPosition()));
            scheduleTick();
        }
    };

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 500);
    }

    private void post(int type, long longValue, float floatValue) {
        final Event event = new Event(type, longValue, floatValue);
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(event);
            }
        });
    }

    private void dispatch(Event event) {
        EventListener l = listener;
        if (l != null && !released) {
            l.onEvent(event);
        }
    }

    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private boolean attached;
        private int width;
        private int height;

        /**
         * The view is ignored in this stub; libVLC's output draws into the given SurfaceView once
         * views are attached.
         */
        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attachViews();
            if (onNewVideoLayoutListener != null && width > 0 && height > 0) {
                onNewVideoLayoutListener.onNewVideoLayout(this, width, height, width, height, 1, 1);
            }
        }

        @Override
        public void attachViews() {
            if (attached) {
                return;
            }
            attached = true;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
