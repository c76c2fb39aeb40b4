/*
 * Runs the splash screen and the app's start sequence. Two seconds after creation, run() reads
 * host settings from "hm_host.json", then requests all campaigns and all care categories from
 * AppServer. A successful campaign response picks the theme, stores the list in MainApplication
 * and opens either the first-run wizard or MainActivity before finishing. A failed campaign
 * response shows an error dialog whose OK button closes the screen. Separately, when the service
 * binds, the stored "autologin_pref" flag decides between auto-login and resetting the user, and
 * getDeviceInfo is a static helper that reports device identifiers as JSON.
 */
package com.allavik.homemaking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.Campaign;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.host.HostInfo;
import com.allavik.hy_android_comm.host.HostInfoHelper;

import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class WelcomeActivity extends AbsServiceActivity implements Runnable {
	/**
	 * Created in the constructor with no Looper argument, so it posts to the looper of the thread
	 * that builds the activity; run() executes there.
	 */
	private Handler mHandler;

	public WelcomeActivity() {
		super();
		mHandler = new Handler();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Schedules run() after 2000 ms; onDestroy removes it with the same Runnable reference.
		mHandler.postDelayed(this, 2000);
	}

	@Override
	protected void onDestroy() {
		// A splash destroyed within the delay does not run the start sequence.
		mHandler.removeCallbacks(this);
		super.onDestroy();
	}

	/**
	 * With no stored "autologin_pref" value the default false applies, so the stored user is reset
	 * instead of logging in.
	 */
	@Override
	protected void onServiceBind() {
		boolean autologinSet = SharedPreferencesHelper.getInstance(this).getBoolean("autologin_pref", false);
		if (autologinSet) {
			mService.autoLogin();
		} else {
			MemberUtils.getInstance(this).resetUser();
		}
	}

	@Override
	protected void onServiceUnBind() {

	}

	/**
	 * Back is swallowed so the splash cannot be dismissed while the start sequence decides which
	 * screen comes next.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Returns a JSON string with "mac" and "device_id". device_id falls back from the telephony
	 * device id to the MAC address, and then to Settings.Secure.ANDROID_ID, moving on only when
	 * the previous value is null or empty. Any exception, such as a SecurityException from the
	 * telephony call, is printed and null is returned.
	 */
	public static String getDeviceInfo(Context context) {
		try {
			org.json.JSONObject json = new org.json.JSONObject();
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			// The MAC is stored before the fallback, so it appears under "mac" even when it also
			// becomes device_id. org.json's put with a null value removes the key, so a null MAC
			// leaves "mac" absent.
			json.put("mac", mac);
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}
			if (TextUtils.isEmpty(device_id)) {
				device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}
			json.put("device_id", device_id);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void run() {
		HostInfoHelper.getInstance().readHostInfo("hm_host.json", new HostInfoHelper.OnReadHostInfoListener() {
			@Override
			public void onReadHostInfo(HostInfo hostInfo) {
				// A null HostInfo keeps whatever host AppConstants already holds, and the requests
				// below still run.
				if (hostInfo != null) {
					AppConstants.updateHost(hostInfo);
				}
				AppServer.getInstance(WelcomeActivity.this).getAllCampaign(new OnAppRequestFinished() {
					@SuppressWarnings("unchecked")
					@Override
					public void onAppRequestFinished(int statusCode, String message, Object data) {
						if (statusCode == HttpStatus.SC_OK) {
							List<Campaign> list = (List<Campaign>) data;
							// Exactly nine campaigns selects the red theme and any other count
							// selects the default. The theme is set before any activity starts
							// because WizardActivity reads it to choose its pages.
							if (list.size() == 9) {
								ThemeManager.getInstance(WelcomeActivity.this).setTheme(ThemeManager.THEME_RED);
							} else {
								ThemeManager.getInstance(WelcomeActivity.this).setTheme(ThemeManager.THEME_DEFAULT);
							}
							MainApplication.setCampaignList(list);
							boolean showWizard = SharedPreferencesHelper.getInstance(WelcomeActivity.this).getBoolean("show_wizard", true);
							if (showWizard) {
								startActivity(new Intent(WelcomeActivity.this, WizardActivity.class));
								// The flag defaults to true, so the first successful start shows
								// the wizard. Clearing it afterwards sends later starts straight
								// to MainActivity.
								SharedPreferencesHelper.getInstance(WelcomeActivity.this).setBoolean("show_wizard", false);
							} else {
								startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
							}
							finish();
						} else {
							// On any non-200 status, no next screen is started; pressing OK only
							// finishes the splash.
							new AlertDialog.Builder(WelcomeActivity.this).setTitle(R.string.error).setMessage(R.string.get_campaign_failed)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}).create().show();
						}
					}
				});
				// Navigation depends only on the campaign response above. This response only fills
				// MainApplication's category list, and a failed status is ignored.
				AppServer.getInstance(WelcomeActivity.this).getAllCategories(new OnAppRequestFinished() {
					@SuppressWarnings("unchecked")
					@Override
					public void onAppRequestFinished(int statusCode, String message, Object data) {
						if (statusCode == HttpStatus.SC_OK) {
							List<CareCategory> list = (List<CareCategory>) data;
							MainApplication.setCategoryList(list);
						}
					}
				});
			}
		});
	}
}
