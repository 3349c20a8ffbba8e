/*
 * Keeps a list of app shortcuts and stores it as XML. Each shortcut is tied to an app package and
 * an optional activity class, and is reached by a key with modifiers, by a text alias, or by both.
 * Lookups match on the key pair, the alias, or the package and class, and the package lookup also
 * drives the add, delete and name queries. Adding first clears that key pair or alias from every
 * entry, and deleting one binding drops an entry only when it then holds neither. load and save
 * move the list between a data file and the XML made by toString and read by parseString.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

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
public class AppShortcutList {
	/**
	 * Persister serializes this as an XML element list. Order matters because the package lookup
	 * scans from the end, and new entries are appended.
	 */
	@ElementList
	List<AppShortcutInfo>	list = new ArrayList<AppShortcutInfo>();

	/**
	 * Returns the first entry whose key and modifiers both match, or null. Entries cleared by
	 * deleteShortcutKey hold 0 and 0, so a 0,0 query can match them.
	 */
	public AppShortcutInfo getAssignedShortcutInfo(int key, int mods) {
		for (AppShortcutInfo info : list) {
			if (info.key == key && info.mods == mods) {
				return info;	// OK
			}
		}
		return null;	// 無かった
	}

	/**
	 * Returns the first entry whose alias equals the argument, or null. Cleared aliases are stored
	 * as the empty string, so an empty query can match them.
	 */
	public AppShortcutInfo getAssignedShortcutInfo(String alias) {
		for (AppShortcutInfo info : list) {
			if (info.alias.equals(alias)) {
				return info;	// OK
			}
		}
		return null;	// 無かった
	}

	/**
	 * An exact match returns at once: same package plus the same class, or no class on both sides.
	 * Otherwise a loose match is kept as a fallback and counted: a class-less entry when a class
	 * is asked for, or a classed entry when none is. The fallback is returned only when it is the
	 * single loose match.
	 */
	public AppShortcutInfo getShortcutPackagename(String _packagename, String _classname) {
		int				foundCount = 0;
		AppShortcutInfo	nullClassInfo = null;

		// Scans backward, so among several loose matches the one added last becomes the kept
		// candidate.
		for (int n = list.size() - 1; n >= 0; n -- ) {
			AppShortcutInfo sci = list.get(n);
			if (sci.packageName.equals(_packagename)) {
				if (_classname != null) {
					if (sci.className != null) {
						if (_classname.equals(sci.className)) {
							return sci;
						} else {
							// A different explicit class counts as a different shortcut, so it is
							// neither returned nor counted.
							continue;
						}
					} else {
						if (nullClassInfo == null) {
							nullClassInfo = sci;
						}
					}
				} else {
					if (sci.className == null) {
						return sci;
					} else {
						if (nullClassInfo == null) {
							nullClassInfo = sci;
						}
					}
				}
				foundCount ++;	// 見つかった
			}
		}
		// Example: a class is requested and the package has two class-less entries, so foundCount
		// is 2 and the result is null.
		if (foundCount == 1) {
			return nullClassInfo;
		} else {
			return null;	// 無かった
		}
	}

	/**
	 * Clears the pair on every matching entry, not just the first, and removes an entry left with
	 * no alias. Walking backward keeps the unvisited indices valid after a removal.
	 */
	public void deleteShortcutKey(int key, int mods) {
		for (int n = list.size() - 1; n >= 0; n -- ) {
			AppShortcutInfo info = list.get(n);
			if (info.key == key && info.mods == mods) {
				info.key = 0;
				info.mods = 0;
				if (info.alias.length() == 0) {
					list.remove(n);
				}
			}
		}
	}

	/**
	 * Mirror of deleteShortcutKey: clears the alias everywhere and removes entries that also have
	 * key and mods of 0.
	 */
	public void deleteShortcutAlias(String alias) {
		for (int n = list.size() - 1; n >= 0; n -- ) {
			AppShortcutInfo info = list.get(n);
			if (info.alias.equals(alias)) {
				info.alias = "";
				if (info.key == 0 && info.mods == 0) {
					list.remove(n);
				}
			}
		}
	}

	/**
	 * Removes only the entry that getShortcutPackagename resolves, so an ambiguous lookup removes
	 * nothing.
	 */
	public void deleteShortcutPackagename(String _packagename, String _classname) {

		AppShortcutInfo sci = getShortcutPackagename(_packagename, _classname);
		if (sci == null) {
			return;
		}
		int index = list.indexOf(sci);
		if (index >= 0) {
			list.remove(index);
		}
	}

	/**
	 * Clears this key pair from all entries so that one pair leads to one entry. It then updates
	 * the entry resolved for the package and class, or appends a new one labelled from the
	 * launcher.
	 */
	public AppShortcutInfo addShortcut(Context context, String _packagename, String _classname, int key, int mods) {
		deleteShortcutKey(key, mods);

		AppShortcutInfo sci = getShortcutPackagename(_packagename, _classname);
		if (sci != null) {
			if (_classname != null) {
				// A class-less entry chosen as the single fallback becomes bound to the requested
				// class here.
				sci.className = _classname;
			}
			sci.key = key;
			sci.mods = mods;
		} else {
			// searchLabel returns null when no single launcher activity matches, and the entry is
			// still created with that label.
			String label = searchLabel(context, _packagename, _classname);
			sci = new AppShortcutInfo(label, _packagename, _classname, key, mods);
			list.add(sci);
		}
		return sci;
	}

	/**
	 * Same flow as the key variant, but clears and assigns the alias and leaves any key binding in
	 * place.
	 */
	public AppShortcutInfo addShortcut(Context context, String _packagename, String _classname, String alias) {
		deleteShortcutAlias(alias);

		AppShortcutInfo sci = getShortcutPackagename(_packagename, _classname);
		if (sci != null) {
			if (_classname != null) {
				sci.className = _classname;
			}
			sci.alias = alias;
		} else {
			String label = searchLabel(context, _packagename, _classname);
			sci = new AppShortcutInfo(label, _packagename, _classname, alias);
			list.add(sci);
		}
		return sci;
	}

	/**
	 * _packagename must not be null, since toString is called on it. Returns null when nothing
	 * resolves, whereas getAlias returns the empty string.
	 */
	public String getShortcutName(CharSequence _packagename, CharSequence _classname)
	{
		AppShortcutInfo sci = getShortcutPackagename(_packagename.toString(), ( _classname != null ) ? _classname.toString() : null);
		if (sci == null) {
			return null;
		}
		return sci.shortcutName();
	}

	public String getAlias(CharSequence _packagename, CharSequence _classname)
	{
		return getAlias(_packagename.toString(), (_classname != null) ? _classname.toString() : null );
	}

	public String getAlias(String _packagename, String _classname)
	{
		AppShortcutInfo sci = getShortcutPackagename(_packagename, _classname);
		if (sci == null) {
			return "";
		}
		return sci.alias;
	}

	/**
	 * Searches launcher activities (ACTION_MAIN with CATEGORY_LAUNCHER) with the same
	 * exact-or-single-fallback rule as getShortcutPackagename. It returns the matching label, or
	 * null when there is no match or more than one loose match.
	 */
	protected String searchLabel(Context context, String _packagename, String _classname) {
		PackageManager manager	= context.getPackageManager();
		Intent main	= new Intent(Intent.ACTION_MAIN, null);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		String	retval = null;
		int		foundCount = 0;

		List<ResolveInfo> launchables = manager.queryIntentActivities(main, 0);
		for (ResolveInfo launchable : launchables) {
			if (launchable.activityInfo == null) {
				continue;
			}

			CharSequence		appName	= launchable.loadLabel(manager);
			CharSequence		activityPackageName = launchable.activityInfo.packageName;
			CharSequence		activityClassName = null;
			// A class name is only considered for exported activities; any other activity is
			// treated as class-less.
			if (launchable.activityInfo.exported) {
				activityClassName = launchable.activityInfo.name;
			}

			if (activityPackageName != null && _packagename.equals(activityPackageName.toString())) {
				if (_classname != null) {
					if (activityClassName != null) {
						if (_classname.equals(activityClassName.toString())) {
							return (( appName != null ) ? appName.toString() : "");	// OK
						} else {
							continue;
						}
					} else {
						if (retval == null) {
							retval = appName.toString();
						}
					}
				} else {
					if (activityClassName == null) {
						return (( appName != null ) ? appName.toString() : "");	// OK
					} else {
						if (retval == null) {
							retval = appName.toString();
						}
					}
				}
				foundCount ++;	// 見つかった
			}
		}
		if (foundCount == 1) {
			return retval;
		} else {
			return null;	// 無かった
		}
	}

	/*
	 * ファイルにセーブされたアイテムをロード
	 */
	public static AppShortcutList load(Context context) {
		// Returns null when the file cannot be set up or read or does not parse, so callers must
		// handle having no list.
		AppShortcutList retval = null;

		DataIOUtil dataUtil = new DataIOUtil(context, false);
		File file = dataUtil.setDataFile("AppLauncher", "Data", "Shortcut.xml");
		if (file != null) {
			String xml = dataUtil.loadString(file);
			if (xml != null) {
				retval = AppShortcutList.parseString(xml);
			}
		}

		return retval;
	}

	/*
	 * ファイルにセーブ
	 */
	public void save(Context context) {
		DataIOUtil dataUtil		= new DataIOUtil(context, false);
		File file = dataUtil.setDataFile("AppLauncher", "Data", "Shortcut.xml");
		if (file != null) {
			// toString yields null on a serialization failure, and then nothing is written and the
			// old file stays.
			String xml = this.toString();
			if (xml != null) {
				dataUtil.saveString(file, xml);
			}
		}
	}

	/**
	 * Produces the XML form that save writes. Any serialization exception is swallowed and null is
	 * returned.
	 */
	@Override
	public String toString() {
		Serializer serializer = new Persister();
		StringWriter sw = new StringWriter();
		String retval = null;

		try {
			serializer.write(this, sw);
			retval = sw.toString();
		} catch (Exception e) {
		}

		return retval;
	}

	/**
	 * Inverse of toString: returns null on any read error, including malformed XML.
	 */
	public static AppShortcutList parseString(String xml) {
		AppShortcutList slist = null;
		Serializer serializer = new Persister();
		StringReader sr = new StringReader(xml);
		try {
			slist = serializer.read(AppShortcutList.class, sr);
		} catch (Exception e) {
		}

		return slist;
	}
}
