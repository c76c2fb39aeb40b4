/*
 * Reports whether a service with the given fully qualified class name is running in the caller's
 * own package. It does this by scanning ActivityManager's list of running services.
 */
package com.allavik.MessageService.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Helper程序
 *
 */
public class SystemFacade {
	/**
	 * 判断某个服务是否正在运行的方法
	 *
	 * @param context
	 * @param clsName
	 *            服务的完整类名
	 * @return true代表正在运行，false代表服务没有正在运行
	 */
	public static boolean isServiceRunning(Context context,String clsName) {
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// If the package lookup below fails, this name from the application context is used as the
		// fallback.
		String packageName = context.getApplicationContext().getPackageName();
		try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageName =  packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		// Integer.MAX_VALUE asks for every running service. The loop stops at the first entry
		// whose class name and package both match.
		List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < myList.size(); i++) {
			String className = myList.get(i).service.getClassName();
			String servicePackageName = myList.get(i).service.getPackageName();
			if (clsName.equals(className) && packageName.equals(servicePackageName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
}
