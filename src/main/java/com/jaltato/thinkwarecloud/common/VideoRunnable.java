package com.jaltato.thinkwarecloud.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaltato.thinkwarecloud.common.widget.DrawSurfaceView;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.RTMP;

/**
 * Runnable that grabs a stream with FFmpeg, draws its video frames on
 * drawer threads, plays its audio and can record it to an mp4 file.
 */
public class VideoRunnable implements Runnable{
	// Messages posted to the event handler
	public static final int STREAM_END = 4;
	public static final int STREAM_FAIL = 0;
	public static final int STREAM_FIRST_FRAME_DRAWED = 5;
	public static final int STREAM_RECORD_START = 10;
	public static final int STREAM_RECORD_STOP = 11;
	public static final int STREAM_START = 2;
	public static final int STREAM_SUCCESS = 1;
	public static final int STREAM_TIME_UPDATED = 3;

    private static final String storageRoot = Environment.getExternalStorageDirectory().toString();
    private static final String picturesDir = storageRoot + "/Pictures/";

	private String streamUrl = null;
	private String streamFormat = "rtsp";

	/**
	 * Ring of audio slots filled by the grab thread and drained by the AudioPlayer thread.
	 */
	private ArrayList<FrameSlot> frameSlots = new ArrayList<FrameSlot>();
    private int slotCount = 60;
	private int maxLag = 40;
    private int writeIndex = 0;
    private int readIndex = 0;
	private DrawSurfaceView videoView = null;
    private boolean running = true;
    private Handler eventHandler = null;
	private int channelId = 0;
	private boolean audioPlay = true;
	private boolean useRtmp = false;
	private long threadCount = 10;
	
	////////////////////////////////////////////////////////////
	// Recording information
	private FFmpegFrameRecorder recorder = null;
	private int audioChannels = 0;
	private int sampleRate = 0;
	private double frameRate = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String recordFile;
	private enum RecordState {NONE, START, RECORDING, END};
	private RecordState recordState =RecordState.NONE;
	
	private String currentTimestamp() {
		Date nowDate = new Date(System.currentTimeMillis());
		// Names have one-second resolution, so two recordings started in the same second share a
		// path.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.KOREA);
		return formatter.format(nowDate);
	}
	
	private String buildOutputPath() {
		return String.format("%s%s.mp4", picturesDir, currentTimestamp());
	}
	
	private void scanFileInGallery() {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// The file URI lets the media scanner add the finished mp4 to the gallery.
		scanIntent.setData(Uri.parse("file://" + recordFile));
		videoView.getContext().sendBroadcast(scanIntent);
	}
	
	private void startRecorder() {
		// Only the grab loop calls this, once startSimpleRecording has moved the state to START.
		if (recordState != RecordState.START) return;
		
		recordFile = buildOutputPath();
		recorder = new FFmpegFrameRecorder(recordFile, frameWidth, frameHeight, audioChannels);
		recorder.setFormat("mp4");
		recorder.setFrameRate(frameRate);
		recorder.setSampleRate(sampleRate);
		
		try {
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// Nothing can be written: the recorder is freed and no start is reported.
			try {
				recorder.release();
			} catch (FrameRecorder.Exception releaseException) {
				releaseException.printStackTrace();
			}
			recorder = null;
			recordFile = null;
			recordState = RecordState.NONE;
			return;
		}
		
		Message recordStartMsg = eventHandler.obtainMessage(STREAM_RECORD_START, channelId, 0, 0);
		eventHandler.sendMessage(recordStartMsg);
		
		recordState = RecordState.RECORDING;
	}
	
