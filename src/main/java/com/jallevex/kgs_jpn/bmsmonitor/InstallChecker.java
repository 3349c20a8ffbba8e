/*
 * Reports a package as installed when PackageManager returns its info, and as not installed only
 * when the lookup throws NameNotFoundException.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstallChecker {

	public static boolean isInstalled(Context context, String packageName) {
		boolean installed = true;
		PackageManager packageManager = context.getPackageManager();
		
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		
		return	installed;
	}
	
}
