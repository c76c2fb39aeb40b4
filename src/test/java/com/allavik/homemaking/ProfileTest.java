/*
 * Covers my info and logout, editing the profile field by field, and replacing the portrait from
 * the camera or the gallery. These screens start child activities for a result: follow() builds
 * the child from the intent its parent started, and back() hands the child's result code and
 * intent to the parent, as the system would on return. setUp binds WorkService, which the logout
 * test uses to check that MQTT stops. jpeg() writes solid-colour 200×200 JPEGs that serve as the
 * camera photo and the cropped picture.
 */
package com.allavik.homemaking;

import static com.allavik.homemaking.AccountTest.fill;
import static com.allavik.homemaking.AccountTest.open;
import static com.allavik.homemaking.AccountTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.MessageService.MessageService;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.service.WorkService;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubserver.ReplacementServer;

/** My info, log out, edit my info (with a new portrait). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private ReplacementServer server;
	private WorkService service;

	@Before
	public void setUp() {
		server = TestSupport.start();
		service = TestSupport.bindWorkService();
	}

	/** Opens the activity the given one started for a result, answers it with what the opened one set. */
	static <T extends Activity> T follow(Activity from, Class<T> c) {
		// peek leaves the request queued, so back() can still take it once the child is done.
		return open(c, shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	static void back(Activity from, Activity to) {
		// Taking the request off the queue means each follow and back pair handles exactly one
		// child screen.
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(asked.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	@Test
	public void myInfoShowsTheUserAndLogoutClearsIt() {
		Application app = RuntimeEnvironment.getApplication();
		// The MessageService intent is bound to an instance built here, so the app's bind reaches
		// a real service.
		MessageService push = Robolectric.buildService(MessageService.class).create().get();
		Intent bind = new Intent(app, MessageService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), push.onBind(bind));
		User user = TestSupport.login(server, "13800000001");
		// Autologin and a running MQTT connection are set up first, so the logout can be shown to
		// clear both.
		SharedPreferencesHelper.getInstance(app).setBoolean("autologin_pref", true);
		service.startMqtt();
		TestSupport.waitFor(service::isMqttStart);

		MainActivity main = ContactUsTest.home();
		main.findViewById(R.id.tab_grzx).performClick();
		TestSupport.waitFor(() -> main.findViewById(R.id.myself) != null);
		main.findViewById(R.id.myself).performClick();
		MyInfoActivity info = follow(main, MyInfoActivity.class);
		assertEquals(user.getUsername(), ((TextView) info.findViewById(R.id.username)).getText().toString());
		info.findViewById(R.id.exit_btn).performClick();
		// Passing MyInfoActivity's result back to MainActivity completes the logout: login state,
		// autologin and MQTT are then off, and login is asked for again.
		back(main, info);
		assertFalse(MemberUtils.getInstance(app).haveLogin());
		assertFalse(SharedPreferencesHelper.getInstance(app).getBoolean("autologin_pref", false));
		assertFalse(service.isMqttStart());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Edits one field through EditTextActivity; returns that screen. */
	static EditTextActivity edit(EditMyInfoActivity me, int item, String text) {
		me.findViewById(item).performClick();
		EditTextActivity editor = follow(me, EditTextActivity.class);
		fill(editor, R.id.ok_btn, R.id.edit, text);
		// A finishing editor accepted the text and its result is delivered. A rejected one stays
		// open, so its pending request is only dropped from the queue, keeping the next edit's
		// follow correct.
		if (editor.isFinishing()) {
			back(me, editor);
		} else {
			shadowOf(me).getNextStartedActivityForResult();
		}
		return editor;
	}

	@Test
	public void editMyInfoSavesToServerAndKeepsLocally() {
		TestSupport.login(server, "13800000002");
		EditMyInfoActivity me = open(EditMyInfoActivity.class, null);
		edit(me, R.id.item_name, "李小四");
		me.findViewById(R.id.item_gender).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.item_female).performClick();
		me.findViewById(R.id.item_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, as the stored birthday string below shows.
		date.updateDate(1990, 0, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		edit(me, R.id.item_mobilephone, "13900000002");
		EditTextActivity mail = edit(me, R.id.item_email, "li4@example.com");
		// Masking with TYPE_MASK_CLASS keeps only the class bits, so the email editor must use
		// plain text input.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) mail.findViewById(R.id.edit)).getInputType() & InputType.TYPE_MASK_CLASS);
		me.findViewById(R.id.save_btn).performClick();
		TestSupport.waitFor(me::isFinishing);

		// The same five values must be stored on the server and in the locally kept user, and the
		// email also in shared preferences under USER_EMAIL_PREF.
		JsonObject stored = server.user("13800000002");
		User local = MemberUtils.getInstance(me).getUser();
		String[] want = {"李小四", "女", "1990-01-05", "13900000002", "li4@example.com"};
		assertArrayEquals(want, new String[] {stored.get("realName").getAsString(), stored.get("gender").getAsString(),
				stored.get("birthday").getAsString(), stored.get("mobilePhone").getAsString(), stored.get("email").getAsString()});
		assertArrayEquals(want, new String[] {local.getRealName(), local.getGender(), local.getBirthday(), local.getMobilePhone(), local.getEmail()});
		assertEquals("li4@example.com", SharedPreferencesHelper.getInstance(me).getString(MemberUtils.USER_EMAIL_PREF, ""));
	}

	@Test
	public void editMyInfoChecksEachField() {
		TestSupport.login(server, "13800000002");
		EditMyInfoActivity me = open(EditMyInfoActivity.class, null);
		// An empty name, a ten-digit phone and an address without @ are each refused with their
		// own toast, and each leaves the editor open.
		assertFalse(edit(me, R.id.item_name, "").isFinishing());
		toast(R.string.no_empty_edit, null);
		assertFalse(edit(me, R.id.item_mobilephone, "1390000000").isFinishing());
		toast(R.string.invalid_phone, null);
		assertFalse(edit(me, R.id.item_email, "li4.example.com").isFinishing());
		toast(R.string.invalid_email, null);
		me.findViewById(R.id.save_btn).performClick(); // this user has no e-mail yet
		// Saving with a required field still empty is refused with intact_toast, and the screen
		// stays open.
		toast(R.string.intact_toast, null);
		assertFalse(me.isFinishing());
	}

	static void jpeg(File f, int color) throws Exception {
		f.getParentFile().mkdirs();
		// Only the colour differs between calls, so the camera and crop outputs have different
		// bytes.
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void newPortraitFromCameraOrGalleryIsCroppedUploadedAndShown() throws Exception {
		TestSupport.login(server, "13800000001");
		EditMyInfoActivity me = open(EditMyInfoActivity.class, null);
		// The cache directory holds capture.jpg, the camera target, and avatar.jpg, whose bytes
		// must equal the uploaded file.
		String cache = AppUtils.getCacheDir("/Homemaking/cache/");
		String before = server.user("13800000001").get("portraitUrl").getAsString();
		ImageView avatar = (ImageView) me.findViewById(R.id.avatar);
		Object placeholder = avatar.getDrawable();
		TestSupport.mediaStore();
		me.findViewById(R.id.item_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(me).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = Uri.fromFile(new File(cache, "capture.jpg"));
		jpeg(new File(photo.getPath()), Color.RED);
		// The camera answers OK with no data, so the app uses its own capture file and starts a
		// crop on it.
		shadowOf(me).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(me).getNextStartedActivityForResult();
		assertEquals(photo, crop.intent.getData());
		// The crop writes to the EXTRA_OUTPUT Uri, so the test writes a blue JPEG there before
		// answering.
		Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(cropped.getPath()), Color.BLUE);
		shadowOf(me).receiveResult(crop.intent, Activity.RESULT_OK, null);
		// The upload is asynchronous; the wait ends when the portrait URL has changed and the
		// server holds a file under it.
		TestSupport.waitFor(() -> !before.equals(server.user("13800000001").get("portraitUrl").getAsString())
				&& server.file(server.user("13800000001").get("portraitUrl").getAsString()) != null);
		assertArrayEquals(Files.readAllBytes(new File(cache, "avatar.jpg").toPath()),
				server.file(server.user("13800000001").get("portraitUrl").getAsString()));
		// The avatar drawable must differ from the one shown before the upload.
		assertNotSame(placeholder, avatar.getDrawable());

		me.findViewById(R.id.item_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.local_pic).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(me).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A gallery pick returns a content Uri in the result data, and that Uri becomes the data
		// of the next crop request.
		shadowOf(me).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, shadowOf(me).getNextStartedActivityForResult().intent.getData());
	}
}