	private void stopRecorder() {
		// The recorder is closed and the file is handed to the media scanner only on the END
		// state.
		if (recorder != null && recordState == RecordState.END) {
			try {
				recorder.stop();
		    	recorder.release();
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
	    	recorder = null;
	    	
	    	scanFileInGallery();
	    	recordFile = null;
	    	
	    	Message recordStopMsg = eventHandler.obtainMessage(STREAM_RECORD_STOP, channelId, 0, 0);
	    	eventHandler.sendMessage(recordStopMsg);
	    	
	    	recordState = RecordState.NONE;
		}
	}

	/**
	 * 녹화 파일명
	 * @return 녹화 파일명
	 */
	public String getRecordFileName() {
		return recordFile;
	}
	
	// Playing information
	public int currentMsec = 0;
	public int durationMsec = 0;
    
	/**
	 * 오디오 플레이어 쓰레드
	 *
     */
    class AudioPlayer implements Runnable {
		int sampleRate = 0;
		int channels = 0;
		boolean playing = false;

		// Private methods
		private void sleepBriefly() {
			try {Thread.sleep(3);}
			catch(InterruptedException exception) { exception.printStackTrace(); }
		}
    	
    	public void run() {
    		// Audio priority keeps AudioTrack writes from starving behind the drawer threads.
    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    		
    		int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    		if (channels == 1)
    			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    		int audioFormat= AudioFormat.ENCODING_PCM_16BIT;
    		short[] audioData = null;
    		
    		int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
    				channelConfig,
    				audioFormat);
    		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
    				sampleRate,
    				channelConfig,
    				audioFormat,
    				bufferSize,
    				AudioTrack.MODE_STREAM);
    		audioTrack.play();
    		playing = true;
    		
    		while(running){
    			// Get audio buffer
    			FrameSlot slot = null;
    			// The reader only touches a slot while writeIndex is ahead of readIndex. Both
    			// indices grow without bound and map into the 60-slot ring with % slotCount.
    			if (writeIndex > readIndex) {
    				slot = frameSlots.get(readIndex%slotCount);
    			} else {
    				sleepBriefly();
    				continue;
    			}
    			
    			// Play current slot audio
    			switch (slot.kind) {
    			case FrameSlot.TYPE_BYTE:
    				// readIndex is not advanced here, so the same slot is retried until it holds
    				// data.
    				if (slot.bytes == null) { sleepBriefly(); continue; }
    				if (audioPlay)
    					audioTrack.write(slot.bytes, 0, slot.bytes.length);
    				else
    					sleepBriefly();
    				break;
    			case FrameSlot.TYPE_SHORT:
    				if (slot.shorts == null) { sleepBriefly(); continue; }
    				if (audioPlay)
    					audioTrack.write(slot.shorts, 0, slot.shorts.length);
    				else
    					sleepBriefly();
    				break;
    			// The slot is still consumed below, so 32-bit audio is skipped silently rather
    			// than stalling the reader.
    			case FrameSlot.TYPE_INT:
    				// 32-bit samples are skipped
    				break;
    			case FrameSlot.TYPE_FLOAT:
    				if (slot.floats == null) { sleepBriefly(); continue; }
    				// The conversion buffer is reused and reallocated only when the frame length
    				// changes.
    				if (audioData == null) audioData = new short[slot.floats.length];
    				if (audioData.length != slot.floats.length) audioData = new short[slot.floats.length];
    				for (int i=0; i<slot.floats.length; i++) {
    					float val = slot.floats[i];
    					if (val < -1.0f) val = -1.0f;
    					else if (val > 1.0f) val = 1.0f;
    					// Clamped floats are scaled to 16-bit PCM, for example 0.5 becomes 16383
    					// and -1.0 becomes -32767.
    					audioData[i] = (short)(val*32767.0f);
    				}
    				// Play audio here :
    				if (!audioPlay)
    					sleepBriefly();
    				else
    					audioTrack.write(audioData, 0, audioData.length);
    			}
    			
				// Move on to the next slot
    			readIndex++;
    			// Past Integer.MAX_VALUE the increment goes negative; resetting to 0 keeps %
    			// slotCount a valid list index.
    			if (readIndex < 0) readIndex = 0;
    		}

    		playing = false;
    		audioTrack.stop();
    	}
    }

	/**
	 * 프레임 드로어
	 *
     */
	class FrameDrawer implements Runnable {
		public opencv_core.IplImage image = null;
		public long frameIndex = 0;

		public void run() {
			opencv_core.IplImage threadRgba = null;
			while (running) {
				if (image == null || videoView == null) {
					// Sleep here if not ready
					try {
						Thread.sleep(3);
					} catch (InterruptedException exception) {
						exception.printStackTrace();
					}
				} else {
					final int width = image.width();
					final int height = image.height();
					
					// Create RGBA working buffer
					if (threadRgba == null) {
						// The buffer is allocated from the first image and reused, so later frames
						// are expected to share that size.
						threadRgba = opencv_core.IplImage.create(width, height, opencv_core.IPL_DEPTH_8U, 4);
					}
					
					// Convert our image to RGBA format
					opencv_imgproc.cvCvtColor(image, threadRgba, opencv_imgproc.CV_BGR2RGBA);

					// Convert the current frame to bitmap
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(threadRgba.getByteBuffer());

					// First frame
					if (frameIndex == 0 && eventHandler != null) {
						Message playStartMsg = eventHandler.obtainMessage(STREAM_START, channelId, 0, 0);
						eventHandler.sendMessage(playStartMsg);
					}
					
					// Draw it on canvas
					videoView.Draw(bitmap, frameIndex);
					
					// Free the created bitmap
					bitmap.recycle();
					
					// Free the handled image
					image.release();
					image = null;
					
					// Report that the first frame has been drawn
					if (frameIndex == 0 && eventHandler != null) {
						Message firstFrameMsg = Message.obtain(eventHandler,
									STREAM_FIRST_FRAME_DRAWED,
									bitmap.getWidth(),
									bitmap.getHeight());
						firstFrameMsg.sendToTarget();
					}
				}
			}
			
			if (threadRgba != null) {
				threadRgba.release();
			}
		}
		
	}
	
	/**
	 * 프레임 슬롯
	 *
     */
	class FrameSlot {
		byte bytes[] = null;
		short shorts[] = null;
		int ints[] = null;
		float floats[] = null;
		int kind = FrameSlot.TYPE_SHORT;
		int sampleFormat = 0;
		int channels = 0;
		
		public static final int TYPE_BYTE = 0;
		public static final int TYPE_SHORT = 1;
		public static final int TYPE_INT = 2;
		public static final int TYPE_FLOAT = 3;
	}
    
    private boolean paused = false;
    public boolean isPaused() {
    	return paused;
    }
    
    /**
     * Temporarily pause the current playback. Abandon decoding the frames,
     * but just wait for the resume.
     */
    public void pause() {
    	paused = true;
    }
    
    public void resume() {
    	paused = false;
    }

	/**
	 * 쓰레드 동작 구문
	 *
     */
	public void run() {
		int nullCount = 0;
		
		// If we're using RTMP, we need to initialize the connection first
		// (RTMP.init returns 4 when connected)
		if (useRtmp) {
			int nRet = 0;
			if (streamFormat.equalsIgnoreCase("flv")) {
				nRet = RTMP.init(streamUrl, "");
				if (nRet != 4) {
					if (eventHandler != null) {
						// Failure codes in arg2 are -1 for flv RTMP init, -2 for rtsp RTMP init,
						// -3 for grabber start and -4 for no frames. arg1 is always channelId.
						Message failMsg = eventHandler.obtainMessage(STREAM_FAIL, channelId, -1, 0);
						eventHandler.sendMessage(failMsg);
					}
					return;
				}
			} else if (streamFormat.equalsIgnoreCase("rtsp")) {
				nRet = RTMP.init(streamUrl, "");
				if (nRet != 4) {
					if (eventHandler != null) {
						Message failMsg = eventHandler.obtainMessage(STREAM_FAIL, channelId, -2, 0);
						eventHandler.sendMessage(failMsg);
					}
					return;
				}
			}
		}
		
		// Create a new frame grabber and initialize it
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(streamUrl);
		grabber.setFormat(streamFormat);
		
		// Fork frame grabber
		// - Drawer thread(s) are creating OpenCV IPL image, draw with it, and release
		// - Main thread drives to try to read frame.
		// - If frame is audio, then post to audio handler
		// - If frame is video, then...
		//   if drawer thread is ready, post the image to drawer
		//   if no drawer thread is ready, drop the image
		// - If this thread grabs null, try again and again
		//   with proper timeout mechanism.
		ArrayList<Thread> drawerThreads = new ArrayList<Thread>();
		ArrayList<FrameDrawer> drawers = new ArrayList<FrameDrawer>();
		// threadCount must be set before run; it sizes the drawer list that lastDrawer cycles
		// over.
		for (int i=0; i<threadCount; i++) {
			FrameDrawer drawer = new FrameDrawer();
			Thread drawerThread = new Thread(drawer);
			drawerThread.start();
			drawerThreads.add(drawerThread);
			drawers.add(drawer);
		}
		
		// Create new audio slots
		for (int i=0; i<slotCount; i++) {
			FrameSlot slot = new FrameSlot();
			frameSlots.add(slot);
		}
		
		// Start needed information
		try {
			grabber.start();
			if (eventHandler != null) {
				Message playStartMsg = eventHandler.obtainMessage(STREAM_SUCCESS, channelId, 0, 0);
				eventHandler.sendMessage(playStartMsg);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// Ends the drawer threads already started and frees the grabber.
			running = false;
			try {
				grabber.release();
			} catch (Exception releaseException) {
				releaseException.printStackTrace();
			}
			if (eventHandler != null) {
				Message failImageMsg = eventHandler.obtainMessage(STREAM_FAIL, channelId, -3, 0);
				eventHandler.sendMessage(failImageMsg);
			}
			return;
		}

		// Playback state
		int nSecond = -1;
		AudioPlayer audioPlayer = null;
		Thread audioThread = null;
		long currentFrame = 0;
		int lastDrawer = 0;
		
		// Everytime frame arrives
		FrameDetectingLoop:
		while(running){
			try{
				Frame frame = null;
				// While paused, frame stays null and the null branch is taken without counting.
				if (paused) {
					// Sleep here instead of grabbing
					try {
						Thread.sleep(100);
					} catch (InterruptedException exception) {
						exception.printStackTrace();
					}
				} else {
					frame = grabber.grabFrame();
				}
				
				// If we got frame, just handle it!
				if (frame != null) {
					// Read the total duration once it is known
					if (durationMsec == 0) {
						// Microseconds become milliseconds, for example 90,000,000 becomes 90000.
						// While the length is unknown it stays 0 and is re-read on every frame.
						durationMsec = (int)(grabber.getLengthInTime()/1000);
					}
					
					// Recording runs NONE, START, RECORDING, END, then back to NONE (from START
					// when the recorder cannot start). Changes happen only on the grab thread, one
					// step per arriving frame, and when the loop ends. END continues into default,
					// which does nothing.
					switch (recordState) {
					case RECORDING:
						recorder.record(frame);
						break;
					case START:
						startRecorder();
						break;
					case END:
						stopRecorder();
					default:
						// Do nothing here if it's in NONE
						break;
					}
					nullCount = 0;
					
					// Get the current frame timestamp in microseconds
					long defaultTimestamp = 0;
					long sec = 0;
					if (frame.image != null) { // video
						defaultTimestamp = grabber.getTimestamp();
						// Timestamps are in microseconds, for example 12,345,678 gives sec 12.
						sec = defaultTimestamp/1000000;
						
						nullCount = 0;
					} else { // audio
						avutil.AVFrame av = (avutil.AVFrame)frame.opaque;
						
						// The first audio frame fixes the sample rate and channel count for both
						// playback and recording.
						if (audioPlayer == null) {
							audioPlayer = new AudioPlayer();
							audioPlayer.sampleRate = grabber.getSampleRate();
							// Planar audio has one buffer per channel and only the first is queued.
							audioPlayer.channels = frame.samples.length == 1 ? frame.audioChannels : 1;
							audioThread = new Thread(audioPlayer);
							audioThread.start();
							
							audioChannels = frame.audioChannels;
							sampleRate = grabber.getSampleRate();
						}
						
						// Audio frames are dropped, without advancing writeIndex, until the player
						// thread has started its AudioTrack.
						if (audioPlayer != null && audioPlayer.playing == false) {
							// Do nothing here...
							nullCount = 0;
							continue;
						}
						
						// Resetting writeIndex to readIndex drops every queued audio slot at once.
						// Because the lag stays at most maxLag (40) before a write and slotCount
						// is 60, the writer never reaches a slot the reader has not played yet.
						if ((writeIndex - readIndex) > maxLag) {
							// Audio frame sync. If lagged audio frames are more than 40 frames,
							// then let's drop the audio frames here, so that it'll remove
							// the lag right away.
							writeIndex = readIndex;
						}
						
						FrameSlot slot = frameSlots.get(writeIndex%slotCount);
                        slot.sampleFormat = av.format();
						slot.channels = frame.audioChannels;
						// The slot is sized from the first buffer, so for planar formats only
						// samples[0] is copied.
						int nSamplesPerChannel = frame.samples[0].capacity();
						switch (av.format()) {
							case avutil.AV_SAMPLE_FMT_S16P:
							case avutil.AV_SAMPLE_FMT_S16:
								slot.kind = FrameSlot.TYPE_SHORT;
								if (slot.shorts == null) slot.shorts = new short[nSamplesPerChannel];
								if (slot.shorts.length != nSamplesPerChannel)
									slot.shorts = new short[nSamplesPerChannel];
									((ShortBuffer) frame.samples[0]).get(slot.shorts);
									break;
    						case avutil.AV_SAMPLE_FMT_FLTP:
    						case avutil.AV_SAMPLE_FMT_FLT:
    							slot.kind = FrameSlot.TYPE_FLOAT;
    							if (slot.floats == null) slot.floats = new float[nSamplesPerChannel];
    							if (slot.floats.length != nSamplesPerChannel)
    								slot.floats = new float[nSamplesPerChannel];
    								((FloatBuffer) frame.samples[0]).get(slot.floats);
    								break;
    						case avutil.AV_SAMPLE_FMT_DBLP:
    						case avutil.AV_SAMPLE_FMT_DBL:
    							// Double samples are marked as float but not copied
    							slot.kind = FrameSlot.TYPE_FLOAT;
    							break;
    						case avutil.AV_SAMPLE_FMT_S32P:
    						case avutil.AV_SAMPLE_FMT_S32:
    							slot.kind = FrameSlot.TYPE_INT;
    							if (slot.ints == null) slot.ints = new int[nSamplesPerChannel];
    							if (slot.ints.length != nSamplesPerChannel)
    								slot.ints = new int[nSamplesPerChannel];
    								((IntBuffer) frame.samples[0]).get(slot.ints);
    								break;
    						case avutil.AV_SAMPLE_FMT_U8P:
    						case avutil.AV_SAMPLE_FMT_U8:
    							slot.kind = FrameSlot.TYPE_BYTE;
    							if (slot.bytes == null) slot.bytes = new byte[nSamplesPerChannel];
    							if (slot.bytes.length != nSamplesPerChannel)
    								slot.bytes = new byte[nSamplesPerChannel];
    								((ByteBuffer) frame.samples[0]).get(slot.bytes);
    								break;
    						default:
    							break;
                        }
						
						// Update the current cramming point
						writeIndex++;
						// Same wraparound guard as the reader's, so the slot index never goes
						// negative.
						if (writeIndex<0) writeIndex = 0;
						nullCount = 0;
						continue;
					}

					// Post the time update message
					if(nSecond != (int)sec){
						nullCount = 0;
						nSecond = (int)sec;
						if (eventHandler!=null){
							Message timeUpdatedMessage = Message.obtain(eventHandler,
									STREAM_TIME_UPDATED,
									(int)sec,
									(int)((defaultTimestamp%1000000)/1000));
							timeUpdatedMessage.sendToTarget();
						}
					}
					currentMsec = (int)(defaultTimestamp/1000);
					
					// Try to draw video frame to the ready canvas
					for (int i=0; i<threadCount; i++) {
						FrameDrawer drawer = drawers.get(lastDrawer);
						
						// Update the frame information
						// 1. Frame rate
						// 2. Width
						// 3. Height
						if (currentFrame == 0) {
							frameRate = grabber.getFrameRate();
							frameWidth = grabber.getImageWidth();
							frameHeight = grabber.getImageHeight();
						}
						
						// Here. If the current drawer is available, then
						// just draw the new upcoming video frame
						if (drawer.image == null) {
							drawer.image = frame.image.clone();
							drawer.frameIndex = currentFrame;
							currentFrame++;
							lastDrawer++;
							if (lastDrawer >= threadCount) lastDrawer = 0;
							break;
						}

						// This drawer is busy, move to the next one
						lastDrawer++;
						if (lastDrawer >= threadCount) lastDrawer = 0;
					}
				} else {
					// If we're not paused, count the null frame.
					// We'll handle the null count here.
					if (paused == false) {
						nullCount++;
					}
					
					// After 30 null frames, report the end of the stream or a failure.
					Log.d("VR", "null=" + nullCount + " max=" + 30);
					// The counter resets on any grabbed frame, and paused iterations do not raise
					// it, so this takes 30 consecutive empty grabs (failing ones count too).
					if (nullCount >= 30) {
						// Check the current information
						boolean lengthUnknown = false;
						boolean forwardSeek = false;
						
						if (grabber.getLengthInFrames() == 0) {
							lengthUnknown = true;
						}
						
						// Less than one second of frames left counts as the end, for example 900
						// frames at 30 fps with frame number 871 or more.
						if ((grabber.getLengthInFrames()-grabber.getFrameNumber()) < grabber.getFrameRate()) {
							forwardSeek = true;
						}
						
						// STREAM_END needs a known length; live streams report length 0 and always
						// end with STREAM_FAIL -4.
						if (lengthUnknown == false && forwardSeek == true) {
							if (eventHandler != null) {
								Message msg = Message.obtain(eventHandler, STREAM_END, 0, 0);
								msg.sendToTarget();
							}
							break;
						}

						if (eventHandler != null) {
							Message noFrameMsg = eventHandler.obtainMessage(STREAM_FAIL, channelId, -4, 0);
							eventHandler.sendMessage(noFrameMsg);
						}
						break;
					}
				}
			} catch(Exception exception){
				exception.printStackTrace();
				// A grab or record that keeps failing ends the stream as 30 empty grabs do.
				if (++nullCount >= 30) {
					if (eventHandler != null) {
						Message failMsg = eventHandler.obtainMessage(STREAM_FAIL, channelId, -4, 0);
						eventHandler.sendMessage(failMsg);
					}
					break;
				}
			}
		}
		
		// The loop also ends by break, so the drawer and audio threads are told to stop here
		running = false;
		
		// Finish a recording still running, so its mp4 file is closed
		if (recordState == RecordState.RECORDING) recordState = RecordState.END;
		stopRecorder();
		
		// Stop the grabber
		try{
			grabber.stop();
			grabber.release();
		} catch(Exception exception){
			exception.printStackTrace();
		}
		
		// Wait for the drawers
		for (int i=0; i<threadCount; i++) {
			Thread thread = drawerThreads.get(i);
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
		}
		drawerThreads.clear();
		drawers.clear();

		// Wait for the audio player
		if (audioThread != null) {
			try {
				audioThread.join();
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}
		
		// Slots are cleared only after the audio thread has been joined, so the reader never
		// indexes an empty list.
		frameSlots.clear();
	}
	
	/**
	 * Audio playing activation
	 * @param audioPlay 오디오 사용 여부
     */
	public void setAudioPlay(boolean audioPlay) {
		this.audioPlay = audioPlay;
	}
	
	/**
	 * Channel ID passed with the posted messages
	 * @param channelId channel ID
     */
	public void setChannelID(int channelId) {
		this.channelId = channelId;
	}
	
	/**
	 * Parameters for posting state changes
	 * @param eventHandler handler receiving the stream messages
     */
	public void setEventHandler(Handler eventHandler) {
		this.eventHandler = eventHandler;
	}
	
	/**
	 * Parameters for exploiting multiple drawer threads
	 * @param maxThread maxThread
     */
	public void setMaxThread(int maxThread) {
		this.threadCount = maxThread;
	}
	
	/**
	 * Parameter for stream format
	 * @param streamFormat streamFormat
     */
	public void setStreamFormat(String streamFormat) {
		this.streamFormat = streamFormat; 
	}
	
	/**
	 * Parameter for stream source URL.
	 * @param streamUrl streamUrl
     */
	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * 비디오 뷰
	 * @param videoView videoView
     */
	public void setVideoView(DrawSurfaceView videoView) {
		this.videoView = videoView;
	}
	
	public void startSimpleRecording() {
		// Recording can only be requested from NONE, so repeated calls while recording are
		// ignored.
		if (recordState != RecordState.NONE) return;
		recordState = RecordState.START;
	}
	
	public void stopSimpleRecording() {
		// Stopping is accepted only once the recorder is running; a START not yet picked up by the
		// grab loop stays pending.
		if (recordState != RecordState.RECORDING) return;
		recordState = RecordState.END;
	}
	
	/**
	 * Ask the decoding loop and the worker threads to stop.
	 */
	public void stop() {
		running = false;
		paused = false;
	}
}
