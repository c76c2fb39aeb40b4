/*
 * Drives the account screens under Robolectric against a ReplacementServer started fresh for each
 * test, with the work service bound before any screen opens. The static helpers open, fill, toast
 * and login are reused by the other test classes. open builds an activity fully set up, fill types
 * into fields and clicks a button, and toast polls until the latest toast matches. Each test
 * checks what the screen does (toasts, finishing, result codes, started intents) and also what
 * changed on the server, in shared preferences or in MemberUtils' current user.
 */
package com.allavik.homemaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/** Register, log in (with auto login on the next start), forgot password and change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Replaced in every setUp; tests read stored users from it to see what a screen really sent.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() {
		// Started before any activity is built, so every request the screens make in a test
		// reaches this instance.
		server = TestSupport.start();
		TestSupport.bindWorkService();
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the returned activity has its
	 * views laid out and clickable.
	 */
	static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Fills the fields given by id, value pairs and clicks the button. */
	static void fill(Activity a, int button, Object... idValue) {
		// Steps by two: idValue[i] must be an Integer view id and idValue[i + 1] its String text,
		// and an odd-length array throws ArrayIndexOutOfBoundsException. Fields not named keep the
		// text they had, which lets a test change one field between clicks; with no pairs at all
		// it only clicks.
		for (int i = 0; i < idValue.length; i += 2) {
			((TextView) a.findViewById((Integer) idValue[i])).setText((String) idValue[i + 1]);
		}
		// The click comes after every field is set, so the screen's check sees the whole form.
		a.findViewById(button).performClick();
	}

	static void toast(int res, String text) {
		// Polls until the latest toast equals the expected text. With text null the expected text
		// is the string resource res; otherwise it is text itself and res is ignored, which is why
		// callers pass 0.
		TestSupport.waitFor(() -> text == null ? RuntimeEnvironment.getApplication().getString(res).equals(ShadowToast.getTextOfLatestToast())
				: text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Always opens a new LoginActivity; the auto-login box is set before the click so the choice
	 * is read together with the credentials.
	 */
	static LoginActivity login(String user, String password, boolean auto) {
		LoginActivity login = open(LoginActivity.class, null);
		((CheckBox) login.findViewById(R.id.autoLogin)).setChecked(auto);
		fill(login, R.id.login_btn, R.id.et_username, user, R.id.et_password, password);
		return login;
	}

	@Test
	public void registerFromLoginCreatesUserAndLogsIn() {
		LoginActivity login = open(LoginActivity.class, null);
		// The register button starts RegisterActivity for a result; that intent is taken from the
		// shadow and handed to the new screen, as the system would.
		login.findViewById(R.id.register_btn).performClick();
		Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity reg = open(RegisterActivity.class, asked);
		fill(reg, R.id.register_btn, R.id.et_mobile, "13900000009", R.id.et_password, "secret1", R.id.et_confirm_password, "secret1");
		// The screen finishes only after the background registration has been accepted.
		TestSupport.waitFor(reg::isFinishing);
		assertEquals("secret1", server.user("13900000009").get("password").getAsString());
		// Delivers the register screen's result code and intent back to the login screen, which
		// must then finish with LOGIN_RESULT_SUCCESS and the new user current.
		shadowOf(login).receiveResult(asked, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertTrue(login.isFinishing());
		assertEquals(LoginActivity.LOGIN_RESULT_SUCCESS, shadowOf(login).getResultCode());
		assertEquals("13900000009", MemberUtils.getInstance(login).getUser().getUsername());
	}

	@Test
	public void registerChecksTheForm() {
		RegisterActivity reg = open(RegisterActivity.class, null);
		// Each step changes only the fields it names, so the form accumulates: first an empty
		// mobile number with a password.
		fill(reg, R.id.register_btn, R.id.et_mobile, "", R.id.et_password, "secret1");
		toast(R.string.intact_toast, null);
		// The number now has 11 digits but starts with 2, and the phone check rejects it.
		fill(reg, R.id.register_btn, R.id.et_mobile, "23900000009");
		toast(R.string.invalid_phone, null);
		// A five-character password is refused as invalid.
		fill(reg, R.id.register_btn, R.id.et_mobile, "13900000009", R.id.et_password, "12345");
		toast(R.string.invalid_password, null);
		// Confirm password is empty while password is secret1, so the two differ.
		fill(reg, R.id.register_btn, R.id.et_password, "secret1", R.id.et_confirm_password, "");
		toast(R.string.password_not_same, null);
		// Now a valid form, but this number is already on the server, so the server's error text
		// comes back as a toast and the screen stays open.
		fill(reg, R.id.register_btn, R.id.et_mobile, "13800000002", R.id.et_confirm_password, "secret1");
		toast(0, "该用户名已注册");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginReturnsToAskingScreenAndNextStartLogsInByItself() {
		// FeedbackActivity asks for a login for result as soon as it opens; that intent is used to
		// open LoginActivity.
		FeedbackActivity feedback = open(FeedbackActivity.class, null);
		Intent asked = shadowOf(feedback).getNextStartedActivityForResult().intent;
		LoginActivity login = open(LoginActivity.class, asked);
		((CheckBox) login.findViewById(R.id.autoLogin)).setChecked(true);
		fill(login, R.id.login_btn, R.id.et_username, "13800000001", R.id.et_password, "123456");
		TestSupport.waitFor(login::isFinishing);
		// Passing the login's result code back leaves the feedback screen open, since the login
		// returned to the screen that asked for it.
		shadowOf(feedback).receiveResult(asked, shadowOf(login).getResultCode(), null);
		assertFalse(feedback.isFinishing());
		assertTrue(SharedPreferencesHelper.getInstance(login).getBoolean("autologin_pref", false));
		// Token of the first login, kept to tell the automatic login apart from it.
		String token = MemberUtils.getInstance(login).getUser().getToken();

		// next start: a fresh service, the splash binds it and logs in with the stored name and password
		TestSupport.bindWorkService();
		// The splash alone must log in again with the name and password kept when the box was
		// ticked; a changed token shows a new login happened.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		TestSupport.waitFor(() -> !token.equals(MemberUtils.getInstance(login).getUser().getToken()));
		assertEquals("13800000001", MemberUtils.getInstance(login).getUser().getUsername());
	}

	@Test
	public void loginErrorsAndNoAutoLoginWithoutTheBox() {
		// An empty password is caught on the screen before any request.
		LoginActivity login = login("13800000001", "", false);
		toast(R.string.login_check_toast, null);
		// Only the password changes; the user name stays from the helper.
		fill(login, R.id.login_btn, R.id.et_password, "bad");
		toast(0, "用户名或密码错误");
		assertFalse(login.isFinishing());
		login = login("13800000001", "123456", false);
		TestSupport.waitFor(login::isFinishing);
		// The default is true, so false here means the login wrote false rather than leaving the
		// key unset.
		assertFalse(SharedPreferencesHelper.getInstance(login).getBoolean("autologin_pref", true));
		// Checked right after the splash runs: with the box unticked no user counts as logged in,
		// though the login above succeeded.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertFalse(MemberUtils.getInstance(login).haveLogin());
	}

	/**
	 * Types the user name, clicks forgot password, confirms the question dialog and returns the
	 * next dialog, which carries the server's answer.
	 */
	AlertDialog forget(LoginActivity login, String user) {
		fill(login, R.id.btnForgetPasswd, R.id.et_username, user);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Compares by identity, so the wait ends once any other dialog is the latest.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void forgotPasswordMailsOrOffersACall() {
		LoginActivity login = open(LoginActivity.class, null);
		// No field pairs: clicks with an empty user name, which only shows a toast.
		fill(login, R.id.btnForgetPasswd);
		toast(R.string.forgetpasswd_username_toast, null);
		AlertDialog sent = forget(login, "13800000001");
		assertEquals(login.getString(R.string.get_password_mail_send_success), shadowOf(sent).getMessage().toString());
		AlertDialog call = forget(login, "13800000002");
		assertEquals("该用户还未设置邮箱，请联系客服找回密码", shadowOf(call).getMessage().toString());
		// Confirming the second dialog places a call; ACTION_CALL dials directly instead of
		// opening the dialer.
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent dial = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:55500", dial.getDataString());
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() {
		// Logs the user in through TestSupport, not through the login screen.
		TestSupport.login(server, "13800000001");
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, null);
		fill(modify, R.id.save_btn, R.id.currentPasswd, "123456", R.id.newPasswd, "abcdef", R.id.confirmPasswd, "abcdef");
		TestSupport.waitFor(modify::isFinishing);
		// The stored password is not the plain text, but it decrypts back to it with
		// decryptPassword.
		String stored = SharedPreferencesHelper.getInstance(modify).getString("password_pref", "");
		assertNotEquals("abcdef", stored);
		assertEquals("abcdef", MemberUtils.getInstance(modify).decryptPassword(stored));
		// A fresh login with the new password must succeed, so the server holds it too.
		LoginActivity login = login("13800000001", "abcdef", false);
		TestSupport.waitFor(login::isFinishing);
		assertEquals(LoginActivity.LOGIN_RESULT_SUCCESS, shadowOf(login).getResultCode());
	}

	@Test
	public void changePasswordChecks() {
		TestSupport.login(server, "13800000001");
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, null);
		// Confirm field left empty.
		fill(modify, R.id.save_btn, R.id.currentPasswd, "123456", R.id.newPasswd, "abcdef");
		toast(R.string.password_not_null, null);
		fill(modify, R.id.save_btn, R.id.confirmPasswd, "abcdeg");
		toast(R.string.password_not_same, null);
		// Three characters is too short for the password rules.
		fill(modify, R.id.save_btn, R.id.newPasswd, "abc", R.id.confirmPasswd, "abc");
		toast(R.string.invalid_password, null);
		// A valid form, but the current password is wrong; the server's error comes back as a
		// toast.
		fill(modify, R.id.save_btn, R.id.currentPasswd, "wrong1", R.id.newPasswd, "abcdef", R.id.confirmPasswd, "abcdef");
		toast(0, "原密码错误");
		// None of the failed attempts changed the password on the server.
		assertEquals("123456", server.user("13800000001").get("password").getAsString());
	}
}
