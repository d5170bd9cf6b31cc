/*
 * Plays a dashcam's live video full screen with LibVLC and keeps the server told about the
 * session. On the first onStart it may show a restriction popup, then probes the stream URL with
 * an HTTPS GET each second and builds a new player once the URL answers 200. Front or rear video
 * is asked for with blackbox.stream requests, and a status report goes out again 10 seconds after
 * each accepted report reply. Both kinds of reply arrive in onListCompleted, which checks monthly
 * usage, takes the new URL and position and restarts probing. Player errors, report replies and
 * the usage limit can each end the session through a dialog, and a tap toggles the controls, which
 * hide again after five seconds.
 */
package com.jaltato.thinkwarecloud.player.mediaplayer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.BaseActivity;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.RuntimeEnv.DisabledPopup;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase.ButtonIndex;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase.DialogListener;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.BlackboxStreamEntry;
import com.jaltato.thinkwarecloud.network.entry.BlackboxStreamReportingEntry;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxStreamReportingWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxStreamWorker;
import com.jaltato.thinkwarecloud.util.DownloadProgressDialogUtility;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class DashcamMediaPlayer extends BaseActivity implements
		IVLCVout.OnNewVideoLayoutListener, DialogInterface.OnCancelListener,
		IContentListListener {

	private final String TAG = DashcamMediaPlayer.class.getSimpleName();

	private SurfaceView surfaceView = null;
	/**
	 * The player and the library are created together in createPlayer and released together in
	 * releasePlayer; a null mediaPlayer is what lets startPlayback build a new one.
	 */
	private MediaPlayer mediaPlayer = null;
	private LibVLC libVlc = null;

	// restriction popup(ADAS auto record restriction)
	private boolean restrictionChecked = false;

	/**
	 * Besides holding the top controls, this view's message queue carries reportRunnable, so
	 * schedulePeriodicReport and stopPeriodicReport must both go through it.
	 */
	private RelativeLayout controlsLayout;
	private RelativeLayout infoLayout;
	/**
	 * Reset by each createPlayer; the first TimeChanged event sets it and dismisses the progress
	 * dialog just once per player.
	 */
	private boolean firstFrameRendered = false;
	/**
	 * Starts true to match the first layout; onSingleTap flips it, while controlsHandler only ever
	 * clears it.
	 */
	private boolean controlsVisible = true;
	private Button switchButton;

	public enum StreamPosition {
		FRONT_POSITION, REAR_POSITION
	}

	/**
	 * Set to FRONT in onCreate, then taken from the position field of each successful
	 * blackbox.stream request; the switch button reads it to pick the other camera and onDestroy
	 * reads it to pick the STOP target.
	 */
	private StreamPosition streamPosition;

	public enum StreamStatus {
		STREAM_WAIT, STREAM_START, STREAM_STOP
	}

	/**
	 * STREAM_WAIT while a front/rear switch is pending, which keeps the old player's end and error
	 * events from showing dialogs; STREAM_START is set by startPlayback and makes reports go out
	 * as "P".
	 */
	private StreamStatus streamStatus;

	/**
	 * Message id and delay in ms for hiding the controls after inactivity.
	 */
	private final int hideControlsMessage = 2;
	private final int hideControlsDelay = 5000;

	/**
	 * Last video size from LibVLC, kept so onConfigurationChanged can fit the surface again after
	 * rotation.
	 */
	private int mediaWidth;
	private int mediaHeight;

	/**
	 * Starts as the URL from the intent and is replaced by each successful stream reply;
	 * startUrlCheck and startPlayback both read it.
	 */
	private String streamUrl = "";
	private String uuid = "";
	private String channelNum = "";
	private ArrayList<BlackboxStreamEntry> streamEntries;
	private ArrayList<BlackboxStreamReportingEntry> reportingEntries;

	// stream url checking
	private Handler retryHandler;
	private int progressIndex = 0;
	/**
	 * Gap between failed URL probes; with maxRetryCount of 60 the check gives up after the first
	 * probe plus 60 retries, about a minute.
	 */
	private final long checkIntervalMs = 1000L;

	// 요청 최대신도 횟수
	private final int maxRetryCount = 60;
	/**
	 * Failed probes since the last 200 reply or user retry; the 200 reply and the fail dialog's
	 * retry button both reset it to zero.
	 */
	private int retryCount = 0;

	/**
	 * Background Timer driving the dotted switch message; resetProgress cancels it through
	 * cancelProgressTimer.
	 */
	private Timer progressTimer;
	/**
	 * Package-private so ProgressAnimationRunnable can read and bump it; the switch button sets it
	 * to 0 before each animation starts.
	 */
	int progressTicks = 0;

	/**
	 * -1 means no earlier reading, so the first usage figure only records a baseline and never
	 * shows a toast.
	 */
	private float lastUsagePercent = -1f;

	/**
	 * Non-null once shown and never cleared, so later calls return at once and at most one server
	 * failure dialog appears.
	 */
	private MessageDialog serverFailDialog;

	private MessageDialog playbackFailDialog;

	private MessageDialog playbackErrorDialog;

	/**
	 * 리포팅 요청 시점에 스트리밍이 시작(STREAM_START) 상태가 아니었는지 여부
	 */
	private boolean notStreamConnectionFail = false;

	/**
	 * Built in the constructor; posted on controlsLayout to send the next report.
	 */
	private Runnable reportRunnable;

	/**
	 * Dismisses the download progress dialog and stops the animation timer; runs before each
	 * playback start, at end of stream and on destroy.
	 */
	private void resetProgress() {
		DownloadProgressDialogUtility.dismissDownloadProgressDialog();
		progressIndex = 0;
		cancelProgressTimer();
	}

	private void updateUsage(int usageTime, int usageLimit) {
		// A zero or negative limit is skipped and leaves lastUsagePercent unchanged.
		if (0 >= usageLimit) {
			return;
		}

		// Float math, e.g. usage 66 of limit 300 gives 100 * 66 / 300 = 22.0.
		float usagePercent = 100.0f * usageTime / usageLimit;
		// A toast shows only when the 20% or 50% mark is crossed between two readings, e.g. 16.7%
		// then 22% crosses 20 and shows 300 - 66 = 234; jumping past both marks at once shows one
		// toast.
		if ((lastUsagePercent != -1.0f) &&
				((lastUsagePercent < 20.0f && usagePercent >= 20.0f ) ||
						(lastUsagePercent < 50.0f && usagePercent >= 50.0f ))) {
			int remain = usageLimit - usageTime;
			Util.showToast(this, getResources().getString(R.string.str_minutes_usage_time_remaining_month,
					remain));
		}

		lastUsagePercent = usagePercent;
	}

	private void startProgressAnimation(int delay, StreamPosition position) {
		// The task runs at once and then every delay ms; the field keeps only the newest Timer,
		// which is the one cancelProgressTimer stops.
		progressTimer = new Timer();
		progressTimer.schedule(new ProgressAnimationTask(this, position), 0, delay);
	}

	private void setStreamPosition(StreamPosition position) {

		Logger.d(TAG, "Current Stream position : " + position.toString());
		streamPosition = position;
	}

	private void setStreamStatus(StreamStatus status) {

		Logger.d(TAG, "Current Stream Status : " + status.toString());
		streamStatus = status;
	}

	/**
	 * 현재 스트리밍 상태를 서버에 리포팅한다. <br>
	 * 응답이 정상이면 10초 뒤에 다시 리포팅한다.
	 */
	private void sendStreamReporting(String uuid) {
		// Sends "P" only while streamStatus is STREAM_START, otherwise "S", and records in
		// notStreamConnectionFail which one was sent so the reply handler can judge an "N" status.
		// The reply comes back to onListCompleted as a BlackboxStreamReportingWorker.
		String requestBody = "";

		JSONObject requestObj = null;
		// The request URL is the resource template filled in with the server URL.
		String resultUrl = String
				.format(getResources()
						.getString(
								R.string.request_blackbox_stream_reporting),
						RequestHelper.getServerUrl());

		try {
			requestObj = new JSONObject();
			requestObj.put("uuid", uuid);

			String reportingType = "S";

			if (streamStatus == StreamStatus.STREAM_START) {
				reportingType = "P";

				// 스트리밍 연결 성공
				notStreamConnectionFail = false;
			} else {
				// 스트리밍 연결 종료
				notStreamConnectionFail = true;
			}
			requestObj.put("reportingType", reportingType);
			requestBody = requestObj.toString();
			requestBody = JsonUtil.replaceJsonchar(requestBody);

			Logger.d(TAG, "requestBlackboxStreamCheck() reportingType : " + reportingType + " , mIsNotStreamConnectionFail : " + notStreamConnectionFail);
			// The reply is delivered to this activity's onListCompleted.
			RequestHelper.requestSgw("blackbox.stream.reporting",
					resultUrl, requestBody, this, null, controlsHandler);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 포지션(position)에 따라 전방/후방 영상을 제어한다. <br>status(상태) - "START": 실시간 스트리밍을
	 * 시작할 것을 요청 - "STOP": 실시간 스트리밍을 중지할 것을 요청
	 */
	private void sendStreamRequest(String position, String status) {
		// Reply arrives in onListCompleted as a BlackboxStreamWorker; on success the position is
		// read back from this very request body.
		String requestBody = "";

		JSONObject requestObj = null;
		String resultUrl = String.format(getResources().getString(
				R.string.request_blackbox_stream), RequestHelper
				.getServerUrl());

		try {
			requestObj = new JSONObject();
			requestObj.put("uuid", uuid);
			// Must stay under the key "position", since onListCompleted parses it back to set
			// streamPosition.
			requestObj.put("position", position);
			requestObj.put("status", status);
			requestObj.put("reqTime", "");
			requestBody = requestObj.toString();
			requestBody = JsonUtil.replaceJsonchar(requestBody);

			RequestHelper.requestSgw("blackbox.stream", resultUrl,
					requestBody, this, null, controlsHandler);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 일정 시간이 지나면 플레이어 컨트롤을 숨긴다.
	 */
	private Handler controlsHandler = new Handler() {
		// Only hides: does nothing when the controls are already hidden, and skips the animation
		// once the activity is finishing.
		public void handleMessage(Message msg) {
			if (msg.what == hideControlsMessage) {
				if (controlsVisible) {
					controlsVisible = false;
					if (!isFinishing())
						applyControlsVisibility();
				}
			}
		};
	};

	private void stopPeriodicReport() {
		// Removes only a pending post; a report already sent can still reschedule when its "000"
		// reply arrives.
		controlsLayout.removeCallbacks(reportRunnable);
	}

	/**
	 * 월 사용시간 초과에 대한 Dialog 를 출력한다.
	 */
	private void showUsageExceededDialog(int limit) {
		// The only button finishes the activity, so exceeding the monthly limit always ends the
		// session; the progress dialog is dismissed after the dialog shows.
		Logger.v(TAG, "showStreamCheckFailedVideoUploading()");

		String mainText = getResources().getString(
				R.string.str_exceeded_usage_time_for_month);

		String subCenterText = getResources().getString(
				R.string.str_remote_streaming_mins_per_month, limit);

		MessageDialog dialog = new MessageDialog(DashcamMediaPlayer.this);
		dialog.setTitle(R.string.information);
		dialog.setMainText(mainText);
		dialog.setSubCenterText(subCenterText);

		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1,
				R.string.btn_confirm);
		// Hidden so the dialog offers a single confirm button.
		dialog.getButton(DialogBase.ButtonIndex.BUTTON_2)
				.setVisibility(View.GONE);

		dialog.setListener(new DialogListener() {
			@Override
			public boolean onButtonClicked(Dialog dialog, ButtonIndex buttonIndex) {
				dialog.cancel();
				dialog.dismiss();
				DashcamMediaPlayer.this.finish();
				return true;
			}

		});

		dialog.show();

		ProgressDialogUtility.dismissProgressDialog();
	}

	private void adjustVideoLayout(int videoWidth, int videoHeight) {
		// Fits the surface inside the window at the video's aspect ratio, letterboxing on the
		// short side.
		mediaWidth = videoWidth;
		mediaHeight = videoHeight;
		// Skips sizes whose product is 0 or 1, which also avoids dividing by a zero height before
		// LibVLC reports a layout.
		if (mediaWidth * mediaHeight <= 1)
			return;
		int currentWidth = getWindow().getDecorView().getWidth();
		int currentHeight = getWindow().getDecorView().getHeight();
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The decor view may still report the old size during rotation, so width and height are
		// swapped to agree with the configured orientation.
		if ((currentWidth > currentHeight && isPortrait)
				|| (currentWidth < currentHeight && !isPortrait)) {
			int tmp;
			tmp = currentWidth;
			currentWidth = currentHeight;
			currentHeight = tmp;
		}

		// compute the aspect ratio
		float aspectRatio;
		aspectRatio = (float) mediaWidth / mediaHeight;
		float displayRatio = (float) currentWidth
				/ (float) currentHeight;
		// E.g. a 640x480 video (ratio 1.33) in a 1920x1080 window (ratio 1.78): the display is
		// wider, so width becomes (int)(1080 * 1.333) = 1440 and height stays 1080.
		if (displayRatio < aspectRatio)
			currentHeight = (int) (currentWidth / aspectRatio);
		else
			currentWidth = (int) (currentHeight * aspectRatio);

		// set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = currentWidth;
		lp.height = currentHeight;
		surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();
	}

	private void startPlayback() {

		// Runs only while no player exists, so a repeated 200 reply or retry cannot stack players;
		// a front/rear switch releases the old one first.
		if (!isFinishing() && mediaPlayer == null) {
			createPlayer();
			// Clears the download dialog and timer before the plain progress dialog below replaces
			// them.
			resetProgress();
			IVLCVout vout = mediaPlayer.getVLCVout();
			if (surfaceView != null)
				vout.setVideoView(surfaceView);
			// Registers this activity for onNewVideoLayout, which sizes the surface.
			vout.attachViews(this);

			Media media = new Media(libVlc, Uri.parse(streamUrl));
			// Hardware decoding is both enabled and forced.
			media.setHWDecoderEnabled(true, true);

			mediaPlayer.setMedia(media);
			// LibVLC media objects are reference counted; the player keeps its own hold after
			// setMedia.
			media.release();
			mediaPlayer.play();

			// Set right after play and before any frame arrives, which makes the next report go
			// out as "P".
			setStreamStatus(StreamStatus.STREAM_START);

			//VLC 이벤트 처리 이전에 예외처리
			ProgressDialogUtility
					.showProgressDialog(DashcamMediaPlayer.this, null);

		}
	}

	private void createPlayer() {
		ArrayList<String> options = new ArrayList<String>();
		// Verbose LibVLC logging and the Android display video output.
		options.add("-vvv"); // verbosity

		options.add("--vout=android-display");
		firstFrameRendered = false;

		libVlc = new LibVLC(this, options);

		mediaPlayer = new MediaPlayer(libVlc);
		mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
			@Override
			public void onEvent(MediaPlayer.Event event) {
				switch (event.type) {
					// The stream ended: progress and reporting stop, and unless a switch is
					// pending the player is torn down and the server failure dialog shown.
					case MediaPlayer.Event.EndReached:
						resetProgress();
						stopPeriodicReport();

						// 전방/후방 전환 대기 중에는 오류팝업을 표시하지않음
						if(streamStatus != StreamStatus.STREAM_WAIT) {
							releasePlayer();
							showServerConnectionFailDialog();
						}
						break;
					// The error dialog's retry relies on the player being released here so
					// startPlayback can rebuild it.
					case MediaPlayer.Event.EncounteredError:
						ProgressDialogUtility.dismissProgressDialog();
						if(streamStatus != StreamStatus.STREAM_WAIT) {
							releasePlayer();
							stopPeriodicReport();
							showPlaybackErrorDialog();
						}
						break;
					// The first time update is taken as the first rendered frame.
					case MediaPlayer.Event.TimeChanged:
						if (!firstFrameRendered) {
							firstFrameRendered = true;
							ProgressDialogUtility.dismissProgressDialog();
						}
						break;
					default:
						break;
				}
			}
		});
	}

	private void releasePlayer() {
		// Stop comes before release; both fields are nulled so a second call does nothing and
		// startPlayback can build anew.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (libVlc != null) {
			libVlc.release();
			libVlc = null;
		}
	}

	@Override
	public void onNewVideoLayout(IVLCVout vout, int width, int height,
			int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		mediaWidth = width;
		mediaHeight = height;
		adjustVideoLayout(width, height);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_mediaplayer);

		// Reset so the first usage reading of this screen never shows a threshold toast.
		lastUsagePercent = -1.0f;

		setStreamStatus(StreamStatus.STREAM_WAIT);

		setStreamPosition(StreamPosition.FRONT_POSITION);

		Intent intent = getIntent();
		if (intent != null) {
			streamUrl = intent.getStringExtra("remote_live_url");
			uuid = intent.getStringExtra("remote_live_uuid");
			channelNum = intent.getStringExtra("channelNum");
		}

		surfaceView = (SurfaceView) findViewById(R.id.remote_surfaceview);
		controlsLayout = (RelativeLayout) findViewById(R.id.vg_liveview_controls);
		Button backButton = (Button) findViewById(R.id.btn_liveview_back);
		infoLayout = (RelativeLayout) findViewById(R.id.vg_live_info);

		switchButton = (Button) findViewById(R.id.btn_switch_front_rear);

		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch-down on the video toggles the controls, and the event is consumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					onSingleTap();
				return true;
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the controls are hidden the back button only reveals them; it navigates
				// back only when they are visible.
				if (controlsVisible)
					onBackPressed();
				else
					onSingleTap();
			}
		});

		// The switch appears only for a channel count above 1; a non-number hides it, and an empty
		// value leaves the layout default.
		if (!TextUtils.isEmpty(channelNum)) {
			try {
				if (Integer.parseInt(channelNum) > 1)
					switchButton.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				switchButton.setVisibility(View.GONE);
			}
		}

		switchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Front to rear: the old player is released with status WAIT so its end and error
				// events stay silent, rear START is requested, and the icon shows the way back to
				// front.
				if (streamPosition == StreamPosition.FRONT_POSITION) {

					releasePlayer();
					setStreamStatus(StreamStatus.STREAM_WAIT);
					switchButton
							.setBackgroundResource(R.drawable.selector_action_front);

					sendStreamRequest(StreamConst.REAR_POSITION, StreamConst.STREAM_START);

					ProgressDialogUtility.showProgressDialog(
							DashcamMediaPlayer.this, null,
							getString(R.string.progress_message_change_rear));
					progressTicks = 0;
					// Passing FRONT makes ProgressAnimationRunnable show the "changing to rear"
					// text, animated every 500 ms.
					startProgressAnimation(500,
							StreamPosition.FRONT_POSITION);

				} else if (streamPosition == StreamPosition.REAR_POSITION) {

					releasePlayer();
					setStreamStatus(StreamStatus.STREAM_WAIT);
					switchButton
							.setBackgroundResource(R.drawable.selector_action_rear);

					// Rear to front mirrors the branch above with the positions swapped.
					sendStreamRequest(StreamConst.FRONT_POSITION, StreamConst.STREAM_START);

					ProgressDialogUtility.showProgressDialog(
							DashcamMediaPlayer.this, null,
							getString(R.string.progress_message_change_front));
					progressTicks = 0;
					startProgressAnimation(500,
							StreamPosition.REAR_POSITION);

				}
			}
		});

		// Starts the first auto-hide countdown, since the controls begin visible.
		controlsHandler.sendEmptyMessageDelayed(hideControlsMessage,
				hideControlsDelay);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tells the server to stop the camera currently shown.
		if (streamPosition != null) {
			sendStreamRequest(
					(streamPosition == StreamPosition.REAR_POSITION ? StreamConst.REAR_POSITION
							: StreamConst.FRONT_POSITION), StreamConst.STREAM_STOP);
		}

		releasePlayer();
		resetProgress();
		stopPeriodicReport();

		try {
			// Stores the exit time in ms as a string in a private preferences file.
			SharedPreferences prefs = getSharedPreferences("REMOTE_LIVEVIEW", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("PREFS_KEY_REMOTE_LIVEVIEW_EXIT_TIME",
					"" + System.currentTimeMillis());
			editor.commit();

			if (retryHandler != null) {
				retryHandler.removeMessages(0);
				retryHandler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Refits the surface with the last known video size for the new orientation.
		adjustVideoLayout(mediaWidth, mediaHeight);
	}

	@Override
	public void onSessionExpired(AbstractContentListWorker worker,
			ContentListRequest request) {
	}

	@Override
	public void onNetworkBlock(AbstractContentListWorker worker,
			ContentListRequest request) {
	}

	@Override
	public void onNetworkFailed(AbstractContentListWorker worker,
			ContentListRequest request) {
	}

	@Override
	public void onParsingException(AbstractContentListWorker worker,
			ContentListRequest request) {
	}

	@Override
	public void onListFailed(AbstractContentListWorker worker,
			ContentListRequest request) {
	}

	@Override
	public void onListCompleted(AbstractContentListWorker worker,
			ContentListRequest request) {

		// resultCd : 000 --> 성공

		if (worker instanceof BlackboxStreamWorker) {
			BlackboxStreamWorker blackboxStreamWorker = (BlackboxStreamWorker) worker;
			ArrayList<HeaderEntry> headInfoList = blackboxStreamWorker
					.getHeaderInfo();
			String resultCd = headInfoList.get(0).getValue("resultCd");

			if (resultCd.equals("000")) {
				streamEntries = blackboxStreamWorker.getBodyInfo();

				String useLiveView = streamEntries.get(0).getValue(
						"useLiveView");

				String limitLiveView = streamEntries.get(0).getValue(
						"limitLiveView");

				if (TextUtils.isEmpty(useLiveView) == false
						&& TextUtils.isEmpty(limitLiveView) == false) {
					try {
						int usage = Integer.parseInt(useLiveView);
						int limit = Integer.parseInt(limitLiveView);

						// Usage above the limit stops reporting and shows the limit dialog without
						// touching the URL; usage equal to the limit still counts as within it.
						if (usage > 0 && limit > 0 && usage > limit) { //사용시간 초과
							stopPeriodicReport();
							showUsageExceededDialog(limit);
							return;
						}

						updateUsage(usage, limit);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// preview url
				String url = streamEntries.get(0).getValue("streamUrl");
				if (!TextUtils.isEmpty(url)) {
					// 요청 파라메터의 position 값으로 현재 포지션 설정
					if (request != null
							&& !TextUtils.isEmpty(request.getBody())) {

						try {
							JSONObject jsonObj = new JSONObject(
									request.getBody());
							String positionTxt = jsonObj.getString("position");

							if (!TextUtils.isEmpty(positionTxt)) {
								// "R" selects the rear camera; any other non-empty value selects
								// front.
								streamPosition = "R".equals(positionTxt) ? StreamPosition.REAR_POSITION
										: StreamPosition.FRONT_POSITION;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					streamUrl = url;
					// Probing restarts with the new URL; after a switch the player was released,
					// so a 200 reply lets startPlayback build a new one.
					startUrlCheck();
				} else {
					Util.showToast(this, "BLACKBOX STREAM URL : empty");
				}

			} else { // 서버에서 resultCd값이 000이 아닌 경우
				// Any other result code is shown in a toast and nothing else changes.
				Util.showToast(DashcamApplication.getContext(),
						getString(R.string.network_error_noti) + " ["
								+ resultCd + "]");
			}

		} else if (worker instanceof BlackboxStreamReportingWorker) {

			BlackboxStreamReportingWorker blackboxStreamReportingWorker = (BlackboxStreamReportingWorker) worker;
			ArrayList<HeaderEntry> headInfoList = blackboxStreamReportingWorker
					.getHeaderInfo();
			String resultCd = headInfoList.get(0).getValue("resultCd");

			Logger.d(TAG, "BlackboxStreamReportingWorker 응답 resultCode : " + resultCd);

			if (resultCd.equals("000")) {
				reportingEntries = blackboxStreamReportingWorker.getBodyInfo();

				if (reportingEntries != null && reportingEntries.size() > 0) {
					String streamStatusValue = reportingEntries.get(0)
							.getValue("streamStatus");

					Logger.d(TAG, "BlackboxStreamReportingWorker 응답 streamStatus(서버응답) : " + streamStatusValue + " , mStreamStatus(Player 상태) : " + streamStatus + " , mIsNotStreamConnectionFail : " + notStreamConnectionFail);

					// "Y" means the server sees the stream; only the usage figures are checked
					// before the next report is scheduled.
					if (TextUtils.equals(streamStatusValue, "Y")) {
						//usage
						String useLiveView = reportingEntries.get(0).getValue(
								"useLiveView");
						String limitLiveView = reportingEntries.get(0).getValue(
								"limitLiveView");

						if (TextUtils.isEmpty(useLiveView) == false && TextUtils.isEmpty(limitLiveView) == false) {
							try {
								int usage = Integer.parseInt(useLiveView);
								int limit = Integer.parseInt(limitLiveView);

								if (usage > 0 && limit > 0 && usage > limit) { // 사용시간 초과
									stopPeriodicReport();
									showUsageExceededDialog(limit);
									return;
								}

								updateUsage(usage, limit);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else if ((streamStatus == StreamStatus.STREAM_START
							|| !TextUtils.equals(streamStatusValue, "N"))
							&& (streamStatus != StreamStatus.STREAM_START
							|| !TextUtils.equals(streamStatusValue, "N") || !this.notStreamConnectionFail)) {
						stopPeriodicReport();
						showServerConnectionFailDialog();

						Logger.d(TAG, "#### 주기보고 멈춤 streamStatus(서버응답) : " + streamStatusValue + " , mStreamStatus(Player 상태) : " + streamStatus + " , mIsNotStreamConnectionFail : " + notStreamConnectionFail);
						return;
					}

					// Runs for "Y" and for a tolerated "N", so reporting continues every 10
					// seconds.
					schedulePeriodicReport();
				}
			}
		}
	}

	/**
	 * Returns "200" only for an HTTP 200 reply and null for any other code, a bad URL or an IO
	 * error; a connection that was opened is disconnected in finally.
	 */
	public class RequestHttpURLConnection {

		public String request(String address) {

			HttpsURLConnection urlConn = null;
			try {
				URL url = new URL(address);
				urlConn = (HttpsURLConnection) url.openConnection();
				urlConn.setRequestMethod("GET");//set the request method.

				//if response code is 200(OK), return "200" else null
				if (urlConn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
					return null;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (urlConn != null)
					urlConn.disconnect();
			}

			return "200";
		}
	}

	/**
	 * Probes the URL off the UI thread; onPostExecute runs on the UI thread, where it either
	 * starts playback or schedules another probe.
	 */
	public class NetworkTask extends AsyncTask<Void, Void, String> {

		private String url;

		public NetworkTask(String url) {
			this.url = url;
		}

		@Override
		protected String doInBackground(Void... params) {
			RequestHttpURLConnection conn = new RequestHttpURLConnection();
			return conn.request(url);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (TextUtils.isEmpty(result)) {

				// With retryCount at 60 the failure dialog is shown instead of another retry, so
				// the total is the first probe plus 60 retries.
				if (maxRetryCount <= retryCount) {
					//스트리밍 컨텐츠 재생에 실패하였습니다.
					showPlaybackFailDialog();
					Logger.d(TAG, "#### 최대요청 횟수 초과 mRetryUrlCheckCount : " + retryCount);
					return;
				}

				retryCount++;

				if (retryHandler == null) {
					retryHandler = new Handler();
				} else {
					retryHandler.removeMessages(0);
				}

				// Each failed probe posts the next one checkIntervalMs later.
				retryHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startUrlCheck();
					}
				}, checkIntervalMs);

			} else {
				// A 200 reply clears the count and starts playback.
				retryCount = 0;
				retryPlayback();
			}
		}
	}

	private void startUrlCheck() {
		// Each call runs a new AsyncTask on the current streamUrl.
		new NetworkTask(streamUrl).execute();
	}

	private void startStreaming() {

		// Shows the restriction popup unless the user chose not to see it again; either way the
		// URL probe starts, from the popup's confirm button or right here.
		if (!RuntimeEnv.getInstance(this).isPopupDisabled(DisabledPopup.LIVE_VIEW_ADAS_RESTRICT)) {
			showRestrictionPopup();
		} else {
			startUrlCheck();
			DownloadProgressDialogUtility.showDownloadProgressDialog(this, this);
		}

		// The first report goes out now, as "S", since status is still STREAM_WAIT.
		if (TextUtils.isEmpty(uuid) == false) {
			sendStreamReporting(uuid);
		}
	}

	private void retryPlayback() {
		startPlayback();
	}

	private void schedulePeriodicReport() {
		controlsLayout.postDelayed(reportRunnable, 10000L);
	}

	@Override
	protected void onPause() {
		super.onPause();
		onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Guards so streaming is set up only on the first onStart, not each time the activity
		// comes back.
		if (!restrictionChecked) {
			restrictionChecked = true;
			startStreaming();
		}
    }

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            // Cancel stops future ticks and purge drops the cancelled task from the queue.
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

	private void showServerConnectionFailDialog() {
		if (this.serverFailDialog != null) {
			return;
		}

		try {
			this.serverFailDialog = new MessageDialog(this);
			this.serverFailDialog.setTitle(R.string.information);
			this.serverFailDialog
					.setMainText(R.string.str_server_connection_fail_maintext_dialog_popup);
			this.serverFailDialog
					.setSubCenterText(R.string.str_server_connection_fail_subtext_dialog_popup);

			this.serverFailDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1,
					R.string.btn_confirm);

			this.serverFailDialog.getButton(DialogBase.ButtonIndex.BUTTON_2)
					.setVisibility(View.GONE);

			this.serverFailDialog.setListener(new DialogListener() {

				@Override
				public boolean onButtonClicked(Dialog dialog,
						ButtonIndex buttonIndex) {

					// The only visible button finishes the activity.
					if (buttonIndex == ButtonIndex.BUTTON_1) {
						dialog.cancel();
						dialog.dismiss();

						DashcamMediaPlayer.this.finish();
					}

					return true;
				}

			});

			this.serverFailDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 스트리밍 컨텐츠 재생 오류에 대한 팝업을 표시.
	 */
	private void showPlaybackErrorDialog() {

		if (this.playbackErrorDialog != null) {
			return;
		}

		try {
			this.playbackErrorDialog = new MessageDialog(this);
			this.playbackErrorDialog.setTitle(R.string.information);
			this.playbackErrorDialog
					.setMainText(R.string.str_playback_information_error);
			this.playbackErrorDialog
					.setSubCenterText(R.string.dialog_stream_check_faild_contents);

			this.playbackErrorDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1,
					R.string.btn_cancel);

			this.playbackErrorDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2,
					R.string.retry);

			this.playbackErrorDialog.setListener(new DialogListener() {

				@Override
				public boolean onButtonClicked(Dialog dialog,
											   ButtonIndex buttonIndex) {

					if (buttonIndex == ButtonIndex.BUTTON_1) {
						dialog.cancel();
						dialog.dismiss();

						DashcamMediaPlayer.this.finish();
					} else {
						// The error path released the player before showing this dialog, so
						// startPlayback builds a new one.
						DashcamMediaPlayer.this.retryPlayback();
						dialog.dismiss();
					}

					return true;
				}

			});

			this.playbackErrorDialog.show();

			// Cleared right after show, so a later error can show a new dialog.
			this.playbackErrorDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 스트리밍 컨텐츠 재생시도시 요청 간격에 대한 최대 시도 횟수를 초과한 경우 표시한다.
	 */
	private void showPlaybackFailDialog() {
		if (this.playbackFailDialog != null) {
			return;
		}

		try {
			this.playbackFailDialog = new MessageDialog(this);
			this.playbackFailDialog.setTitle(R.string.information);
			this.playbackFailDialog
					.setMainText(R.string.str_playback_information_fail);
			this.playbackFailDialog
					.setSubCenterText(R.string.dialog_stream_check_faild_contents);

			this.playbackFailDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1,
					R.string.btn_cancel);

			this.playbackFailDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2,
					R.string.retry);

			this.playbackFailDialog.setListener(new DialogListener() {

				@Override
				public boolean onButtonClicked(Dialog dialog,
										   ButtonIndex buttonIndex) {

					if (buttonIndex == ButtonIndex.BUTTON_1) {
						dialog.cancel();
						dialog.dismiss();
						DashcamMediaPlayer.this.finish();
					} else {
						// Resets the retry count so the full minute of probing starts again.
						retryCount = 0;
						DashcamMediaPlayer.this.startUrlCheck();
						dialog.dismiss();
					}

					return true;
				}

			});

			this.playbackFailDialog.show();
			this.playbackFailDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onSingleTap() {
		// Toggles, cancels any pending hide, and starts a new countdown only when the controls
		// become visible.
		controlsVisible = !controlsVisible;
		applyControlsVisibility();
		if (controlsHandler.hasMessages(hideControlsMessage)) {
			controlsHandler.removeMessages(hideControlsMessage);
		}

		if (controlsVisible) {
			controlsHandler.sendEmptyMessageDelayed(hideControlsMessage,
					hideControlsDelay);
		}
	}

	protected void applyControlsVisibility() {
		// Hidden controls fade out with the info layout and slide up by the title height.
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(controlsLayout,
				"alpha", controlsVisible ? 1f : 0f);
		ObjectAnimator infoAlphaAnimator = ObjectAnimator.ofFloat(infoLayout,
				"alpha", controlsVisible ? 1f : 0.f);

		// The controls slide between y 0 and minus the title height.
		ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(
				controlsLayout, "y",
				controlsVisible ? 0
						: -getResources().getDimensionPixelSize(
								R.dimen.video_player_title_height));
		AnimatorSet set = new AnimatorSet();
		set.playTogether(alphaAnimator, infoAlphaAnimator, translationAnimator);
		set.start();
	}

	/**
	 * ADAS 자동녹화 제한에 대한 Dialog 를 출력한다.
	 */
	protected void showRestrictionPopup() {
		// Not cancelable, so the only way out is confirm, which saves the "don't show again" check
		// and starts the URL probe with its progress dialog.
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.msg_adas_rec_warning_title);
		dialog.setMainText(R.string.msg_live_button_adas_rec_message);
		dialog.setSubLeftText(R.string.msg_live_button_adas_rec_subtext);
		dialog.setSubLeftTextSize(getResources().getDimensionPixelSize(
				R.dimen.y36));
		dialog.setSubLeftTextLineSpacing(getResources()
				.getDimensionPixelSize(R.dimen.y3));

		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
		dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);

		dialog.setUseCheck(true);
		dialog.setCheckLabel(R.string.common_popup_not_show_again);
		dialog.setListener(new DialogListener() {
			@Override
			public boolean onButtonClicked(Dialog dialog, ButtonIndex buttonIndex) {

				MessageDialog messageDialog = (MessageDialog) dialog;
				RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamMediaPlayer.this);

				if(messageDialog.isChecked()) {
					runtimeEnv.setPopupDisable(DisabledPopup.LIVE_VIEW_ADAS_RESTRICT, true);
				}

				startUrlCheck();
				dialog.dismiss();
				DownloadProgressDialogUtility
						.showDownloadProgressDialog(DashcamMediaPlayer.this, null);
				return true;
			}

		});

		dialog.setCancelable(false);
		dialog.show();
	}

	public DashcamMediaPlayer() {

		// Posted 10 seconds after each accepted report reply; sends nothing once finishing or when
		// uuid is empty.
		reportRunnable = new Runnable() {

			@Override
			public void run() {
				if (!isFinishing() && !TextUtils.isEmpty(uuid)) {
					sendStreamReporting(uuid);
				}
			}
		};
	}
}
