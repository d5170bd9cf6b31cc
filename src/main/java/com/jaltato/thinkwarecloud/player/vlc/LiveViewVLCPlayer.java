/*
 * Full-screen activity that plays a dashcam's live stream through LibVLC and overlays driving info
 * and lane guidelines. onStart makes sure the device status is known, then startPlayback attaches
 * the surface, plays device.liveViewUrl and starts a one-second live-status poll; onStop runs
 * stopPlayback, which undoes each of those steps. VLC reports the frame geometry through
 * onNewVideoLayout, and updateVideoLayout uses it to fit the surface and the LDWS overlay to the
 * window. A delayed handler message fades the controls out, and the buttons switch cameras,
 * guidelines and mic recording through the shared AmbaConnection.
 */
package com.jaltato.thinkwarecloud.player.vlc;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.BaseActivity;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaLiveStatusListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class LiveViewVLCPlayer extends BaseActivity implements IVLCVout.OnNewVideoLayoutListener, View.OnClickListener {
    private static final String TAG = "LiveViewVLCPlayer";

    /**
     * Message code that the handler turns into a toggleControls call.
     */
    private final int HIDE_MESSAGE_ID = 2;
    /**
     * Idle time in milliseconds before a queued message flips the controls; 5000 ms is 5 s.
     */
    private final int HIDE_DELAY_MS = 5000;

    private FrameLayout surfaceFrame = null;
    private SurfaceView surfaceView = null;

    private RelativeLayout controlsLayout;
    private RelativeLayout ldwsLayout;
    private View ldwsBonnetLine;

    private Button guidelineButton;
    private Button frontRearButton;
    private Button audioButton;

    private TextView dateText;
    private TextView timeText;
    private TextView speedText;
    private TextView voltageText;

    private ImageView gpsStateImage;

    private RelativeLayout liveInfoLayout;

    private View.OnLayoutChangeListener layoutChangeListener = null;

    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * The frame geometry and sample aspect ratio last reported by onNewVideoLayout; they stay 0
     * until VLC reports a layout.
     */
    private int videoHeight = 0;
    private int videoWidth = 0;
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    private int sarNum = 0;
    private int sarDen = 0;

    /**
     * Starts true because the layout shows the controls; toggleControls flips it, and onClick
     * ignores button actions while it is false.
     */
    private boolean controlsVisible = true;

    private Timer liveTimer;

    /**
     * Device status from the connection cache; startPlayback reads front and liveViewUrl from it,
     * so it must be set before playback starts.
     */
    private AmbaRemoteStatus.Device device;
    /**
     * Latest status from the poll, or null before the first reply; toggleVoiceRecording reads its
     * mic flag.
     */
    private AmbaRemoteStatus.LiveView liveView;

    /**
     * No-arg Handler bound to the looper of the thread that builds the activity; the delayed
     * HIDE_MESSAGE_ID flips the controls, and callers drop pending copies before they act.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_MESSAGE_ID) {
                toggleControls();
            }
        }
    };

    /**
     * Looks up the platform's navigation_bar_height dimension by name and returns its pixel size,
     * or 0 when the resource id is not found.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Copies the polled voltage, speed, time and GPS state into the info bar.
     */
    private void updateLiveInfo(AmbaRemoteStatus.LiveView liveStatus) {
        voltageText.setText(liveStatus.voltage);

        speedText.setText(liveStatus.speed);

        // The first 10 characters go to the date and indexes 11 to 15 go to the clock, so the
        // character at index 10 is skipped; shorter strings leave both fields as they were.
        if (liveStatus.time.length() > 10) {
            dateText.setText(liveStatus.time.substring(0, 10));
            timeText.setText(liveStatus.time.substring(11, 16));
        }

        if ("connected".equals(liveStatus.gps)) {
            gpsStateImage.setImageResource(R.drawable.live_info_gps_connect);
        } else {
            // Any GPS state other than "connected" shows an animation drawable, which has to be
            // started to play.
            gpsStateImage.setImageResource(R.drawable.gps_blink);

            AnimationDrawable gpsAnimation = (AnimationDrawable) gpsStateImage.getDrawable();
            gpsAnimation.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppFullscreenTheme);
        setContentView(R.layout.activity_liveview_vlcplayer);

        // "-vvv" asks libVLC for verbose logging, and the vout option selects the Android display
        // output.
        final java.util.ArrayList<String> args = new java.util.ArrayList<String>();
        args.add("-vvv");
        args.add("--vout=android-display");
        libVlc = new LibVLC(this, args);

        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setEventListener(new org.videolan.libvlc.MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    // The progress dialog shown at the end of startPlayback stays up until
                    // playback begins or fails.
                    case MediaPlayer.Event.Playing:
                        ProgressDialogUtility.dismissProgressDialog();
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        ProgressDialogUtility.dismissProgressDialog();
                        // A playback error closes the activity; onDestroy then releases the player
                        // and leaves live mode.
                        finish();
                        break;
                    case MediaPlayer.Event.EndReached:
                        stopPlayback();
                        break;
                }
            }
        });

        surfaceFrame = (FrameLayout) findViewById(R.id.video_surface_frame);
        surfaceFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.video_surface_view);
        ldwsLayout = (RelativeLayout) findViewById(R.id.ldws_layout);
        ldwsBonnetLine = findViewById(R.id.ldws_bonnet_line);
        controlsLayout = (RelativeLayout) findViewById(R.id.vg_liveview_controls);

        findViewById(R.id.btn_liveview_back).setOnClickListener(this);
        audioButton = (Button) findViewById(R.id.btn_liveview_audio);
        frontRearButton = (Button) findViewById(R.id.btn_switch_front_rear);
        guidelineButton = (Button) findViewById(R.id.btn_switch_guideline);
        liveInfoLayout = (RelativeLayout) findViewById(R.id.vg_live_info);
        gpsStateImage = (ImageView) findViewById(R.id.iv_live_gps_state);
        speedText = (TextView) findViewById(R.id.tv_live_speed);
        voltageText = (TextView) findViewById(R.id.tv_live_voltage);
        dateText = (TextView) findViewById(R.id.tv_live_date);
        timeText = (TextView) findViewById(R.id.tv_live_time);

        frontRearButton.setOnClickListener(this);
        guidelineButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);

        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());

        // Schedules the first auto-hide, so the controls shown at launch fade after 5 s.
        handler.sendEmptyMessageDelayed(HIDE_MESSAGE_ID, HIDE_DELAY_MS);

        // Default result; a Timeout notification replaces it with VlcPlayer.RESULT_CODE_TIMEOUT.
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is released before the LibVLC instance it was created from.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (libVlc != null) {
            libVlc.release();
        }

        AmbaConnection ambaConnection = AmbaConnection.getInstance();

        if (ambaConnection != null) {
            // Tells the device to leave live mode; null means no reply is awaited.
            ambaConnection.stopLiveMode(null);
        }
    }

    /**
     * Shows or hides the lane overlay and marks the guideline button to match, then queues another
     * control-flip message.
     */
    private void showGuidelines(boolean usingLDWS) {
        ldwsLayout.setVisibility(usingLDWS ? View.VISIBLE : View.GONE);
        guidelineButton.setSelected(usingLDWS);
        handler.sendEmptyMessageDelayed(HIDE_MESSAGE_ID, HIDE_DELAY_MS);
    }

    private void switchCamera(final boolean front) {
        ProgressDialogUtility.showProgressDialog(this, null);
        Logger.v(TAG, "Sending SwitchCam");

        // The camera switch is sent first; the stream is restarted only when the device answers.
        final AmbaConnection connection = AmbaConnection.getInstance();
        connection.switchCamera(front, new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                // Reloads the cached status so the restarted stream uses the new camera's URL and
                // front flag.
                device = connection.getCachedDeviceStatus();
                Logger.v(TAG, "Result of SwitchCam");
                Logger.v(TAG, "Channel Count=" + device.channelCount + " Front=" + device.front);

                // The reply may come on another thread, so the restart is posted to the handler,
                // and it is skipped if the activity is closing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        toggleControls();
                        // Stop must come first: it detaches the views, and startPlayback returns
                        // early while views are attached or the player is playing.
                        stopPlayback();
                        startPlayback();
                    }
                });
            }
        });
    }

    /**
     * A soft navigation bar is assumed only when the device has neither a permanent menu key nor a
     * back key.
     */
    private boolean hasSoftNavigationBar() {
        boolean hasMenuKey = ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Each call starts a new Timer; stopPlayback cancels it.
     */
    private void startLivePolling() {
        TimerTask liveTask = new TimerTask() {
            @Override
            public void run() {
                AmbaConnection ambaConnection = AmbaConnection.getInstance();

                ambaConnection.getLiveStatus(new AmbaLiveStatusListener() {
                    @Override
                    public void onLiveStatus(AmbaRemoteStatus.LiveView livestatus) {
                        // This listener runs in the poll's callback, and each reply shows the
                        // audio button with the current mic state.
                        liveView = livestatus;
                        audioButton.setVisibility(View.VISIBLE);
                        audioButton.setSelected(liveView.micEnabled);
                        updateLiveInfo(livestatus);
                    }
                });
            }
        };

        liveTimer = new Timer();
        // First run at once, then every 1000 ms.
        liveTimer.schedule(liveTask, 0, 1000);
    }

    private void startPlayback() {
        // Three guards make repeated calls harmless: a closing activity, a stream that is already
        // playing, or views that are still attached.
        if (isFinishing()) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            return;
        }

        guidelineButton.setVisibility(device.front ? View.VISIBLE : View.GONE);

        final IVLCVout vout = mediaPlayer.getVLCVout();

        if (vout.areViewsAttached()) {
            return;
        }

        if (surfaceView != null)
            vout.setVideoView(surfaceView);

        // Registers this activity as the layout listener, so VLC's frame size reaches
        // onNewVideoLayout.
        vout.attachViews(this);

        Media media = new Media(libVlc, Uri.parse(device.liveViewUrl));
        // Hardware decoding is requested and forced.
        media.setHWDecoderEnabled(true, true);

        mediaPlayer.setMedia(media);
        media.release();

        mediaPlayer.play();

        // The listener is created lazily and nulled in stopPlayback, so each start adds exactly
        // one to the frame.
        if (layoutChangeListener == null) {
            layoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable runnable = new Runnable() {
                    public void run() {
                        updateVideoLayout();
                    }
                };

                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only real bound changes count; removing the pending runnable first folds a
                    // burst of changes into one updateVideoLayout call.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        handler.removeCallbacks(runnable);
                        handler.post(runnable);
                    }
                }
            };
        }

        surfaceFrame.addOnLayoutChangeListener(layoutChangeListener);

        updateCameraButtons();
        startLivePolling();

        ProgressDialogUtility.showProgressDialog(this, null);
    }

    /**
     * Undoes startPlayback in order: listener off, player stopped, views detached so the next
     * start's attach guard passes, then the poll timer cancelled.
     */
    private void stopPlayback() {
        if (layoutChangeListener != null) {
            surfaceFrame.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }

        mediaPlayer.stop();
        mediaPlayer.getVLCVout().detachViews();

        if (liveTimer != null)
            liveTimer.cancel();
    }

    /**
     * Flips the controls and info bar together, and does nothing once the activity is finishing.
     */
    private void toggleControls() {
        if (isFinishing()) {
            return;
        }

        // Drops any pending flip so a stale message cannot toggle the controls straight back.
        if (handler.hasMessages(HIDE_MESSAGE_ID))
            handler.removeMessages(HIDE_MESSAGE_ID);

        controlsVisible = !controlsVisible;

        ObjectAnimator buttonAlphaAnim = ObjectAnimator.ofFloat(controlsLayout, "alpha", controlsVisible ? 1.0f : 0.0f);
        // Hidden controls slide up by their own height and fade; shown controls return to y=0.
        ObjectAnimator buttonYAnim = ObjectAnimator.ofFloat(controlsLayout, "y", controlsVisible ? 0 : -controlsLayout.getHeight());

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int screenHeight = size.y;
        int screenWidth = size.x;

        ObjectAnimator liveInfoLayoutAlphaAnim = ObjectAnimator.ofFloat(liveInfoLayout, "alpha", controlsVisible ? 1f : 0f);
        // The info bar sits on the bottom edge when shown, at screenHeight minus its height (1920
        // − 200 = 1720 for a 200 px bar), and slides to screenHeight, just off screen, when
        // hidden.
        ObjectAnimator liveInfoLayoutYAnim = ObjectAnimator.ofFloat(liveInfoLayout, "y", controlsVisible ? screenHeight - liveInfoLayout.getHeight() : screenHeight);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(buttonAlphaAnim, liveInfoLayoutAlphaAnim, liveInfoLayoutYAnim, buttonYAnim);
        animatorSet.start();

        // The hide timer is only rearmed when the controls become visible.
        if (controlsVisible) {
            handler.sendEmptyMessageDelayed(HIDE_MESSAGE_ID, HIDE_DELAY_MS);
        }
    }

    private void toggleVoiceRecording() {
        // Recording is turned on only when a status is known and the mic is off; with no status
        // yet the request turns it off.
        boolean enable = (liveView != null && !liveView.micEnabled);
        final AmbaConnection connection = AmbaConnection.getInstance();
        connection.setVoiceRecording(enable, new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                // The new state is stored in the connection's settings and shown on the button
                // once the device answers.
                int audioRecord = enable ? 1 : 0;
                connection.getSetting().set_audio_record(audioRecord);
                audioButton.setSelected(audioRecord == 1);
            }
        });

        handler.sendEmptyMessageDelayed(HIDE_MESSAGE_ID, HIDE_DELAY_MS);
    }

    private void updateCameraButtons() {
        // Without a device status the buttons keep their layout defaults.
        if (device != null) {
            guidelineButton.setVisibility(device.front ? View.VISIBLE : View.GONE);
            // The button is selected while the rear camera is shown, and it is only visible when
            // the device reports more than one channel.
            frontRearButton.setSelected(!device.front);
            frontRearButton.setVisibility(device.channelCount > 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fits the video into the window keeping its aspect ratio, then sizes the LDWS overlay to
     * match. visibleHeight must be nonzero.
     */
    private void updateVideoLayout() {
        // Besides the nonzero visibleHeight, device must be set for the guideline check at the
        // end.
        double sarVideoRatio;
        int totalWidth = getWindow().getDecorView().getWidth();
        int totalHeight = getWindow().getDecorView().getHeight();

        // A product of 0 means the window has not been laid out yet.
        if (totalWidth * totalHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.setWindowSize(totalWidth, totalHeight);

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // A surface set to MATCH_PARENT in both dimensions hands scaling back to VLC's defaults
        // before the size is computed here.
        if ((params.width == params.height) && params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            mediaPlayer.setAspectRatio(null);
            mediaPlayer.setScale(0);
        }

        double displayWidth = totalWidth;
        double displayHeight = totalHeight;

        // Example: visibleWidth=1280, visibleHeight=720 with a square SAR gives a ratio of 1.778. A
        // 2000x1080 window has screenAR 1.85, so the width becomes 1080*1.778=1920.
        if (sarDen == sarNum) {
            sarVideoRatio = visibleWidth / (double) visibleHeight;
        } else {
            // Non-square pixels widen or narrow the frame: 720 visible wide with a 4:3 SAR and 576
            // high gives 720·4/3/576 ≈ 1.667.
            sarVideoRatio = ((double) visibleWidth * sarNum / sarDen / visibleHeight);
        }

        double screenAR = displayWidth / displayHeight;

        // A window narrower than the video keeps its width and shortens the height: 1080 by 1920
        // has an aspect ratio of 0.5625 < 1.778, so the height becomes 1080/1.778 ≈ 607.5.
        if (screenAR < sarVideoRatio)
            displayHeight = displayWidth / sarVideoRatio;
        else
            displayWidth = displayHeight * sarVideoRatio;

        // With videoWidth=1280 and visibleWidth=1280, the width is ceil(1280*1920/1280)=1920.
        params.width = (int) Math.ceil((videoWidth * displayWidth) / visibleWidth);
        // The full decoded frame is scaled so its visible part fills the display box:
        // videoHeight=736 and visibleHeight=720 with a 1080 box give ceil(736·1080/720)=1104.
        params.height = (int) Math.ceil((videoHeight * displayHeight) / visibleHeight);

        surfaceView.setLayoutParams(params);

        ViewGroup.LayoutParams ldwsParams = ldwsLayout.getLayoutParams();
        // The overlay gets exactly the surface's size, so the guidelines line up with the picture.
        ldwsParams.width = (int) Math.ceil((videoWidth * displayWidth) / visibleWidth);
        ldwsParams.height = (int) Math.ceil((videoHeight * displayHeight) / visibleHeight);
        ldwsLayout.setLayoutParams(ldwsParams);

        RelativeLayout.LayoutParams ldwsBonnetParams = (RelativeLayout.LayoutParams) ldwsBonnetLine.getLayoutParams();
        // The bonnet line sits 18% of the overlay height above its bottom, so 1080 px gives 194.
        ldwsBonnetParams.bottomMargin = (int) (ldwsParams.height * 0.18f);
        ldwsBonnetLine.setLayoutParams(ldwsBonnetParams);

        // The guidelines show only when the saved LDWS setting is on and the front camera is
        // active.
        showGuidelines(RuntimeEnv.getInstance(this).getLDWSLineYn() && device.front);

        surfaceView.invalidate();
    }

    /**
     * VLC calls this when the frame geometry changes; the values are kept for later layout changes
     * from the frame listener.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNumerator, int sarDenominator) {
        Logger.d(TAG, "onNewVideoLayout(" + width + ", " + height + ", " + visibleWidth + ", " + visibleHeight + ", " + sarNumerator + ", " + sarDenominator + ")");
        videoWidth = width;
        videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        sarNum = sarNumerator;
        sarDen = sarDenominator;
        updateVideoLayout();
    }

    @Override
    public void onClick(View v) {
        // Each button acts only while the controls are visible; otherwise it breaks out and only
        // shows the controls, and other ids return without doing anything.
        switch (v.getId()) {
            case R.id.btn_liveview_back:
                if (controlsVisible) {
                    finish();
                    return;
                }
                break;
            case R.id.btn_liveview_audio:
                if (controlsVisible) {
                    if (handler.hasMessages(HIDE_MESSAGE_ID))
                        handler.removeMessages(HIDE_MESSAGE_ID);

                    toggleVoiceRecording();
                    return;
                }
                break;
            case R.id.btn_switch_front_rear:
                if (controlsVisible) {
                    if (handler.hasMessages(HIDE_MESSAGE_ID))
                        handler.removeMessages(HIDE_MESSAGE_ID);

                    // A selected button means the rear camera is showing, so the tap switches to
                    // the front.
                    if (frontRearButton.isSelected()) {
                        switchCamera(true);
                        // The button is updated at once; the stream itself restarts when the
                        // switch answer arrives.
                        guidelineButton.setVisibility(View.VISIBLE);
                    } else {
                        switchCamera(false);
                        showGuidelines(false);
                        guidelineButton.setVisibility(View.GONE);
                    }
                    return;
                }
                break;
            case R.id.btn_switch_guideline:
                if (controlsVisible) {
                    if (handler.hasMessages(HIDE_MESSAGE_ID))
                        handler.removeMessages(HIDE_MESSAGE_ID);

                    // Flips the saved LDWS setting and the overlay together.
                    if (RuntimeEnv.getInstance(this).getLDWSLineYn()) {
                        showGuidelines(false);
                        RuntimeEnv.getInstance(this).setLDWSLineYn(false);
                    } else {
                        showGuidelines(true);
                        RuntimeEnv.getInstance(this).setLDWSLineYn(true);
                    }
                    return;
                }
                break;
            default:
                return;
        }

        // A tap on a button while the controls are hidden only brings them back
        toggleControls();
    }

    @Override
    public void onAmbaStateChanged() {
        Enums.AmbaConnectionState state = AmbaConnection.getInstance().getConnectionState();
        Logger.v(TAG, "onAmbaStateChanged: " + state);
        // Losing the connection closes the activity.
        if (state == Enums.AmbaConnectionState.NotConnected) {
            finish();
        }
    }

    @Override
    public void onGeneralNotification(Enums.AmbaNotification notification) {
        switch (notification) {
            case Timeout:
                // Replaces the RESULT_OK set in onCreate, so the caller can tell a timeout from a
                // normal exit.
                setResult(VlcPlayer.RESULT_CODE_TIMEOUT);
                finish();
                break;
            case RearCamDisconnection:
                Logger.w(TAG, "RearCamDisconnection");
                // Falls back to the front camera; updateCameraButtons runs at once with the cached
                // status, before the switch reply refreshes it.
                switchCamera(true);
                updateCameraButtons();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AmbaConnection connection = AmbaConnection.getInstance();

        // Live view runs only in the Connected or ClientConnected state; any other state closes
        // the activity.
        if (connection.getConnectionState() == Enums.AmbaConnectionState.Connected ||
                connection.getConnectionState() == Enums.AmbaConnectionState.ClientConnected) {
            // The first start fetches the device status, then starts playback on the handler
            // thread; later starts reuse it.
            if (device == null) {
                connection.getStatus("device", new AmbaMessage.AmbaResponseBlock() {
                    @Override
                    public void onResponse(AmbaJsonMessage response) {
                        device = connection.getCachedDeviceStatus();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                startPlayback();
                            }
                        });
                    }
                });
            } else {
                startPlayback();
            }
        } else {
            Logger.e(TAG, "LiveViewVLCPlayer.onResume() while connectioState is not Connected");
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart, so the stream and the poll stop while the activity is not visible.
        stopPlayback();
    }
}
