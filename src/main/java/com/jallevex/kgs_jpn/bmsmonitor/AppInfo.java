/*
 * Holds one app entry's package, class, shortcut name, label, icon, system flag and last launch
 * time. The Str helpers turn CharSequence fields into Strings and pass null through.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public CharSequence packageName;
	public CharSequence className;
	public String shortcutName;
	public CharSequence label;
	public Drawable icon;
	public boolean isSystem;
	public long lastLaunched;

	public String labelStr() {
		if (label != null) {
			return label.toString();
		}
		return null;
	}

	public String packageNameStr() {
		if (packageName != null) {
			return packageName.toString();
		}
		return null;
	}

	public String classNameStr() {
		if (className != null) {
			return className.toString();
		}
		return null;
	}

	/**
	 * packageName must be set; a null className stays null in the result.
	 */
	public PackageClassInfo getPackageClassInfo() {
		return new PackageClassInfo(packageName.toString(), (className == null) ? null : className.toString());
	}
}
