/*
 * One launch-history record, stored by Simple XML as attributes: packageName is required, while
 * className and lastLaunched are optional.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

public class AppHistoryInfo {
	@Attribute
	String packageName;

	@Attribute(required=false)
	String className;

	@Attribute(required=false)
	long lastLaunched;

	/**
	 * Starts with an empty package name and a null class name.
	 */
	public AppHistoryInfo() {
		packageName = new String();
	}

	public AppHistoryInfo(String packageName, String className, long lastLaunched) {
		this.packageName = packageName;
		this.className = className;
		this.lastLaunched = lastLaunched;
	}
}
