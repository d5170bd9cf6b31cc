/*
 * Plays one recording at a time with LibVLC, either a downloaded file from the local video
 * directory or a stream from the connected device, and lets the user step through a list of items
 * passed in the launch intent. onCreate binds the views and calls loadIntentData. That method
 * reads the extras, works out the RTSP host and the file path, and posts a delayed start that runs
 * playUrl and then resumePlayback. PlayerEventListener turns player events into playerState, the
 * time labels and the seek bar. onPause, onResume and toggleStartStop share savedPosition and
 * pendingResume to pause and restore playback, while uiHandler carries the delayed hiding of the
 * controls and a retry when no path could be found.
 */
package com.jaltato.thinkwarecloud.player.vlc;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.BaseActivity;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.data.ListItem;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ParcelableObject;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Remote video player
 */
public class VlcPlayer extends BaseActivity implements
        IVLCVout.OnNewVideoLayoutListener, View.OnClickListener, DialogInterface.OnCancelListener{

    private final String TAG = VlcPlayer.class.getSimpleName();
    /**
     * Local id that isLocalDeviceConnected compares with the connection setting's value; a match
     * makes pauseOrStop stop instead of pause and changes how the time labels and seek bar are
     * updated.
     */
    public static final int BB_LOCAL_ID_110 = 110;
    private static String contRecType = "cont_rec";
    private static String evtRecType = "evt_rec";
    private static String parkingRecType = "parking_rec";
    public static final String EXTRA_INT_START_POS = "extra_start_pos";
    private static String motionTimelapseRecType = "motion_timelapse_rec";
    private static String manualRecType = "manual_rec";
    private static String motionRecType = "motion_rec";
    private static String sosRecType = "sos_rec";
    /**
     * Set as the activity result by onGeneralNotification when a Timeout notification arrives,
     * just before finishing.
     */
    public static final int RESULT_CODE_TIMEOUT = 100;
    /**
     * Extra key read by loadIntentData; only the value "low" turns on the no-frame-drop and
     * reduced-caching options in playUrl.
     */
    public static final String LOW_FRAME_RATE = "low_frame_rate";
    public static final String PARAM_REMOTE_CHECK="remoteParamCheck";
    public static final String PARAM_VIDEO_DOWNLOAD="downloadedVideo";
    public static final String PARAM_VIDEO_NAME="videoName";
    public static final String PARAM_VIDEO_PATH="videoPath";
    public static final String PARAM_VIDEO_PATH_CHECK="videoPathCheck";
    public static final String REC_ITEM_LIST="RecItemList";
    public static final String STORAGE_TYPE="StorageType";
    public static final String VIDEO_FULL_PATH="VideoFullPath";
    /**
     * VIDEO_INDEX gives the start position in the parcelled item list; without it the index is -1,
     * resolveVideoPath changes nothing and the intent's own path is played as a stream.
     */
    public static final String VIDEO_INDEX="VideoIndex";
    public static final String VIDEO_LIST_INDEX="VideoListIndex";
    public static final String VIDEO_POSITION="VideoPosition";
    public static final String VIDEO_REMOTE_PATH="VideoRemotePath";
    public static final String VIDEO_SAVE_PATH="VideoSavePath";


    /**
     * Created together with mediaPlayer in playUrl and nulled by releasePlayer; resumePlayback
     * treats null as the signal to rebuild the player from videoPath.
     */
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView;
    private RelativeLayout topControls, bottomControls;
    private ImageView startButton;
    private TextView videoNameText, currentTimeText, totalTimeText;
    private Button backButton, forwardButton, beforeButton;
    /**
     * Target state of the top and bottom bars; flipped by a tap on the video frame, cleared by
     * pausePlayback and the hide message, then applied by setToggleControls.
     */
    private boolean controlsVisible = true;
    /**
     * videoPath is what every playUrl call plays. It starts as the intent's path and is replaced
     * by resolveVideoPath and loadCurrentItem; an empty value makes the delayed start fall back to
     * retryPlayMsg.
     */
    private String videoPath = "", videoName = ""; // paths
    private String frameRateMode = "";

    private SeekBar progressBar;
    private AmbaConnection ambaConnection;
    private Button speedButton;

    /**
     * Positions in listItems; both are -1 when the intent has no VIDEO_INDEX, and currentIndex
     * moves by one per next or previous tap.
     */
    private int startIndex, currentIndex;

    private ArrayList<AmbaFile> videoFiles;
    private ArrayList<ListItem> listItems;
    /**
     * Uptime in ms of the last action let through by isWithinDebounce; throttled taps leave it
     * unchanged.
     */
    private long lastActionTime;
    /**
     * Comes from PARAM_REMOTE_CHECK. When set, streamed items play from their recordDownUrl, and
     * neither path resolution nor throttling applies.
     */
    private boolean remoteCheck = false;

    /**
     * What values handled by uiHandler; hideControlsMsg is re-sent after each user action so the
     * bars fade out after hideControlsDelayMs without input.
     */
    private final int hideControlsMsg = 1;
    private final int retryPlayMsg = 2;// in case the exact target video not ready, give one more retry
    private final int hideControlsDelayMs = 5000;

    /**
     * Host part of the device's live view URL, filled in loadIntentData and handed to
     * Util.getRecFilePath; stays null when no device status could be obtained.
     */
    private String rtspHost = null;
    /**
     * Seek bar value in ms picked while dragging, applied with setTime when the drag ends.
     */
    private int seekTargetTime = -1;
    private boolean pendingResume = false; // set when the player was found paused while leaving the activity
    private AmbaRemoteStatus.Device deviceStatus;
    /**
     * Fraction of the media length taken from getPosition, or -1 before anything was saved;
     * restored with setPosition after play in toggleStartStop and onResume.
     */
    private float savedPosition = -1;

    /**
     * Set by the Vout event; the timeout timer stops counting once it sees true.
     */
    private boolean videoOutputShown = false;

    /**
     * Timer ticks spent without video output; compared with MAX_RETRIES and not reset.
     */
    private int retryCount = 0;
    private Timer timeoutTimer = null;

    private RelativeLayout progressParent;

    /**
     * Written by the event listener and pauseOrStop; onBackPressed, onPause and onResume read it
     * to decide whether there is a player to handle.
     */
    private enum PlayerState {
        INITIALIZING,
        WAIT_FOR_VIDEO,
        STREAMING,
        SWITCHING,
        FINALIZING,
        STOPPED,
        FINISHED,
        ERROR,
        PAUSED
    }

    /**
     * Stays INITIALIZING until the first Playing event, and back, pause and resume skip the
     * player until then.
     */
    private PlayerState playerState = PlayerState.INITIALIZING;

    // playback speed button tags
    private final String tagSpeedNormal = "normal";
    /**
     * Tag values on speedButton. The tag records the current rate: toggleSpeed flips it, and
     * loadCurrentItem and toggleStartStop reapply the slow rate to a new or idle player.
     */
    private final String tagSpeedSlow = "slow";

    /**
     * Sizes read by updateVideoLayout; releasePlayer zeroes the visible size.
     */
    private int visibleHeight = 0, visibleWidth = 0;
    private int videoHeight = 0, videoWidth = 0;
    private int sarNum = 0, sarDen = 0;
    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Initial delay and period of the timeout timer's ticks.
     */
    private final long timerPeriodMs = 1000;
    /**
     * Cleared by toggleStartStop and set again by every player event, so a second start or pause
     * tap is ignored until the player reports something.
     */
    private boolean switchAllowed = true;
    /**
     * Last playback time in ms seen while isLocalDeviceConnected holds; while it is 0 or less, the
     * Playing event may still set the total time and the seek bar maximum.
     */
    private int lastLiveTime = 0;

    /**
     * Looks up the views and wires the listeners; must run before loadIntentData, which writes to
     * speedButton, videoNameText and the navigation buttons.
     */
    private void bindViews() {
        topControls = ((RelativeLayout) findViewById(R.id.vlc_player_controls_top));
        backButton = ((Button) findViewById(R.id.btn_back));
        backButton.setOnClickListener(this);
        videoNameText = ((TextView) findViewById(R.id.text_video_name));
        bottomControls = ((RelativeLayout) findViewById(R.id.vlc_player_controls_bottom));
        currentTimeText = ((TextView) findViewById(R.id.text_current_time));
        totalTimeText = ((TextView) findViewById(R.id.text_total_time));
        beforeButton = ((Button) findViewById(R.id.btn_player_before));
        beforeButton.setOnClickListener(this);
        forwardButton = ((Button) findViewById(R.id.btn_player_forwad));
        forwardButton.setOnClickListener(this);
        startButton = ((ImageView) findViewById(R.id.btn_player_start));
        startButton.setSelected(true);
        startButton.setOnClickListener(this);
        surfaceView = (SurfaceView) findViewById(R.id.vlc_texture_view);
        View videoFrame = findViewById(R.id.vlc_texture_view_frame);
        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN toggles, so one tap flips the bars once; returning true
                // consumes the rest of the gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    controlsVisible = !controlsVisible;
                    VlcPlayer.this.setToggleControls();
                    // Any pending hide is dropped, so a fresh five-second countdown starts only
                    // when the bars have just been shown.
                    if (uiHandler.hasMessages(hideControlsMsg)) {
                        uiHandler.removeMessages(hideControlsMsg);
                    }
                    if (controlsVisible) {
                        uiHandler.sendEmptyMessageDelayed(hideControlsMsg, hideControlsDelayMs);
                    }
                }
                return true;
            }
        });
        progressParent = (RelativeLayout) findViewById(R.id.player_progress_parent);
        progressBar = (SeekBar) findViewById(R.id.player_progress);
        progressBar.setVisibility(View.INVISIBLE);

        speedButton = (Button) findViewById(R.id.player_speed_button);
        speedButton.setOnClickListener(this);
        // The tag starts at tagSpeedNormal, so the first toggleSpeed tap switches to half speed.
        speedButton.setTag(tagSpeedNormal);
    }

    /**
     * Builds a new LibVLC instance and MediaPlayer for url and attaches them to surfaceView
     * without starting playback; resumePlayback or a later play() does that. releasePlayer runs
     * first, so any earlier player is torn down before the new one is made.
     */
    private void playUrl(String url) {
        releasePlayer();
        boolean downloaded = isDownloadedItem(); // check if local saved file, or just remote file streaming
        try {
            // Streamed items get options that keep a playlist from starting on its own, skip
            // preparsing and subtitle lookup, stop at the end, and enlarge the RTSP frame buffer;
            // downloaded files use only the common logging and audio options.
            ArrayList<String> options = new ArrayList<String>();
            options.add("-vvv");
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");// time stretching
            if (!downloaded) {
                options.add("--no-sub-autodetect-file");
                options.add("--no-playlist-autostart");
                options.add("--no-auto-preparse");
                options.add("--play-and-stop");
                options.add("--rtsp-frame-buffer-size=400000");
            }

            // Low frame rate mode keeps late frames instead of dropping or skipping them.
            if(!TextUtils.isEmpty(frameRateMode) && TextUtils.equals(frameRateMode, "low")) {
                options.add("--no-drop-late-frames");
                options.add("--no-skip-frames");
            }

            libVlc = new LibVLC(this, options);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            // The vout is bound to surfaceView and sized to the window's decor view; the callback
            // resets the aspect ratio and scaling once the surfaces exist.
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            vout.addCallback(new IVLCVout.Callback() {
                @Override
                public void onSurfacesCreated(IVLCVout ivlcVout) {
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                    mediaPlayer.setVideoTrackEnabled(true);
                }
                @Override
                public void onSurfacesDestroyed(IVLCVout ivlcVout) {
                    // The callback removes itself when the surfaces go away, so it is not called
                    // again for this vout.
                    ivlcVout.removeCallback(this);
                }
            });
            vout.attachViews(this);
            vout.setWindowSize(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());
            Media media;
            // Streams are opened from a parsed URI, local files through the path constructor.
            if (!downloaded)
                media = new Media(libVlc, Uri.parse(url));
            else
                media = new Media(libVlc, url); // play local file, progressbar

            media.setHWDecoderEnabled(true, true);

            if(!TextUtils.isEmpty(frameRateMode) && TextUtils.equals(frameRateMode, "low")) {
                media.addOption(":file-caching=0");
                media.addOption(":tcp-caching=0");
                media.addOption(":rtsp-caching=1000");
                media.addOption(":network-caching=1000");
                media.addOption(":clock-jitter=5000");
                media.addOption(":clock-synchro=0");
            }

            mediaPlayer.setMedia(media);
            media.release();
            // Only downloaded files get a visible, seekable progress bar. Streamed items keep it
            // hidden, as set in bindViews.
            if (downloaded) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setOnSeekBarChangeListener(seekBarListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
            releasePlayer();
            VlcPlayer.this.finish();
        }
    }


    /**
     * Takes value modulo 60 and pads a single digit with one leading zero, so 5 gives "05", 62
     * gives "02" and 45 gives "45".
     */
    private String twoDigits(int value) {
        String result = String.valueOf(value % 60);
        if (result.length() != 2) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Formats a millisecond count as hh:mm:ss. For example, 3725000 ms is 3725 s, so the seconds
     * are 3725 % 60 = 5; the minutes are 62, which is at least 60, so they become 62 % 60 = 2 and
     * the hours 1, giving "01:02:05". 75000 ms gives "00:01:15", and anything under a minute keeps
     * "00:00" in front.
     */
    private String formatTime(int ms) {
        int totalSecs = ms / 1000;
        String secs = twoDigits(totalSecs);
        String mins = "00";
        String hrs = "00";

        if (totalSecs >= 60) {
            int totalMins = totalSecs / 60;
            if (totalMins >= 60) {
                mins = twoDigits(totalMins);
                hrs = twoDigits(totalMins / 60);
            } else {
                mins = String.valueOf(totalMins % 60);
                if (mins.length() != 2) {
                    mins = "0" + mins;
                }
            }
        }
        return hrs + ":" + mins + ":" + secs;
    }

    /**
     * Sets videoPath for the item at currentIndex. Downloaded items map to the local video
     * directory plus the file name. Streamed items, unless remoteCheck is set, keep videoName and
     * ask Util.getRecFilePath for a path on rtspHost. Nothing changes when the name is empty, the
     * index is outside listItems or the lookup returns an empty path, so videoPath keeps its
     * previous value in those cases.
     */
    private void resolveVideoPath(String videoName) {
        if(TextUtils.isEmpty(videoName)) return;
        if (currentIndex >= 0 && currentIndex < listItems.size()) {
            String newPath = null;

            if (listItems.get(currentIndex).mItem.downloaded) {
                newPath = AmbaFile.getVideoDir() + listItems.get(currentIndex).mItem.file;
            } else {
                if (remoteCheck) return; // skip resolving rec file path in case of remote player

                this.videoName = videoName; // recList file name
                newPath = Util.getRecFilePath(ambaConnection, rtspHost, videoName);
                if(TextUtils.isEmpty(newPath)) return;
            }
            videoPath = newPath;

        }
    }

    /** Throttles fast repeated actions on specific models for streamed items */
    private boolean isActionThrottled() {
        // Nothing is throttled without a connection, in remote mode or for downloaded files; only
        // three models reach the debounce check, so only their taps update lastActionTime.
        if (ambaConnection == null) return false;
        if (remoteCheck) return false;
        if (isDownloadedItem()) return false;
        String modelName = ambaConnection.getModelName();
        Enums.AmbaModel ambaModel = Enums.parseModel(modelName);
        if (Enums.AmbaModel.U1000.equals(ambaModel) || Enums.AmbaModel.QUANTUM_4K.equals(ambaModel) || Enums.AmbaModel.DC_U1_FG.equals(ambaModel)) {
            return isWithinDebounce();
        }
        return false;
    }

    /**
     * Reads the launch extras, loads the item list and resolves the RTSP host, then schedules
     * playback one second later. Views from bindViews must already be bound. When no device
     * status is cached, the rest runs in the status callback and this method returns early.
     */
    private void loadIntentData() {
        // Fresh lists each time, so listItems holds only the items from this intent's parcel.
        videoFiles = new ArrayList<AmbaFile>();
        listItems = new ArrayList<ListItem>();

        Intent intent = getIntent();
        if (intent != null) {
            startIndex = intent.getIntExtra(VIDEO_INDEX, -1);
            currentIndex = startIndex;
            String videoPath = intent.getStringExtra(PARAM_VIDEO_PATH);
            String videoName = intent.getStringExtra(PARAM_VIDEO_NAME);
            String frameRate = intent.getStringExtra(LOW_FRAME_RATE);
            boolean checkRemote = intent.getBooleanExtra(PARAM_REMOTE_CHECK,false);
            boolean isDownloadedItem = intent.getBooleanExtra(PARAM_VIDEO_DOWNLOAD,false); // show speed button only for downloaded items
            if(isDownloadedItem) {
                speedButton.setVisibility(View.VISIBLE);
                speedButton.bringToFront();
            }
            this.videoPath = videoPath;
            this.videoName = videoName;
            this.frameRateMode = frameRate;
            this.remoteCheck = checkRemote;
            // The title is the part of the name between the first underscore and the last dot: for
            // "A_clip.mp4" start is 2 and end is 6, giving "clip". Without an underscore, indexOf
            // gives -1 and the title starts at the name's first character.
            int start = videoName.indexOf("_") + 1;
            int end = videoName.lastIndexOf(".");
            String title = videoName.substring(start, end);

            videoNameText.setText(title);
            // The parcel carries the whole item list; without it listItems stays empty, and
            // updateNavigationButtons then disables both buttons for the index -1.
            ParcelableObject parcel = intent.getParcelableExtra("parcel");
            if (parcel != null) {
                ArrayList<ListItem> pieceVideoFiles = (ArrayList<ListItem>) parcel.getObject();
                listItems.addAll(pieceVideoFiles);
            }
            updateNavigationButtons();
        }

        ambaConnection = AmbaConnection.getInstance();
        // The RTSP host is worked out only while connected or client-connected; otherwise rtspHost
        // stays null.
        if (ambaConnection.getConnectionState().equals(Enums.AmbaConnectionState.Connected) ||
                ambaConnection.getConnectionState().equals(Enums.AmbaConnectionState.ClientConnected)) {
            this.deviceStatus = ambaConnection.getCachedDeviceStatus();
            if (deviceStatus == null) {
                // receiving the device status is needed to be able to get the rtsp host to fetch the recording item from
                ambaConnection.updateDeviceStatus(new AmbaResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        deviceStatus = ambaConnection.getCachedDeviceStatus();
                        // A failed update leaves no status, and rtspHost then stays null.
                        if (deviceStatus != null) {
                            rtspHost = deviceStatus.liveViewUrl;
                            int index = rtspHost.lastIndexOf("/");
                            rtspHost = rtspHost.substring(0, index);
                            rtspHost = rtspHost.replace("rtsp://", "");
                        }
                        resolveVideoPath(videoName);
                        // Playback starts one second after the status arrives; the check skips the
                        // start if a player already exists or the activity is finishing.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer != null || VlcPlayer.this.isFinishing()) {
                                    return;
                                }
                                // With no path yet, a progress dialog is shown and a retry follows
                                // two seconds later; uiHandler leaves the screen if the path is
                                // still empty then.
                                if (TextUtils.isEmpty(videoPath)) {
                                    ProgressDialogUtility.showProgressDialog(VlcPlayer.this,VlcPlayer.this);
                                    uiHandler.sendEmptyMessageDelayed(retryPlayMsg,2000);
                                } else {
                                    playUrl(videoPath);
                                    resumePlayback();
                                }
                            }
                        }, 1000);
                    }
                });
                // The start is left to the callback, so the code below must not run as well.
                return;
            } else {
                // Same trimming as in the status callback above.
                rtspHost = deviceStatus.liveViewUrl;
                int index = rtspHost.lastIndexOf("/");
                rtspHost = rtspHost.substring(0, index);
                rtspHost = rtspHost.replace("rtsp://", "");
            }
        }

        resolveVideoPath(videoName);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null || isFinishing()) {
                    return;
                }
                // Same fallback as in the callback: progress dialog and a retry after two seconds.
                if (TextUtils.isEmpty(videoPath)) {
                    ProgressDialogUtility.showProgressDialog(VlcPlayer.this,VlcPlayer.this);
                    uiHandler.sendEmptyMessageDelayed(retryPlayMsg,2000);
                } else {
                    playUrl(videoPath);
                    resumePlayback();
                }
            }
        }, 1000);
    }

    // height of the soft navigation bar, or 0 if the resource is not available
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        // Looks up the platform dimension by name; a missing resource yields id 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    // a soft navigation bar is assumed when neither a menu key nor a back key exists
    private boolean hasSoftNavigationBar() {
        boolean hasMenuKey = ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Hides the bars and saves the position when the activity goes to the background. A playing
     * player is paused or stopped through pauseOrStop. One that is already not playing is left as
     * it is, and pendingResume tells onResume to rebuild it without starting.
     */
    private void pausePlayback() {
        if (uiHandler.hasMessages(hideControlsMsg)) {
            uiHandler.removeMessages(hideControlsMsg);
        }
        controlsVisible = false;
        VlcPlayer.this.setToggleControls();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Logger.d(TAG, ">>>>>>>>>>>>>>>>>>>>>> playing state");
            savedPosition = mediaPlayer.getPosition();
            pauseOrStop();
        } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            Logger.d(TAG, ">>>>>>>>>>>>>>>>>>>>>> pause state");
            savedPosition = mediaPlayer.getPosition();
            pendingResume = true; // flag a pending resume action
        }
    }

    /**
     * Starts the current player, rebuilding it from videoPath first when libVlc is null.
     */
    private void resumePlayback() {
        if (libVlc == null) {
            playUrl(videoPath);
        }

        // For devices whose local id does not match, the seek bar maximum is set to the current
        // length and progress to 0, unless playback was paused or stopped, in which case the
        // existing values stay.
        if(!isLocalDeviceConnected() && !playerState.equals(PlayerState.PAUSED) && !playerState.equals(PlayerState.STOPPED)) {
            progressBar.setMax((int) mediaPlayer.getLength());
            progressBar.setProgress(0);
        }
        mediaPlayer.play();
        startButton.setSelected(true);
        // Starts the auto-hide countdown for the bars.
        uiHandler.sendEmptyMessageDelayed(hideControlsMsg, hideControlsDelayMs);
    }

    /**
     * Flips between half and normal rate, using the button's tag as the current state;
     * savedPosition is refreshed either way. Does nothing when no player exists.
     */
    private void toggleSpeed() {
        if (mediaPlayer == null) return;
        Object tag = speedButton.getTag();
        if (tagSpeedNormal.equals(tag)) {
            // switch to slow
            speedButton.setTag(tagSpeedSlow);
            speedButton.setSelected(true);
            savedPosition = mediaPlayer.getPosition();
            mediaPlayer.setRate(0.5f);
        } else {
            // switch back to normal
            speedButton.setTag(tagSpeedNormal);
            speedButton.setSelected(false);
            savedPosition = mediaPlayer.getPosition();
            mediaPlayer.setRate(1.0f);
        }
    }

    /**
     * False for an index outside listItems, including the -1 used when no index was passed, so
     * such items are treated as streams.
     */
    private boolean isDownloadedItem() {
        if (currentIndex >= 0 && listItems != null && currentIndex < listItems.size()) {
            return listItems.get(currentIndex).mItem.downloaded;
        }
        return false;
    }

    /**
     * True only while connected or client-connected and the connection's local id equals
     * BB_LOCAL_ID_110; false without a connection object.
     */
    private boolean isLocalDeviceConnected() {
        if(ambaConnection == null){
            return false;
        }

        Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();

        if(Enums.AmbaConnectionState.ClientConnected == connectionState ||
                Enums.AmbaConnectionState.Connected == connectionState){

            int localId = ambaConnection.getSetting().get_local_id();
            if(BB_LOCAL_ID_110 == localId){
                return true;
            }
        }
        return false;
    }

    /**
     * Example: an action at 5000 ms is let through and stored; one at 5800 ms is 800 ms later and
     * is throttled without updating the stamp; one at 6100 ms is 1100 ms after 5000 and passes.
     * With lastActionTime starting at 0, the first call passes whenever uptime is above 1000 ms.
     */
    private boolean isWithinDebounce() { // true if the last action was at most one second ago
        long currentTime = SystemClock.uptimeMillis();
        if ((currentTime - lastActionTime) <= 1000) {
            return true;
        }
        lastActionTime = currentTime;
        return false;
    }

    /**
     * Fits the surface to the video's display aspect ratio within the surface's current size and
     * passes the result to the vout. The parameters shadow the fields of the same names, so those
     * fields are not changed here.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Logger.d(TAG, "onNewVideoLayout(" + width + ", " + height + ", " + visibleWidth + ", " + visibleHeight + ", " + sarNum + ", " + sarDen + ")");

        float screenWidth = surfaceView.getWidth();
        float screenHeight = surfaceView.getHeight();
        if (screenWidth * screenHeight == 0){
            Log.e(TAG, "Invalid surface size");
            return;
        }

        // With no video size yet, the vout just gets the full surface size.
        if (width == 0 || height == 0){
            mediaPlayer.getVLCVout().setWindowSize((int) screenWidth, (int) screenHeight);
            return;
        }

        // The sample aspect ratio widens or narrows the visible width: with 1280x720 and SAR 4:3
        // the ratio becomes 1280*4/3/720 ≈ 2.37, while an equal numerator and denominator keep
        // 1280/720 ≈ 1.78.
        double videoSar = (double) visibleWidth/visibleHeight;
        if(sarDen != sarNum)
            videoSar = (double) (visibleWidth * sarNum) / sarDen / visibleHeight;

        // The side that would overflow is shrunk: a 2000x1000 surface has ratio 2.0, which is not
        // below 1.78, so the width becomes 1000*1.78 ≈ 1777 and the height stays 1000.
        if(screenWidth / screenHeight < videoSar)
            screenHeight = (float) (screenWidth / videoSar);
        else
            screenWidth = (float) (screenHeight * videoSar);

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int) (screenWidth);
        lp.height = (int) (screenHeight);
        surfaceView.setLayoutParams(lp);
        mediaPlayer.getVLCVout().setWindowSize(lp.width, lp.height);
    }

    /**
     * Sizes the surface to fill the decor view while keeping the video's aspect ratio, using the
     * stored videoWidth, videoHeight, visible size and SAR fields rather than event parameters.
     */
    private void updateVideoLayout() {
        int screenWidth = getWindow().getDecorView().getWidth();
        int screenHeight = getWindow().getDecorView().getHeight();
        if (screenWidth * screenHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // When both sizes are still MATCH_PARENT, the player's aspect override and scale are
        // cleared first.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            mediaPlayer.setAspectRatio(null);
            mediaPlayer.setScale(0);
        }

        double displayWidth = screenWidth;
        double displayHeight = screenHeight;

        // Decor sizes that disagree with the orientation are swapped,
        // so in landscape displayWidth is the long side.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if ((screenWidth > screenHeight && isPortrait) || (screenWidth < screenHeight && !isPortrait)) {
            displayWidth = screenHeight;
            displayHeight = screenWidth;
        }

        double videoSar;
        if (sarDen == sarNum) {
            videoSar = (double) videoWidth / videoHeight;
        } else {
            videoSar = ((double) videoWidth * sarNum / sarDen) / videoHeight;
        }

        double displaySar = displayWidth / displayHeight;

        // Example: a 2000x1000 landscape decor has display ratio 2.0; a 1280x720 video with equal
        // SAR values has 1.78, so the width becomes 1000*1.78 ≈ 1777.8 and the height stays 1000.
        if (displaySar < videoSar) {
            displayHeight = displayWidth / videoSar;
        } else {
            displayWidth = displayHeight * videoSar;
        }

        // Scaling by the visible part over the total size leaves out invisible borders; with the
        // visible size equal to the total size, the example gives ceil(1777.8) = 1778 by 1000.
        lp.width = (int) Math.ceil(displayWidth * visibleWidth / videoWidth);//keep ratio
        lp.height = (int) Math.ceil(displayHeight * visibleHeight / videoHeight);
        surfaceView.setLayoutParams(lp);
        mediaPlayer.getVLCVout().setWindowSize(lp.width, lp.height);
        surfaceView.invalidate();
    }

    /** Updates the previous/next buttons for the current item index */
    private void updateNavigationButtons() {
        // forward enabled only if not last item
        forwardButton.setEnabled(currentIndex != (listItems.size() - 1));
        // back enabled only if not first item and not negative
        if (currentIndex != 0 && currentIndex >= 0) {
            // With three items, indexes 1 and 2 reach here and enable back; index 0 or -1 disables
            // it.
            beforeButton.setEnabled(true);
        } else {
            beforeButton.setEnabled(false);
        }
    }

    /** Releases the media player, LibVLC and the layout listener */
    private void releasePlayer() {
        try {
            // The player is stopped and its views detached before release, and the LibVLC instance
            // it was created from is released after it. Fields are nulled so repeated calls do
            // nothing and resumePlayback knows to rebuild.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.getVLCVout().detachViews();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (libVlc != null) {
                libVlc.release();
                libVlc = null;
            }
            if (layoutChangeListener != null) {
                surfaceView.removeOnLayoutChangeListener(layoutChangeListener);
                layoutChangeListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        visibleWidth = 0;
        visibleHeight = 0;
    }

    /** Shows a timeout dialog if no video output appears in time while on mobile data */
    private void startTimeoutTimer() {
        // At most one timer runs. It ticks every second on a background thread. The Vout event
        // sets videoOutputShown, and the next tick cancels the timer.
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public boolean cancel() {
                    return super.cancel();
                }

                @Override
                public void run() {
                    // With MAX_RETRIES at 10, the ticks at 1 to 10 s only count retryCount up to
                    // 10. If no Vout event has come by the 11th tick, the timer is cancelled, the
                    // player released and the timeout dialog shown.
                    if (!videoOutputShown) {
                        if (retryCount < MAX_RETRIES) {
                            retryCount++;
                        } else {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                            // The release and the dialog are posted to the main thread because
                            // this runs on the timer thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    releasePlayer();
                                    ProgressDialogUtility.dismissProgressDialog();
                                    if (!isFinishing()) showMobileDataTimeoutDialog();
                                }
                            });
                        }
                    } else {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
                }
            };
            // The first tick comes after one period, then one every timerPeriodMs.
            timeoutTimer.scheduleAtFixedRate(task, timerPeriodMs, timerPeriodMs);
        }

    }

    /**
     * Switches to the item at currentIndex, which the caller has already moved. The old player is
     * paused or stopped, and the new path and title are set at once. Two seconds later playUrl
     * replaces the player and resumePlayback starts it, and the slow rate is set again on the new
     * player when the speed tag says slow.
     */
    private void loadCurrentItem() {

        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            pauseOrStop();
        }
        // A switch discards any pause left over from onPause, so onResume rebuilds and plays
        // rather than waiting.
        pendingResume = false;
        ProgressDialogUtility.showProgressDialog(this,this);
        if (listItems.get(currentIndex) != null) {
            String newPath = null;
            if (listItems.get(currentIndex).mItem.downloaded) {
                newPath = AmbaFile.getVideoDir() + listItems.get(currentIndex).mItem.file;
            } else {
                // Remote items stream straight from their recordDownUrl.
                if (remoteCheck) {
                    newPath = listItems.get(currentIndex).mItem.recordDownUrl; // streaming
                } else {
                    // resolveVideoPath finds the recording's full path on the device; only its
                    // directory is kept and the item's file name appended. If resolution fails,
                    // the directory of the previous videoPath is used.
                    String recTimeOrName = Util.getFilename(listItems.get(currentIndex).mItem.path);
                    resolveVideoPath(recTimeOrName);
                    newPath = parentDirectory(videoPath) + listItems.get(currentIndex).mItem.file;
                }
            }
            this.videoPath = newPath;
            // Same title rule as in loadIntentData: the text between the first underscore and the
            // last dot.
            int start = listItems.get(currentIndex).mItem.file.indexOf("_") + 1;
            int end = listItems.get(currentIndex).mItem.file.lastIndexOf(".");
            String title = listItems.get(currentIndex).mItem.file.substring(start, end);

            videoNameText.setText(title);
            updateNavigationButtons();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (VlcPlayer.this.isFinishing()) return;
                    playUrl(videoPath);
                    resumePlayback();
                    if (tagSpeedSlow.equals(speedButton.getTag())) {
                        mediaPlayer.setRate(0.5f);
                    }
                }
            }, 2000);
        }
        uiHandler.sendEmptyMessageDelayed(hideControlsMsg, hideControlsDelayMs);
    }

    /**
     * Tells the user the stream timed out over mobile data; its button closes the activity.
     */
    private void showMobileDataTimeoutDialog() {
        MessageDialog.makeConfirmDialog(this, R.string.menu_notification, R.string.str_vlc_mobile_data_connection_timeout,
                new DialogBase.DialogListener() {
                    @Override
                    public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
                        dialog.dismiss();
                        VlcPlayer.this.finish();
                        return true;
                    }
                }).show();
    }

    // number of timer ticks to wait for video output before timing out
    private final static int MAX_RETRIES = 10;

    /**
     * Created with the constructing thread's looper, the main thread for an activity; the timer
     * thread and the end-of-media event post their work through it.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case hideControlsMsg:
                    if (controlsVisible) {
                        controlsVisible = false;
                        VlcPlayer.this.setToggleControls();
                    }
                    break;

                case retryPlayMsg:
                    // If the path is still empty at retry time, the activity is left through
                    // onBackPressed.
                    if(TextUtils.isEmpty(videoPath)){
                        onBackPressed();
                        return;
                    }
                    playUrl(videoPath);
                    resumePlayback();
                    break;
            }
        }
    };


    /**
     * One listener instance is shared by every MediaPlayer built in playUrl.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    /**
     * Maps LibVLC events to playerState, the labels and the seek bar. It holds the player weakly,
     * though as an inner class it also reaches the activity's fields directly.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        /** Weak reference to the owning player. */
        private WeakReference<VlcPlayer> playerRef;

        private PlayerEventListener(VlcPlayer player) {
            playerRef = new WeakReference<VlcPlayer>(player);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            final VlcPlayer player = playerRef.get();
            // Any event reopens the start and pause taps that toggleStartStop blocked.
            switchAllowed = true;
            switch (event.type) {
                case MediaPlayer.Event.EndReached: {
                    Logger.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer EndReached");
                    // The time label and seek bar are pushed to the full length, and the activity
                    // is released and finished 500 ms later.
                    player.currentTimeText.setText(formatTime((int) mediaPlayer.getLength()));
                    player.progressBar.setProgress((int) mediaPlayer.getLength());
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            player.playerState = PlayerState.FINISHED;
                            player.releasePlayer();
                            player.finish();
                        }
                    }, 500);

                    break;
                }
                case MediaPlayer.Event.Playing: {
                    Logger.d(player.TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer Playing");
                    // Leaving INITIALIZING here is what lets back, pause and resume handle the
                    // player.
                    player.playerState = PlayerState.STREAMING;
                    ProgressDialogUtility.dismissProgressDialog();
                    boolean isLocalDeviceConnected = VlcPlayer.this.isLocalDeviceConnected();
                    if(isLocalDeviceConnected){
                        // For local-id devices, the total time and maximum are taken only before
                        // any position time was recorded, so a later Playing event keeps the
                        // earlier values.
                        if (lastLiveTime <= 0) {
                            player.totalTimeText.setText(formatTime((int) mediaPlayer.getLength()));
                            player.progressBar.setMax((int) mediaPlayer.getLength());
                        }
                        break;
                    }
                    player.totalTimeText.setText(formatTime((int) mediaPlayer.getLength()));
                    player.progressBar.setMax((int) mediaPlayer.getLength());
                    Logger.d(player.TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer play Playing time - " + mediaPlayer.getTime());
                    break;
                }
                case MediaPlayer.Event.Paused:
                    Logger.d(player.TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer Paused");
                    player.playerState = PlayerState.PAUSED;

                    break;
                case MediaPlayer.Event.Stopped:
                    Logger.d(player.TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer Stopped");
                    player.playerState = PlayerState.STOPPED;
                    
                    break;
                case MediaPlayer.Event.Vout:
                    // Read by the timeout timer on its own thread.
                    player.videoOutputShown = true;
                    break;
                case MediaPlayer.Event.PositionChanged: {
                    // Position updates are ignored unless the player is playing.
                    if(!mediaPlayer.isPlaying()){
                        break;
                    }
                    
                    boolean isLocalDeviceConnected = VlcPlayer.this.isLocalDeviceConnected();
                    if(isLocalDeviceConnected){
                        // The seek bar stays at 0 until a positive time is seen.
                        lastLiveTime = (int) mediaPlayer.getTime();
                        
                        player.currentTimeText.setText(formatTime((int) mediaPlayer.getTime()));
                        player.totalTimeText.setText(formatTime((int) mediaPlayer.getLength()));
                        player.progressBar.setProgress(lastLiveTime > 0 ? (int) mediaPlayer.getTime() : 0);
                    }else{
                        player.currentTimeText.setText(formatTime((int) mediaPlayer.getTime()));
                        player.totalTimeText.setText(formatTime((int) mediaPlayer.getLength()));
                        player.progressBar.setProgress((int) mediaPlayer.getTime());

                        Logger.d(player.TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer play position time - " + mediaPlayer.getTime());
                    }
                    break;
                }
                case MediaPlayer.Event.Buffering: {
                    Log.d(player.TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer play Buffering  %%%%%" + event.getBuffering() + " time :" + mediaPlayer.getTime());
                    break;
                }
                case MediaPlayer.Event.EncounteredError: {
                    // Any playback error dismisses the dialog, releases the player, shows a toast
                    // and finishes.
                    ProgressDialogUtility.dismissProgressDialog();
                    player.playerState = PlayerState.ERROR;
                    releasePlayer();
                    Util.showToast(DashcamApplication.getContext(), DashcamApplication.getContext().getResources().getString(R.string.common_rec_list_empty));
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Seek bar values are milliseconds, since its maximum is set from getLength.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                if (uiHandler.hasMessages(hideControlsMsg)) {
                    uiHandler.removeMessages(hideControlsMsg);
                }
                // keep target; the seek happens in onStopTrackingTouch
                seekTargetTime = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback pauses during the drag, so position events, which are ignored while not
            // playing, do not move the bar under the finger.
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The progress dialog stays until the next Playing event dismisses it.
            ProgressDialogUtility.showProgressDialog(VlcPlayer.this,VlcPlayer.this);
            mediaPlayer.setTime(seekTargetTime);
            mediaPlayer.play(); // auto-start
            startButton.setSelected(true);
            uiHandler.sendEmptyMessageDelayed(hideControlsMsg, hideControlsDelayMs);
        }
    };

    /**
     * Keeps everything up to and including the last slash: "/a/b/c.mp4" gives "/a/b/", and a path
     * without a slash gives an empty string.
     */
    private String parentDirectory(String absolutePath) {
        int lastSlash = absolutePath.lastIndexOf("/");
        return absolutePath.substring(0, lastSlash + 1);
    }

    @Override
    public void onAmbaStateChanged() {
        // The player is closed when the connection drops to NotConnected; other states are only
        // logged.
        Enums.AmbaConnectionState state = ambaConnection.getConnectionState();

        if (state == Enums.AmbaConnectionState.NotConnected) {
            if (!isFinishing()) {
                releasePlayer();
                VlcPlayer.this.finish();
            }

        } else {
            Logger.v(TAG, "onAmbaStateChanged: " + state);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and layout come first, then the progress dialog and, on mobile data only, the
        // timeout timer; bindViews must precede loadIntentData.
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppFullscreenTheme);
        setContentView(R.layout.activity_vlc_remoteview);
        ProgressDialogUtility.showProgressDialog(this,this);
        if (com.jaltato.thinkwarecloud.util.Util.isMobileConnected()) {
            startTimeoutTimer();
        }
        bindViews();
        loadIntentData();

        //apply custom font to all view
        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView()
                .getRootView(), RuntimeEnv.getInstance(this)
                .getTypeface());
    }

    @Override
    public void onBackPressed() {
        // The platform back handling runs first; the explicit release is skipped while
        // INITIALIZING.
        super.onBackPressed();

        if (playerState == PlayerState.INITIALIZING) return;

        releasePlayer();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped until playback has started once; otherwise pausePlayback hides the bars and
        // saves the position.
        if (playerState == PlayerState.INITIALIZING) return;

        pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerState == PlayerState.INITIALIZING) return;


        // Only a player that was paused or stopped is rebuilt, one second after the activity
        // returns. With pendingResume, the new player is only prepared and waits for the start
        // button; otherwise it plays and jumps to savedPosition.
        if(playerState == PlayerState.PAUSED || playerState == PlayerState.STOPPED) {
            controlsVisible = true;
            VlcPlayer.this.setToggleControls();
            if(pendingResume) {
                // it was paused before, so just re-initialize the player without starting it
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (VlcPlayer.this.isFinishing()) return;
                        playUrl(videoPath);
                    }
                }, 1000);
            }
            else {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (VlcPlayer.this.isFinishing()) return;
                        playUrl(videoPath);
                        resumePlayback();
                        mediaPlayer.setPosition(savedPosition);
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ProgressDialogUtility.dismissProgressDialog();

        // Cancelling the timeout timer here means no later tick runs after destruction.
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // Also when finishing: before the first Playing event no caller of finish() releases.
        // A player already released is left as it is.
        releasePlayer();
    }

    @Override
    public void onGeneralNotification(Enums.AmbaNotification notification) {
        // A Timeout notification ends the activity with RESULT_CODE_TIMEOUT for the caller; other
        // notifications are ignored.
        switch (notification) {
            case Timeout:
                setResult(RESULT_CODE_TIMEOUT);
                releasePlayer();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_player_forwad:
                // Navigation and start taps go through isActionThrottled; a pending hide is
                // cancelled because loadCurrentItem and toggleStartStop schedule a new one.
                if (isActionThrottled()) return;
                if (uiHandler.hasMessages(hideControlsMsg)) {
                    uiHandler.removeMessages(hideControlsMsg);
                }
                // loadCurrentItem needs currentIndex already moved; the forward button is disabled
                // on the last item.
                currentIndex = currentIndex + 1;
                loadCurrentItem();
                break;
            case R.id.btn_player_before:
                if (isActionThrottled()) return;
                if (uiHandler.hasMessages(hideControlsMsg)) {
                    uiHandler.removeMessages(hideControlsMsg);
                }
                currentIndex = currentIndex - 1;// the button is disabled on the first item
                loadCurrentItem();
                break;
            case R.id.btn_player_start:
                if (isActionThrottled()) return;
                if (uiHandler.hasMessages(hideControlsMsg)) {
                    uiHandler.removeMessages(hideControlsMsg);
                }
                toggleStartStop();
                break;
            case R.id.player_speed_button:
                toggleSpeed();
                break;
            default:
                break;
        }
    }


    /**
     * Starts or pauses according to the player's numeric state, once per player event because of
     * switchAllowed. Paused and stopped players play and return to savedPosition. An idle player
     * plays only when pendingResume says it was paused before onPause, and a playing one saves its
     * position and is paused or stopped.
     */
    private void toggleStartStop() {
        if(!switchAllowed || mediaPlayer == null){
            return;
        }
        switchAllowed = false;
        switch (mediaPlayer.getPlayerState()) {
            case 4:      // Paused
                startButton.setSelected(true);
                ProgressDialogUtility.showProgressDialog(VlcPlayer.this,this);
                mediaPlayer.play();
                Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer play switchStartStop stop time :" + mediaPlayer.getTime());
                mediaPlayer.setPosition(savedPosition);
                break;
            case 5:       // Stopped
                startButton.setSelected(true);
                ProgressDialogUtility.showProgressDialog(VlcPlayer.this,this);
                mediaPlayer.play();
                mediaPlayer.setPosition(savedPosition);
                break;
            case 0:       // Idle
                startButton.setSelected(true);
                ProgressDialogUtility.showProgressDialog(VlcPlayer.this,this);
                if (pendingResume) {
                    // the player was only paused, it is OK to press play button before the initialization timeout
                    if (tagSpeedSlow.equals(speedButton.getTag())) {
                        mediaPlayer.setRate(0.5f);
                    }
                    mediaPlayer.play();
                    mediaPlayer.setPosition(savedPosition);
                    pendingResume = false;
                }
                break;
            case 3:      // Playing
                startButton.setSelected(false);
                    savedPosition = mediaPlayer.getPosition();//keep the position after pressing the pause button
                    pauseOrStop();
                    Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> Mediaplayer play switchStartStop current time :" + mediaPlayer.getTime());
                    break;
                default:
                    break;
            }
            // Each tap that passes the guard restarts the auto-hide countdown.
            uiHandler.sendEmptyMessageDelayed(hideControlsMsg, hideControlsDelayMs);
    }

    // local device streams are stopped, everything else is paused
    private void pauseOrStop(){
        // playerState is set right away, before the matching player event arrives.
        boolean isBBDevice = isLocalDeviceConnected();
        if(isBBDevice){
            mediaPlayer.stop();
            playerState = PlayerState.STOPPED;
        }else{
            mediaPlayer.pause();
            playerState = PlayerState.PAUSED;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (mediaPlayer == null) return;
        // Height and width are read crosswise, so the vout gets the surface size turned a quarter
        // turn; nothing happens without a player or with a zero-sized surface.
        float screenWidth = surfaceView.getHeight();
        float screenHeight = surfaceView.getWidth();
        if (screenWidth * screenHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        if (vlcVout != null) {
            vlcVout.setWindowSize((int) screenWidth, (int) screenHeight);
        }
    }

    protected void setToggleControls() {
        // Animates both bars to controlsVisible at once: opacity goes to 1 or 0, the top bar moves
        // to y 0 or up by the title height, and the bottom bar moves to its own height above the
        // display bottom or down to the bottom edge, out of view.
        ObjectAnimator animationTopControls = ObjectAnimator.ofFloat(topControls, "alpha", controlsVisible ? 1 : 0);
        ObjectAnimator animationBottomControls = ObjectAnimator.ofFloat(bottomControls, "alpha", controlsVisible ? 1 : 0);
        ObjectAnimator animationTopY = ObjectAnimator.ofFloat(topControls, "y", controlsVisible ? 0 : -this.getResources().getDimensionPixelSize(R.dimen.video_player_title_height));
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        int offsetX = displaySize.x;
        int offsetY = displaySize.y;


        ObjectAnimator animationBottomY = ObjectAnimator.ofFloat(bottomControls, "y", controlsVisible ? offsetY - bottomControls.getHeight() : offsetY);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animationTopControls, animationTopY, animationBottomControls, animationBottomY);
        set.start();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

    }
}
