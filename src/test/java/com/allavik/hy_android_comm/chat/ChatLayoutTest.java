/*
 * Checks that the chat screen's views and resources resolve under Robolectric: ChatItemView's two
 * holders, the views of the fragment_chat layout, the voice animation drawables and the
 * recv_message sound. It also checks that AudioHelper can start recording again after a failed
 * start, and after a stop that throws via the StopTooSoonRecorder shadow. The plain Application in
 * @Config keeps the app's own Application class out of these tests.
 */
package com.allavik.hy_android_comm.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavik.hy_android_comm.R;
import com.allavik.hy_android_comm.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;

/** The library's hand-written R numbers reach the resources the app's res/ defines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatLayoutTest {

	@Test
	public void pinnedLibraryResourcesResolve() throws Exception {
		// Wrapping the context in the app's AppTheme lets theme attributes used by the layouts
		// resolve during inflation.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				com.allavik.homemaking.R.style.AppTheme);

		ChatItemView item = new ChatItemView(context);
		ChatItemView.MessageHolder local = item.mLocalHolder;
		// The layout params type shows each holder's image sits inside a RelativeLayout.
		assertTrue(local.mItemImage.getLayoutParams() instanceof RelativeLayout.LayoutParams);
		assertTrue(item.mRemoteHolder.mItemImage.getLayoutParams() instanceof RelativeLayout.LayoutParams);
		assertTrue(local.mStatusBar != null && local.mStatusFailed != null && local.mItemText != null);

		// With a null root the inflated root itself is returned, so the cast checks that the
		// layout's root is a ResizeRelativeLayout.
		ResizeRelativeLayout chat = (ResizeRelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.fragment_chat, null);
		// Each cast also checks the view's type; a changed type would fail with ClassCastException
		// before the null checks.
		TextView title = (TextView) chat.findViewById(R.id.title);
		ImageButton back = (ImageButton) chat.findViewById(R.id.back_btn);
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		LinearLayout bar = (LinearLayout) chat.findViewById(R.id.tool_bar_content);
		LinearLayout panel = (LinearLayout) chat.findViewById(R.id.tool_panel_content);
		ImageView bg = (ImageView) chat.findViewById(R.id.background);
		ProgressBar indicator = (ProgressBar) chat.findViewById(R.id.indicator);
		PhotoView photo = (PhotoView) chat.findViewById(R.id.photoImage);
		assertTrue(title != null && back != null && list != null && bar != null && panel != null
				&& bg != null && indicator != null && photo != null && chat.findViewById(R.id.title_layout) != null);

		AnimationDrawable anim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.voice_local_anim);
		// The local voice animation is expected to have exactly 3 frames.
		assertEquals(3, anim.getNumberOfFrames());
		assertTrue(context.getResources().getDrawable(R.drawable.voice_remote_anim) instanceof AnimationDrawable);
		// The first 4 bytes of a RIFF file such as WAV are "RIFF", which shows the raw resource
		// holds that audio file.
		byte[] head = new byte[4];
		context.getResources().openRawResource(R.raw.recv_message).read(head);
		assertEquals("RIFF", new String(head, "US-ASCII"));
	}

	/** A recorder that, as a device does, throws when stopped before it got any audio. */
	@Implements(MediaRecorder.class)
	public static class StopTooSoonRecorder extends ShadowMediaRecorder {
		@Override
		@Implementation
		protected void stop() {
			// The shadow is only active in tests that list it in @Config(shadows = ...), as
			// recordingStoppedAtOnceIsReleased does.
			throw new RuntimeException("stop failed");
		}
	}

	/**
	 * A fresh temp folder per call keeps recordings of different tests apart, and the storage
	 * state is set to mounted first.
	 */
	private static String voiceDir() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Files.createTempDirectory("voice").toString();
	}

	@Test
	public void recordingStartsAgainAfterAFailedStart() throws Exception {
		AudioHelper audio = new AudioHelper(RuntimeEnvironment.getApplication());
		String dir = voiceDir();
		// A folder that does not exist is expected to make startRecord return false; the next
		// start in a real folder must still succeed, so the failed start must not leave state
		// behind.
		assertFalse(audio.startRecord(new File(dir, "missing").getPath(), null));
		assertTrue(audio.startRecord(dir, null));
		// Cancelling ends the recording so no recorder is left open after the test.
		audio.cancelRecord();
	}

	@Test
	@Config(shadows = StopTooSoonRecorder.class)
	public void recordingStoppedAtOnceIsReleased() throws Exception {
		AudioHelper audio = new AudioHelper(RuntimeEnvironment.getApplication());
		String dir = voiceDir();
		// With the throwing stop shadow active, the second start after cancelRecord is expected to
		// succeed, so an exception from stop must not leave the recorder held.
		assertTrue(audio.startRecord(dir, null));
		audio.cancelRecord();
		assertTrue(audio.startRecord(dir, null));
		audio.cancelRecord();
	}
}
