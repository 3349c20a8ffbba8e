/*
 * Holds a package name and an optional activity class name, and launches that app.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PackageClassInfo
{
	public String packageName;
	public String className;

	public PackageClassInfo() {
	}

	public PackageClassInfo(CharSequence packName, CharSequence clsName) {
		packageName = packName.toString();
		if (clsName != null)
			className = clsName.toString();
	}

	/**
	 * Returns false when no package is set. With a class name, starts that exact activity as a
	 * launcher entry; FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
	 * Without one, asks PackageManager for the package's launch intent and returns false if it has
	 * none.
	 */
	public boolean start(Context context)
	{
		if (packageName == null)
			return false;
		
		if (className != null) {
	        ComponentName componentName =
	        		new ComponentName(packageName, className);
		    Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_LAUNCHER);
		    intent.setFlags(
		            Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		    intent.setComponent(componentName);

		    context.startActivity(intent);
		}
		else {
			PackageManager manager = context.getPackageManager();
			Intent intent = manager.getLaunchIntentForPackage(packageName);
			if (intent == null)
				return false;
	
			context.startActivity(intent);
		}
	    return true;
	}
}
