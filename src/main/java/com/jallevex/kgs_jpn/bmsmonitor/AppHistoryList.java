/*
 * Keeps launch times per package and optional class, serialized as XML with the Simple framework
 * into History.xml in the AppLauncher/Data location opened by DataIOUtil. getHistoryInfo finds the
 * record for a package and class, and getLastLaunched reads its time. setLastLaunched updates that
 * record or appends a new one. save and load move the whole list to and from the file.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class AppHistoryList {
	@ElementList
	List<AppHistoryInfo> list;

	public AppHistoryList() {
		list = new ArrayList<AppHistoryInfo>();
	}

	/**
	 * packageName must not be null; a null className passes through as null.
	 */
	public AppHistoryInfo getHistoryInfo(CharSequence packageName,CharSequence className) {
		return getHistoryInfo(packageName.toString(),
				className==null?null:className.toString());
	}

	/**
	 * An exact class match wins at once, and asking with no class returns the first classless
	 * record at once. A record with a different class is skipped. Records without a class, or any
	 * record when no class is asked, count as candidates, and the first is returned only if it is
	 * the sole one. Example: query (p, "A") over (p, null) and (p, "B") returns (p, null); two (p,
	 * null) records give null.
	 */
	public AppHistoryInfo getHistoryInfo(String packageName,String className) {
		AppHistoryInfo maybeItem = null;

		int nMatch = 0;

		for (AppHistoryInfo item : list ) {
			if (item.packageName.equals(packageName) ) {
				if (className != null) {
					if (item.className != null) {
						if (className.equals(item.className) ) {
							return item;
						}
						continue;
					} else {
						if (maybeItem == null) {
							maybeItem = item;
						}
					}
				} else {
					if (item.className == null) {
						return item;
					}
					if (maybeItem == null) {
						maybeItem = item;
					}
				}
				++nMatch;
			}
		}

		if (nMatch == 1) {
			return maybeItem;
		}

		return null;
	}

	/**
	 * Returns 0 when no single record matches.
	 */
	public long getLastLaunched(CharSequence packageName,CharSequence className) {
		AppHistoryInfo info = getHistoryInfo(packageName,className);

		if (info != null) {
			return info.lastLaunched;
		}

		return 0;
	}

	/**
	 * When the lookup finds no single record, a new record is appended instead of updating one.
	 */
	public void setLastLaunched(String packageName,String className,long lastLaunched) {
		AppHistoryInfo info = getHistoryInfo(packageName, className);

		if (info != null) {
			info.lastLaunched = lastLaunched;
		} else {
			list.add(new AppHistoryInfo(packageName,className,lastLaunched));
		}
	}

	/**
	 * Returns null when the file cannot be set up, read or parsed.
	 */
	public static AppHistoryList load(Context context) {

		DataIOUtil ioUtil = new DataIOUtil(context,false);

		File file = ioUtil.setDataFile("AppLauncher","Data","History.xml");

		if ( file == null) {
			return null;
		}

		String xml_text = ioUtil.loadString(file);

		if (xml_text == null) {
			return null;
		}

		return parseString(xml_text);
	}

	public void save(Context context) {
		DataIOUtil ioUtil = new DataIOUtil(context,false);

		File file = ioUtil.setDataFile("AppLauncher","Data","History.xml");

		if (file == null) {
			return;
		}

		String xml_text = toString();

		// A null result means serialization failed, and nothing is written.
		if ( xml_text == null) {
			return;
		}

		ioUtil.saveString(file, xml_text);
	}

	@Override
	public String toString() {
		Serializer serializer = new Persister();
		StringWriter writer = new StringWriter();

		try {
			serializer.write(this,writer);

			return writer.toString();
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Any parse exception yields null instead of being thrown.
	 */
	public static AppHistoryList parseString(String xml_text) {
		AppHistoryList res = null;

		Serializer serializer = new Persister();
		StringReader reader = new StringReader(xml_text);

		try {
			res = serializer.read(AppHistoryList.class, reader);
		} catch (Exception ex) {
		}

		return res;
	}
}
