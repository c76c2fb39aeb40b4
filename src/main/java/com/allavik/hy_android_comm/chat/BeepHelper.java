/*
 * Plays short send and receive sounds from raw resources through one shared SoundPool. The pool is
 * created lazily with the application context, so the singleton holds no activity.
 */
package com.allavik.hy_android_comm.chat;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.allavik.hy_android_comm.R;

public class BeepHelper {

	private SoundPool mSoundPool;
	private int mSendBeepId;
	private int mRecvBeepId;
	private static Context mContext;
	
	private static BeepHelper mInstance;
	public static BeepHelper getInstance(Context context) {
		if (mInstance == null) {
			// Must be set before the constructor runs, because the constructor reads this static
			// field to load both sounds.
			mContext = context.getApplicationContext();
			mInstance = new BeepHelper();
		}
		return mInstance;
	}

	public BeepHelper() {
		// Up to 10 sounds can play at the same time.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mSendBeepId = mSoundPool.load(mContext, R.raw.sent_message, 1);
		mRecvBeepId = mSoundPool.load(mContext, R.raw.recv_message, 1);
	}

	public void playSendBeep() {
		mSoundPool.play(mSendBeepId, 1, 1, 1, 0, 1);
	}

	public void playRecvBeep() {
		mSoundPool.play(mRecvBeepId, 1, 1, 1, 0, 1);
	}
}
