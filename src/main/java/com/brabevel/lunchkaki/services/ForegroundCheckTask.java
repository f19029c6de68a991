package com.brabevel.lunchkaki.services;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Decides whether this app's process is the one currently shown in the foreground.
 */
public class ForegroundCheckTask {

	@SuppressWarnings("deprecation")
	public boolean isAppOnForeground(Context context) {
		/**
		 * The app counts as being in the foreground only when the first foreground
		 * process found is this app's own process.
		 **/
		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

			// Only the first foreground process is compared, so a later match for this app still
			// gives false.
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return context.getApplicationInfo().processName.equalsIgnoreCase(appProcess.processName);
				}
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when the lookup throws, such as on a null process list. That case counts as
		// background.
		return false;
	}
}
