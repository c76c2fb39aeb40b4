/*
 * Static helpers shared across the app: toasts, API-level switches for view calls,
 * external-storage folders, input checks, and bitmap downscaling and saving. It also queries
 * location, the package version and foreground state. None of them keeps state; storage paths come
 * from HostInfoHelper and service checks from SystemFacade.
 */
package com.allavik.hy_android_comm.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.allavik.MessageService.utils.SystemFacade;
import com.allavik.hy_android_comm.host.HostInfoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AppUtils {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View view, Drawable drawable) {
		// setBackground exists only from API 16, so older devices take the deprecated call, which
		// has the same effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		} else {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		}
	}

	public static boolean checkSDCard() {
		return HostInfoHelper.checkSDCard();
	}

	/**
	 * Returns the folder on external storage, e.g. "/sdcard/Homemaking/cache/" for
	 * "/Homemaking/cache/", creating it when missing.
	 */
	public static String getCacheDir(String subDir) {
		// subDir is appended as is, so it must begin with a separator. The mkdirs result is not
		// checked, so the returned path can still be missing.
		String dir = HostInfoHelper.getSdcardDir() + subDir;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	public static boolean isServiceRunning(Context context, String className) {
		return SystemFacade.isServiceRunning(context, className);
	}

	public static boolean validateMobile(String mobile) {
		// Accepts exactly eleven digits starting with 1; a leading "+" or a country code fails.
		return mobile != null && mobile.matches("^1\\d{10}$");
	}

	public static boolean validateEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Decodes the file, sampled down and then scaled to fit within maxWidth x maxHeight.
	 */
	public static Bitmap scaleBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the power-of-two sample size while the halved size still covers both limits. For
		// a 4000 by 3000 file with limits of 800 by 600, the sizes 2000x1500 and 1000x750 qualify
		// but 500x375 does not, so sampleSize is 4.
		while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		// The sampled 1000x750 bitmap is then scaled by min(0.8, 0.8) to exactly 800x600.
		return scaleBitmap(bitmap, maxWidth, maxHeight);
	}

	/**
	 * Scales down, keeping the aspect ratio, to fit within maxWidth x maxHeight.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float maxWidth, float maxHeight) {
		float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
		// Never enlarges: a scale of 1 or more returns the same bitmap object. Otherwise a new
		// bitmap is made and the original is left to the caller.
		if (scale >= 1) {
			return bitmap;
		}
		// Math.max keeps each side at least 1 pixel, since createScaledBitmap rejects a size of 0.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static boolean saveBitmap(Bitmap bitmap, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			// Saves as JPEG at quality 90, so transparency is lost; the return value is compress's
			// own success flag.
			boolean ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isOpenGPS(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The network provider counts too, so true does not mean GPS itself is enabled.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * True when no process of this app runs in the foreground.
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// Only the process named exactly after the package counts. A visible but not
				// foreground app reports as background, as does a missing process list.
				if (info.processName.equals(context.getPackageName())) {
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static float dipToPixels(Context context, float dip) {
		// Returns unrounded pixels; for example, 16 dip at density 2.0 gives 32.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
}
