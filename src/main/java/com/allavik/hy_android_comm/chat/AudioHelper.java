/*
 * Records voice clips to AMR files and plays them back, as a lazily created singleton. startRecord
 * sets up a MediaRecorder that writes to a temp file and then drives two loops: a Handler loop
 * samples amplitude every 200 ms for volume callbacks, and a Timer fires once a second to report
 * the seconds left and to finish the recording at the 60-second limit. stopRecord tears both loops
 * down. cancelRecord then deletes the file, while finishRecord reports its duration and path.
 * Playback keeps at most one MediaPlayer and polls its position every 500 ms until that player is
 * replaced or released.
 */
package com.allavik.hy_android_comm.chat;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.allavik.hy_android_comm.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AudioHelper {
	
	/**
	 * In milliseconds. Used as the recorder's own limit, as the cutoff for the tick and volume
	 * loops, and to clamp the reported duration.
	 */
	public static final int MAX_RECORD_LENGTH	= 60000;
	public static final int PLAY_FAILED 		= 0;
	public static final int PLAY_SUCCESS		= 1;
	
	private static final int RECORD_DELAY		= 200;
	/**
	 * Amplitude divisor for the decibel estimate in updateMicStatus.
	 */
	private static final int VI_BASE			= 600;
	
	private static AudioHelper mInstance;
	
	private Context mContext;
	private OnRecordListener mRecordListener;
	/**
	 * Both handlers bind to the looper of the thread that constructs this object, so everything
	 * posted to them runs on that thread.
	 */
	private Handler mHandler = new Handler();
	private Handler mRecordHandler = new Handler();
	private MediaPlayer mPlayer;
	private MediaRecorder mRecorder;
	private Timer mRecordTimer;
	private String mRecordOutPath;
	private long mStartRecordTime;
	
	
	/**
	 * The context from the first call is kept for the singleton's lifetime, and later contexts are
	 * ignored.
	 */
	public static AudioHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AudioHelper(context);
		}
		return mInstance;
	}
	
	public AudioHelper(Context context) {
		mContext = context;
	}
	
	public boolean startRecord(String cachePath, OnRecordListener listener) {
		if (!AppUtils.checkSDCard()) {
			return false;
		}
		mRecordListener = listener;
		mTick = 0;
		// A non-null recorder means a recording is already running, so a second start is refused
		// and returns false.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					// Releasing the recorder here lets a later startRecord create a fresh one.
					stopRecord();
					
					if (mRecordListener != null) {
						mRecordListener.onRecordError();
					}
				}
				
			});
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String tempName = sdf.format(new Date(System.currentTimeMillis()));
				// The timestamp is only a prefix, because createTempFile appends a unique part, so
				// two recordings started in the same second still get distinct files.
				File path = File.createTempFile(tempName, ".amr", new File(cachePath));
				path.deleteOnExit();
				mRecordOutPath = path.getAbsolutePath();
				mRecorder.setOutputFile(mRecordOutPath);
				mRecorder.setMaxDuration(MAX_RECORD_LENGTH);
				mRecorder.prepare();
				mRecorder.start();
				
				// Taken after start() so that the tick countdown and the returned duration measure
				// actual recording time.
				mStartRecordTime = System.currentTimeMillis();
				mRecordTimer = new Timer();
				// Runs immediately and then every second on the Timer's own thread, not on the
				// handler's thread.
				mRecordTimer.schedule(new TickTask(), 0, 1000);
				updateMicStatus();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("RecordExcep", e.getMessage());
				mRecorder.release();
				mRecorder = null;
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Every step checks for null, so repeated calls are harmless. Returns the milliseconds since
	 * the last start even when no recording was active.
	 */
	public long stopRecord() {
		if (mRecorder != null) {
			try {
				// stop() throws if no audio has been captured yet, for example right after start.
				// The exception is swallowed so that the recorder is still reset and released.
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
		mRecordHandler.removeCallbacks(mUpdateVolumeRunnable);
		if (mRecordTimer != null) {
			mRecordTimer.cancel();
			mRecordTimer = null;
		}
		return System.currentTimeMillis() - mStartRecordTime;
	}
	
	public void cancelRecord() {
		stopRecord();
		if (mRecordOutPath != null) {
			File f = new File(mRecordOutPath);
			if (f.exists()) {
				f.delete();
			}
			mRecordOutPath = null;
		}
	}
	
	public void finishRecord() {
		long duration = stopRecord();
		if (mRecordOutPath != null) {
			if (mRecordListener != null) {
				// The tick task may fire slightly after the limit. For example, a recording that
				// ran 61200 ms is reported as 60000.
				if (duration > MAX_RECORD_LENGTH) {
					duration = MAX_RECORD_LENGTH;
				}
				mRecordListener.onRecordCompletion(duration, mRecordOutPath);
			}
			mRecordOutPath = null;
		}
	}
	
	private int mTick = 0;
	private void updateMicStatus() {
        if (mRecorder != null) {
        	// Example: a max amplitude of 6000 gives ratio 10 and 20 dB. Anything below 1200 gives
        	// ratio 0 or 1 and reports 0 dB.
        	int ratio = mRecorder.getMaxAmplitude() / VI_BASE;
            double db = 0;// 分贝
            if (ratio > 1) {
                db = 20 * Math.log10(ratio);
            }
            
            if (mRecordListener != null) {
            	mRecordListener.onRecordVolumeChanged(db);
            }
            // Rescheduling stops once mTick reaches 300, since 300 × 200 ms = 60000 ms. The loop
            // also ends when stopRecord nulls the recorder.
            if (mTick * RECORD_DELAY < MAX_RECORD_LENGTH) {
	            mRecordHandler.postDelayed(mUpdateVolumeRunnable, RECORD_DELAY);
            }
            mTick ++;
        }
	}
	
	private Runnable mUpdateVolumeRunnable = new Runnable() {
		
		@Override
		public void run() {
			updateMicStatus();
		}
		
	};
	
	/**
	 * Prepares a throwaway player asynchronously and reports the length in whole seconds,
	 * truncated, so 2900 ms gives 2. If setDataSource throws, the listener is never called.
	 */
	public void getAudioDuration(String path, final OnGetAudioDuration listener) {
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			player.setDataSource(path);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					int time = mediaPlayer.getDuration() / 1000;
					
					if (listener != null) {
						listener.onGetDuration(time);
					}
					
					mediaPlayer.release();
				}
			});
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
		}
	}
	
	/**
	 * Any current playback is stopped and its player discarded. This also ends that player's
	 * progress loop, because the loop checks player identity.
	 */
	public void playRecord(String path, final OnPlayListener listener) {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		} else {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = new MediaPlayer();
		}
		
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Polling ends once mPlayer is replaced, or set to null by completion or
						// stopPlaying.
						if (mPlayer == mp) {
							if (listener != null) {
								listener.onPlayProgress(mPlayer.getCurrentPosition());
							}
							
							mHandler.postDelayed(this, 500);
						}
					}
				});
			}
		});
		
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopPlaying();
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (listener != null) {
							listener.onPlayCompletion(PLAY_FAILED);
						}
					}
				});
				return false;
			}
		});
		
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion releases the player itself, so a later stopPlaying finds null and
				// does nothing.
				mp.release();
				mPlayer = null;
				
				if (listener != null) {
					listener.onPlayCompletion(PLAY_SUCCESS);
				}
			}
		});
		
		try {
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(path);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			mPlayer = null;
			// The failure is posted through the handler, so the caller always hears about it after
			// playRecord has returned.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (listener != null) {
						listener.onPlayCompletion(PLAY_FAILED);
					}
				}
			});
		}
	}
	
	public void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public interface OnRecordListener {
		public void onRecordCompletion(long duration, String path);
		public void onRecordError();
		public void onRecordVolumeChanged(double volume);
		/**
		 * Receives the whole seconds remaining and is called from the Timer thread, while
		 * onRecordVolumeChanged runs on the handler thread.
		 */
		public void onRecordTick(int ticks);
	}
	
	public interface OnPlayListener {
		public void onPlayProgress(int currentTime);
		public void onPlayCompletion(int result);
	}
	
	public interface OnGetAudioDuration {
		public void onGetDuration(int duration);
	}
	
	class TickTask extends TimerTask {
		
		@Override
		public void run() {
			if (mRecordListener == null) {
				return;
			}
			
			// Example: after 45500 ms, (60000 − 45500) / 1000 gives 14 seconds left. At 0 or
			// below, finishRecord is posted to the handler so that recorder teardown runs on its
			// thread rather than on the timer thread.
			int tick = (int) ((MAX_RECORD_LENGTH - (System.currentTimeMillis() - mStartRecordTime)) / 1000);
			if (tick > 0) {
				if (mRecordListener != null) {
					mRecordListener.onRecordTick(tick);
				}
			} else {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						finishRecord();
					}
				});
			}
		}
		
	}
}
