/*
 * Exercises the customer service chat of the logged-in user, group 7000 on the replacement server,
 * through the real ChatActivity and its ChatFragment. Each test opens the chat, waits until a
 * known message from the server's history is listed, then acts through views, activity results or
 * touch events. It checks three places: the fragment's item list, the row views built from the
 * adapter, and what the server recorded. Voice tests run the chat library instrumented, so its
 * timers follow the looper clock that idle() advances. This is how a 60-second hold takes almost
 * no real time.
 */
package com.allavik.homemaking.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.homemaking.R;
import com.allavik.homemaking.TestSupport;
import com.allavik.homemaking.provider.MessageHelper;
import com.allavik.homemaking.provider.VoiceCacheHelper;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.ServiceMessage;
import com.allavik.homemaking.service.MessageEntity;
import com.allavik.hy_android_comm.chat.ChatFragment;
import com.allavik.hy_android_comm.chat.ChatItemData;
import com.allavik.hy_android_comm.chat.ChatItemView;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import stubserver.ReplacementServer;

/** Chat with customer service: history and older pages, sending a text, a picture, a voice message, playing one. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * These bytes start with the AMR file header. They are written over a recorded file so the
	 * uploaded voice has content.
	 */
	private static final byte[] AMR = "#!AMR\n0123456789".getBytes();
	private ReplacementServer server;
	/**
	 * Set by open() or by the test itself. The helpers below read the fragment and views from it.
	 */
	private ChatActivity chat;

	@Before
	public void setUp() {
		// This must come first, since it resets the server and clears the app singletons.
		server = TestSupport.start();
		// ChatFragment asks for a new layout after every layout: frames must come at a pace, not at once
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// The chat screen reaches the server through WorkService, so the binder is registered
		// before any activity is built.
		TestSupport.bindWorkService();
		TestSupport.login(server, "13800000001");
		// The camera path relies on the media store, and Robolectric provides none, so one is
		// registered here.
		TestSupport.mediaStore();
	}

	/** Opens the chat as the chat tab and the title-bar menu do, and waits for the server's history. */
	private ChatFragment open(final String last) {
		// setup() runs create, start and resume, which triggers the history request.
		chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// The wait is on a message known to be in the server's history, so when it returns that
		// page has been listed.
		TestSupport.waitFor(() -> find(last) != null);
		return fragment();
	}

	private ChatFragment fragment() {
		// The chat is hosted as a fragment in R.id.content.
		return (ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private ChatItemData find(String text) {
		// A message is matched by the text of its message field. Picture and voice items with no
		// text never match.
		return find(i -> i.message != null && text.equals(i.message.toString()));
	}

	private ChatItemData find(Predicate<ChatItemData> p) {
		List<ChatItemData> list = fragment().getMessageList();
		// The list is null until the fragment has loaded one, and then no item is found.
		for (int i = 0; list != null && i < list.size(); i++) {
			if (p.test(list.get(i))) return list.get(i);
		}
		return null;
	}

	private ChatItemData last() {
		List<ChatItemData> list = fragment().getMessageList();
		// Fails if the list is empty. The callers use it only after adding an item.
		return list.get(list.size() - 1);
	}

	/** The row the list shows for an item, with the fragment's click handlers. */
	private ChatItemView.MessageHolder row(ChatItemData item) {
		ListView list = (ListView) chat.findViewById(com.allavik.hy_android_comm.R.id.msg_list);
		// With a null convertView the adapter builds a fresh row, bound to the item's current
		// state. This needs the item to be in the list, since indexOf gives −1 otherwise.
		View view = list.getAdapter().getView(fragment().getMessageList().indexOf(item), null, list);
		// The row keeps its holder as the view tag, and the holder's views carry the fragment's
		// click handlers.
		return (ChatItemView.MessageHolder) view.getTag();
	}

	private JsonObject lastSent() {
		// These are the messages the server stored for group 7000. The newest is last.
		List<JsonObject> messages = server.messages(7000);
		return messages.get(messages.size() - 1);
	}

	private void waitSent(final ChatItemData item) {
		// A send ends as either success or failure. Only success passes.
		TestSupport.waitFor(() -> item.status != ChatItemData.MESSAGE_STATUS.STATUS_SENDING);
		assertEquals(ChatItemData.MESSAGE_STATUS.STATUS_SUCCESS, item.status);
	}

	/** Lets time pass: the looper's for AudioHelper (instrumented, see @Config), the clock's for ChatActivity's half-second rule. */
	private static void idle(long ms) throws InterruptedException {
		// Below one second the test also sleeps in real time, because the half-second rule reads
		// the wall clock. Long holds such as 51 s or 60 s only advance the looper and take no real
		// time.
		if (ms < 1000) Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(View target, int action, float y) {
		// Every event has time 0 and x = 10. Only the action and y vary.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
		// The down goes to the button. The move and the up go to the activity with a null target,
		// which is how the fingers leaving the button is simulated.
		if (target != null) target.dispatchTouchEvent(event);
		else chat.dispatchTouchEvent(event);
	}

	@Test
	public void historyOlderPageAndText() {
		// 20 messages fill the first page. open() waits for the oldest of them.
		for (int i = 0; i < 20; i++) server.sendText(7000, "消息" + i);
		ChatFragment fragment = open("消息0");
		assertEquals(20, fragment.getMessageList().size());

		// pulling the list down to its top asks for the page before the oldest shown
		ListView list = (ListView) chat.findViewById(com.allavik.hy_android_comm.R.id.msg_list);
		list.setSelection(0);
		// The listener is called directly, with the list at its top, as if a fling had just
		// stopped there.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> find("我想预约钟点工。") != null);
		// 20 + the 2 seeded older messages = 22. One of the seeded ones is the user's own, which
		// shows as outgoing.
		assertEquals(22, fragment.getMessageList().size());
		assertEquals(ChatItemView.MESSAGE_OUTGOING, find("我想预约钟点工。").messageType);
		assertEquals(ChatItemView.MESSAGE_INCOMING, fragment.getMessageList().get(0).messageType);

		EditText edit = (EditText) chat.findViewById(R.id.edit);
		edit.setText("请问明天有空吗");
		chat.findViewById(R.id.send_btn).performClick();
		ChatItemData sent = find("请问明天有空吗");
		// The item is added at once as sending, before the server answers, with its progress bar
		// showing.
		assertEquals(ChatItemData.MESSAGE_STATUS.STATUS_SENDING, sent.status);
		assertEquals(View.VISIBLE, row(sent).mStatusBar.getVisibility());
		waitSent(sent);
		assertEquals(View.GONE, row(sent).mStatusBar.getVisibility());
		assertEquals("请问明天有空吗", lastSent().get("contentText").getAsString());
		// The sender is user 1, the seeded user logged in by setUp.
		assertEquals(1, lastSent().get("fromUserId").getAsLong());
		// The input field is emptied after the send.
		assertEquals(0, edit.length());
	}

	@Test
	public void ownMessageOfAnotherTypeInTheStoreIsSkippedOnResume() {
		// The controller is kept so the screen can later be paused and resumed.
		ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class).setup();
		chat = screen.get();
		TestSupport.waitFor(() -> find("我想预约钟点工。") != null);
		MessageEntity own = new MessageEntity();
		own.setId(99999);
		// Type 2 is neither a text nor a picture nor a voice, the types this file sends (3 for a
		// picture, 4 for voice).
		own.setMessageType(2);
		own.setFromUserId(1);
		own.setToGroupId(7000);
		own.setCreatedDate("2030-01-01 10:00:00");
		// The message goes into the device's message store only. The server never sees it.
		MessageHelper.getInstance(chat).writeMessage(own, 1);
		// The write to the store runs on the AsyncTask pool, so the test waits for it before
		// resuming.
		TestSupport.waitForRequests();
		// A reference to the current list is kept. Resuming replaces it with a newly read list,
		// which is the change waited for below.
		final List<ChatItemData> shown = fragment().getMessageList();
		screen.pause().resume();
		TestSupport.waitFor(() -> fragment().getMessageList() != shown);
		// Same size as before: the stored type-2 message from user 1 adds no row.
		assertEquals(shown.size(), fragment().getMessageList().size());
	}

	@Test
	public void olderPageWithoutMessageListLeavesTheList() throws Exception {
		ChatFragment fragment = open("我想预约钟点工。");
		int shown = fragment.getMessageList().size();
		Field instance = MemberUtils.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The MemberUtils singleton is replaced through its private static field. start() clears
		// it again before the next test.
		instance.set(null, new MemberUtils() {
			@Override
			public void getServiceMessage(String prevDate, String nextDate, OnAppRequestFinished listener) {
				// The answer comes synchronously, with a message group but no message list.
				listener.onAppRequestFinished(200, null, new Gson().fromJson("{messageGroup:{id:7000}}", ServiceMessage.class));
			}
		});
		ListView list = (ListView) chat.findViewById(com.allavik.hy_android_comm.R.id.msg_list);
		list.setSelection(0);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Because the answer is synchronous, the list can be checked at once, with no wait.
		assertEquals(shown, fragment.getMessageList().size());
	}

	/** A JPEG as a camera or the gallery holds it. */
	private static File picture(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		// An all-black w × h image, encoded as JPEG.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** The uploaded full picture of the last message, as the server stores it. */
	private BufferedImage uploaded() throws Exception {
		String url = lastSent().get("contentImageUrl").getAsString();
		// Only pictures stored under the server's static address are read back. The path after the
		// host names the stored file.
		assertTrue(url, url.startsWith("http://static.hm-service.example:80/"));
		return ImageIO.read(new ByteArrayInputStream(server.file(url.substring("http://static.hm-service.example:80".length()))));
	}

	@Test
	public void pictureFromGalleryAndCamera() throws Exception {
		// The other side sends a 300 × 200 picture, and then a text so that open() has something
		// to wait for.
		server.sendImage(7000, Files.readAllBytes(picture(new File(AppUtils.getCacheDir("/DCIM/"), "in.jpg"), 300, 200).toPath()));
		server.sendText(7000, "请看图片");
		open("请看图片");
		ShadowActivity shadow = shadowOf(chat);

		chat.findViewById(R.id.panel_btn).performClick();
		// The picture button opens the gallery, which is an ACTION_PICK for a result.
		chat.findViewById(R.id.btnPicture).performClick();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File gallery = picture(new File(AppUtils.getCacheDir("/DCIM/"), "photo.jpg"), 640, 480);
		// The gallery answers with a file URI to a 640 × 480 JPEG.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		ChatItemData picture = last();
		assertEquals(ChatItemView.MEDIA_IMAGE, picture.mediaType);
		waitSent(picture);
		// 3 is the messageType the server stores for a picture.
		assertEquals(3, lastSent().get("messageType").getAsInt());
		assertTrue(uploaded() != null);

		chat.findViewById(R.id.btnCamera).performClick();
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes its JPEG, 1600 × 1200, to the path given in EXTRA_OUTPUT, and returns
		// no data.
		picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1600, 1200);
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		final ChatItemData photo = last();
		assertTrue(photo != picture);
		waitSent(photo);
		// 1600 × 1200 scaled to fit 800 × 800 gives 800 × 600, so the width is 800.
		assertEquals(800, uploaded().getWidth()); // scaled to fit 800 x 800

		// a tap on a picture opens it in the photo viewer, the other side's one fetched from the server
		View viewer = chat.findViewById(com.allavik.hy_android_comm.R.id.photoImage);
		row(photo).mItemImage.performClick();
		// The user's own photo is local, so the viewer shows at once.
		assertEquals(View.VISIBLE, viewer.getVisibility());
		viewer.setVisibility(View.GONE);
		ChatItemData incoming = find(i -> i.mediaType == ChatItemView.MEDIA_IMAGE && i.messageType == ChatItemView.MESSAGE_INCOMING);
		// The incoming picture's full size is a remote http address, so the viewer shows only
		// after the fetch, which is why there is a wait below.
		assertEquals("http", incoming.bigImage.getScheme());
		row(incoming).mItemImage.performClick();
		TestSupport.waitFor(() -> viewer.getVisibility() == View.VISIBLE);
	}

	@Test
	@Config(instrumentedPackages = "com.allavik.hy_android_comm.chat")
	public void holdToTalkCountsDownAndSendsVoice() throws Exception {
		open("我想预约钟点工。");
		// This switches the input from the text field to the hold-to-talk button.
		chat.findViewById(R.id.switch_btn).performClick();
		View voice = chat.findViewById(R.id.voice_btn);
		assertEquals(View.VISIBLE, voice.getVisibility());
		touch(voice, MotionEvent.ACTION_DOWN, 1000);
		// 600 ms is past the half second needed before a recording starts.
		idle(600);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.recording_tip).getVisibility());
		// Exactly one file in the voice cache is the recording just begun.
		File[] recorded = new File(VoiceCacheHelper.getCacheDir()).listFiles();
		assertEquals(1, recorded.length);
		Files.write(recorded[0].toPath(), AMR);

		// the last ten seconds are counted down
		final TextView tip = (TextView) chat.findViewById(R.id.record_tip_text);
		assertEquals(chat.getString(R.string.swipe_up_release), tip.getText().toString());
		// 600 ms + 51 s is about 51.6 s of holding, which is inside the last ten seconds of a 60 s
		// recording.
		idle(51000);
		TestSupport.waitFor(() -> !tip.getText().toString().equals(chat.getString(R.string.swipe_up_release)));
		// The seconds left are taken from the tip's digits, and the whole text must match the
		// formatted countdown string.
		int left = Integer.parseInt(tip.getText().toString().replaceAll("\\D", ""));
		assertTrue(left <= 9 && tip.getText().toString().equals(chat.getString(R.string.left_record_time, left)));

		touch(null, MotionEvent.ACTION_UP, 1000);
		ChatItemData item = last();
		assertEquals(ChatItemView.MEDIA_AUDIO, item.mediaType);
		waitSent(item);
		JsonObject sent = lastSent();
		assertEquals(4, sent.get("messageType").getAsInt());
		// The length is about 60 − left − 1, with a tolerance of 1. For example, with left = 8 it
		// must be 50 to 52.
		assertEquals(60 - left - 1, sent.get("messageVoiceLength").getAsInt(), 1);
		assertEquals(sent.get("messageVoiceId").getAsLong(), item.voiceId);
		// The voice cache records, for user 1 and group 7000, the recorded file under the voice id
		// the server gave.
		assertEquals(recorded[0].getPath(), VoiceCacheHelper.getInstance(chat).getVoiceInfoByVoiceId(1, 7000, item.voiceId).voicePath);
	}

	@Test
	@Config(instrumentedPackages = "com.allavik.hy_android_comm.chat")
	public void swipeUpCancelsAndSixtySecondsEndRecording() throws Exception {
		open("我想预约钟点工。");
		// Both counts are taken before the gestures, so each step can be checked against them.
		int rows = fragment().getMessageList().size(), sent = server.messages(7000).size();
		chat.findViewById(R.id.switch_btn).performClick();
		TextView voice = (TextView) chat.findViewById(R.id.voice_btn);
		float delta = chat.getResources().getDimension(R.dimen.cancel_recording_delta);
		touch(voice, MotionEvent.ACTION_DOWN, 1000);
		idle(600);
		File recorded = new File(VoiceCacheHelper.getCacheDir()).listFiles()[0];
		// The finger moves to 10 + delta px above the down point, beyond the cancel distance, and
		// the button asks the user to release.
		touch(null, MotionEvent.ACTION_MOVE, 990 - delta);
		assertEquals(chat.getString(R.string.voice_btn_release), voice.getText().toString());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.record_release_tip).getVisibility());
		touch(null, MotionEvent.ACTION_UP, 990 - delta);
		// Releasing there cancels, and the recording's file is deleted.
		assertFalse(recorded.exists());
		assertEquals(chat.getString(R.string.voice_btn_press), voice.getText().toString());

		// a press shorter than half a second records nothing
		touch(voice, MotionEvent.ACTION_DOWN, 1000);
		// A 300 ms hold is under half a second.
		idle(300);
		touch(null, MotionEvent.ACTION_UP, 1000);
		idle(600);
		// No file is left, and no row is added.
		assertEquals(0, new File(VoiceCacheHelper.getCacheDir()).listFiles().length);
		assertEquals(rows, fragment().getMessageList().size());

		// held on, the recording ends by itself at the limit of 60 seconds
		touch(voice, MotionEvent.ACTION_DOWN, 1000);
		idle(600);
		Files.write(new File(VoiceCacheHelper.getCacheDir()).listFiles()[0].toPath(), AMR);
		// At 60.6 s of holding, the recording ends by itself without an up event.
		idle(60000);
		TestSupport.waitFor(() -> fragment().getMessageList().size() == rows + 1);
		waitSent(last());
		assertEquals(sent + 1, server.messages(7000).size());
		// The stored length is capped at 60.
		assertEquals(60, lastSent().get("messageVoiceLength").getAsInt());
	}

	@Test
	public void tapPlaysVoiceFetchedIntoCache() throws Exception {
		// The other side sends a voice of length 3, and the server's answer carries its id.
		long voiceId = server.sendVoice(7000, AMR, 3).get("messageVoiceId").getAsLong();
		server.sendText(7000, "听一下");
		open("听一下");
		// Every source reports 3000 ms of duration and no preparation delay, so the player can
		// prepare the fetched file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		final ChatItemData voice = find(i -> i.mediaType == ChatItemView.MEDIA_AUDIO);
		assertEquals(voiceId, voice.voiceId);
		// The audio path stays null until the file has been fetched.
		assertNull(voice.audio);
		row(voice).mMessageBody.performClick();
		TestSupport.waitFor(() -> voice.audio != null);
		// The cached file holds exactly the bytes the server was sent.
		assertArrayEquals(AMR, Files.readAllBytes(new File(voice.audio).toPath()));
		assertEquals(voice.audio, VoiceCacheHelper.getInstance(chat).getVoiceInfoByVoiceId(1, 7000, voiceId).voicePath);
	}

	@Test
	public void sendFailuresMarkRows() throws Exception {
		open("我想预约钟点工。");
		server.reset(); // the user's token is no longer valid
		EditText edit = (EditText) chat.findViewById(R.id.edit);
		edit.setText("在吗");
		chat.findViewById(R.id.send_btn).performClick();
		final ChatItemData text = find("在吗");
		// The text row is marked as failed, and its failure icon shows.
		TestSupport.waitFor(() -> text.status == ChatItemData.MESSAGE_STATUS.STATUS_FAILED);
		assertEquals(View.VISIBLE, row(text).mStatusFailed.getVisibility());

		chat.findViewById(R.id.btnCamera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 100, 100);
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		final ChatItemData photo = last();
		TestSupport.waitFor(() -> photo.status == ChatItemData.MESSAGE_STATUS.STATUS_FAILED);
		// The picture fails with the toast asking the user to log in again.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Only the 2 seeded messages are on the server. Neither failed send reached it.
		assertEquals(2, server.messages(7000).size());
	}

	@Test
	public void securePictureAddressesAreFetched() {
		open("我想预约钟点工。");
		ChatItemData picture = new ChatItemData();
		picture.messageType = ChatItemView.MESSAGE_INCOMING;
		picture.mediaType = ChatItemView.MEDIA_IMAGE;
		// The same https address serves as both the thumbnail and the full picture.
		picture.thumbnailImage = picture.bigImage = Uri.parse("https://static.hm-service.example/message/1.jpg");
		picture.timeStamp = System.currentTimeMillis();
		// The item goes straight into the fragment, with no server involved.
		fragment().addMessage(picture);
		ImageView image = row(picture).mItemImage;
		// The image loader has started loading the thumbnail address into this row's image view.
		assertTrue(ImageLoader.getInstance().isInited() && String.valueOf(ImageLoader.getInstance().getLoadingUriForView(image)).startsWith(picture.thumbnailImage.toString()));
		image.performClick();
		// The indicator shows while the full picture is being fetched.
		assertEquals(View.VISIBLE, chat.findViewById(com.allavik.hy_android_comm.R.id.indicator).getVisibility());
	}
}
