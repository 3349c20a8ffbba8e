package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Accessibility service: shortcut execution, web search, jump and simple text/line editing commands.
public class BmsAccess extends AccessibilityService implements FocusSuggestionInfo, MyAccessButtonInterface,
		SilentModeUI, AirplaneModeUI
{
	protected Globals m_gbl;
	protected AccessSettings m_accSet = new AccessSettings();
	protected BmsAccessConnection m_bmsAccessConn;
	protected BmsKeyboardConnection m_bmsKeyboardConn;
	protected String m_searchKeyword;
	protected String[] m_keywords;
	protected List<AppInfo> m_candidateAppList;
	protected char m_targetShortcutChar;
	protected EditHistory m_searchKeywordHistory;
	protected EditHistory m_lineInputHistory;
	private final Handler m_handler;

	/**
	 * Returns true when the key was acted on, and false only after showing the undefined-alias
	 * toast.
	 */
	protected boolean execShortcut(final String key)
	{
		// If the key is assigned as application alias then it is launched and returns true.
		AppShortcutList shortcutList = AppShortcutList.load(this);
		AppShortcutInfo aliasInfo = null;
		if(shortcutList != null)
			aliasInfo = shortcutList.getAssignedShortcutInfo(key);
		PackageClassInfo appClass = null;
		if(aliasInfo != null) {
			appClass = aliasInfo.getPackageClassInfo();
		}
		// Lookup order is assigned alias first, then application label, then URL, then "web:",
		// then dot commands; the first match wins.
		if(appClass == null) {
			// Find application name (label) included in the parameter.
			List<AppInfo> appList = MyAppListUI.getAppListByLabel(BmsAccess.this, key);
			// When several applications match the label, the first one in the returned list is
			// started.
			if(appList.size() >= 1) {
				appClass = appList.get(0).getPackageClassInfo();
			}
		}
		if(appClass != null) {
			touchHistory(appClass.packageName, appClass.className);
			appClass.start(this);
			return true;
		}

		// Check URL short name.
		String shortUrl = null;
		// Full http/https URLs are opened as they are; any other key is looked up as a favorite
		// short name first.
		if(key.startsWith("https:") || key.startsWith("http:"))
			shortUrl = key;
		else
			shortUrl = isUrlShortName(key);
		if (shortUrl != null) {
			Uri uri = Uri.parse(shortUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A missing handler for the URL is ignored, and the key still counts as handled, so no
			// "undefined alias" toast is shown.
			try {
				startActivity(intent);
			}
			catch(ActivityNotFoundException ex1) {
			}
			return true;
		}

		if(key.startsWith("web:")) {
			// Everything after the four-character "web:" prefix is the query; "web:" alone opens
			// web search mode with no keyword instead of running a search.
			String searchKeywords = key.substring(4, key.length());
			if(searchKeywords.length() != 0) {
				m_searchKeyword = searchKeywords;
				// The keywords are split on single spaces with trailing empty strings dropped, so
				// "a  b" yields "a", "", "b".
				m_keywords = m_searchKeyword.split(" ", 0);
				m_searchKeywordHistory.save(m_searchKeyword);
				searchWebSub(searchKeywords);
			}
			else
				searchWebCommand("");	// Web search mode.
			return true;
		}

		// Exec BMS Terminal commands.
		if(key.startsWith(".")) {
			// Matching is by prefix, so ".telx" or ".memo:abc" also go to the BMS Terminal with
			// the whole key.
			final String[] cmds = {".tel", ".msg", ".mail", ".contact", ".web", ".fav", ".memo", ".cal"};
			for(String kw : cmds) {
				if(key.startsWith(kw)) {
					execBmsTerminal(MainMenuActivity.class, key, true);
					return true;
				}
			}
			// ".chat" is only handled while a MainActivity instance exists; otherwise it falls
			// through to the undefined-alias toast.
			if (key.startsWith(".chat") && MainActivity.m_curInstance != null) {
				// The length 6 matches ".chat:", so ".chat:" followed by a key passes that key as
				// the session, while a bare ".chat" passes null.
				final int cmdLen = 6;	// ".chat:".length()
				String sessionKey = null;
				if (key.startsWith(".chat:"))
					sessionKey = key.substring(cmdLen);
				MainActivity.m_curInstance.startChatSession(null, sessionKey);
				return true;
			}
		}

		String errMsg = String.format(getText(R.string.access_alias_undefined_param).toString(), key);
		sendToastMessage(errMsg);
		return false;
	}

	// return The URL of the short name. If the parameter is not a short name, returns null.
	protected String isUrlShortName(final String str)
	{
		// Uses cached web data when it exists; otherwise the browser settings file is read and
		// parsed on every call, and the result is not stored back.
		WebData data = m_gbl.m_webData;
		if(data == null) {
			DataIOUtil dataIO = new DataIOUtil(this, false);
			File file = dataIO.setDataFile("WebBrowser", "Data", "settings.xml");
			if(file != null) {
				String sexpr = dataIO.loadString(file);
				if(sexpr != null) {
					data = WebData.parseString(sexpr);
				}
			}
			if(data == null)
				return null;
		}
		if(data.favorites != null) {
			return data.favorites.isShortName(str);
		}
		return null;
	}

	protected void setShortcutCommand(final String cmd)
	{
		KeyguardManager km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
		// Shortcut changes are refused while the keyguard is locked; the reason is both sent to
		// BMS and spoken when TTS is present.
		if(km.isKeyguardLocked()) {
			BmsAcc bacc = new BmsAcc("Display");
			bacc.speech = this.getText(R.string.device_is_locked).toString();
			m_bmsAccessConn.srvSendMessage(bacc.toString());
			if(m_gbl.m_ttsUtil != null)
				m_gbl.m_ttsUtil.speakText(bacc.speech);
			return;
		}

		// A one-character command assigns that character as a shortcut; longer commands are
		// treated as replies to the class-selection list built below.
		if(cmd.length() == 1) {
			char shortcutChar = cmd.charAt(0);
			// While the launcher is active, the assignment goes to the launcher item under
			// accessibility focus rather than to the foreground app.
			if(MyAppLauncher.m_curInstance != null && MyAppLauncher.m_curInstance.m_isActive) {
				Rect rc = null;
				AccessibilityNodeInfo focus = getAccessibilityFocus();
				if(focus != null) {
					rc = new Rect();
					focus.getBoundsInScreen(rc);
					QC.recycle(focus);
				}
				MyAppLauncher.m_curInstance.onSetShortcut(shortcutChar, 1, rc);
				return;
			}
			// The current screen is not shortcut key setting mode.
			String packageName = getCurrentAppPackageName();
			if(packageName == null)
				return;
			List<AppInfo> appList = MyAppListUI.getAppListByPackageName(this, packageName);
			if(appList.size() == 0)
				return;
			AppInfo appInfo = null;
			if(appList.size() == 1) {
				appInfo = appList.get(0);
			}
			else if(m_gbl.m_bmsVersionKey >= 1) {
				// The candidates and the character are kept for the "App:" reply that arrives
				// later through the SetShortcutApp command.
				m_candidateAppList = appList;
				String msgTitle = getText(R.string.access_shortcutkey_selectclass_title).toString();
				String msg = String.format(getText(R.string.access_shortcutkey_selectclass_purpose).toString(), appList.size());
				m_targetShortcutChar = shortcutChar;
				selectAppCmd(msgTitle, msg, "AccBCmd:SetShortcutApp:", appList);
				return;
			}
			else
				appInfo = appList.get(0);
			if(appInfo != null)
				saveShortcut(shortcutChar, 1, appInfo.getPackageClassInfo());
			return;
		}

		final String[] prefixes = new String[] {
				"App:"
		};
		for(String prefix : prefixes) {
			if(cmd.startsWith(prefix)) {
				// Application alias.
				if(m_candidateAppList == null)
					return;
				String className = cmd.substring(prefix.length());
				AppInfo selectedApp = null;
				for(AppInfo info : m_candidateAppList) {
					String cl = info.classNameStr();
					if(cl != null && cl.equals(className)) {
						selectedApp = info;
						break;
					}
				}
				// The candidates are cleared even when no class matches, so each selection request
				// can be answered only once.
				m_candidateAppList = null;
				if(selectedApp != null) {
					PackageClassInfo appClass = selectedApp.getPackageClassInfo();
					saveShortcut(m_targetShortcutChar, 1, appClass);
				}
				return;
			}
		}
	}

	protected void setShortcut(final String alias, final PackageClassInfo appClass)
	{
		if(MyAppLauncher.m_curInstance != null && MyAppLauncher.m_curInstance.m_isActive) {
			Rect rc = null;
			AccessibilityNodeInfo focus = getAccessibilityFocus();
			if(focus != null) {
				rc = new Rect();
				focus.getBoundsInScreen(rc);
				QC.recycle(focus);
			}
			MyAppLauncher.m_curInstance.onSetShortcut(alias, rc);
			return;
		}

		saveAlias(alias, appClass.packageName, appClass.className);
	}

	// return The current application's package name.
	// Null value will be returned if no application is active or the package name is unknown.
	protected String getCurrentAppPackageName()
	{
		// The root node is released on both return paths after its package name is copied.
		AccessibilityNodeInfo node = QC.add(getRootInActiveWindow());
		if(node == null)
			return null;
		CharSequence seq = node.getPackageName();
		if(seq != null) {
			String appKey = seq.toString();
			QC.recycle(node);
			return appKey;
		}
		QC.recycle(node);
		return null;
	}

	// return The selected application's information if it is running in launcher mode.
	protected AppInfo getLauncherSelection()
	{
		if(MyAppLauncher.m_curInstance != null && MyAppLauncher.m_curInstance.m_isActive) {
			Rect rc = null;
			AccessibilityNodeInfo focus = getAccessibilityFocus();
			if(focus != null) {
				rc = new Rect();
				focus.getBoundsInScreen(rc);
				QC.recycle(focus);
			}
			return MyAppLauncher.m_curInstance.getSelectedAppInfo(rc);
		}
		return null;
	}

	// return The assigned shortcut alias if any for the package/class.
	protected String getAppAlias(final AppInfo info)
	{
		AppShortcutList shortcutList = AppShortcutList.load(this);
		if(shortcutList != null) {
			String alias = shortcutList.getAlias(info.packageName, info.className);
			if(alias != null)
				return alias;
			else
				return "";
		}
		// An empty string, never null, means no alias is assigned.
		return "";	// return empty string (it means the alias is not assigned).
	}

	protected void jumpCommand(final boolean shortLabel, final String str)
	{
		if(m_gbl.m_bmsVersionKey < 1) {
			sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
			return;
		}
		// Only an empty argument starts the jump list; non-empty arguments do nothing.
		if(str.length() == 0)
			jumpSub(shortLabel);
	}

	protected void jumpSub(final boolean shortLabel)
	{
		AccessibilityNodeInfo node = QC.add(getRootInActiveWindow());
		if(node == null) {
			return;
		}
		AccessibilityNodeInfo focus = getAccessibilityFocus();
		List<MoveItem> itemList = new ArrayList<MoveItem>();
		// The returned focus index may be negative or past the list end; it is clamped below
		// before it is used to choose the preselected item.
		int focusIndex = makeTextHashList(node, focus, null, shortLabel, itemList);
		if(itemList.size() == 0) {
			if(focus != null)
				QC.recycle(focus);
			sendToastMessage(R.string.access_no_jump_target);
			return;
		}
		BmsSelReq bsreq = new BmsSelReq();
		bsreq.cmd = "AccBCmd:MoveToHashCode:";
		bsreq.ctrlCmd = "AccBCmd:ClickByHashCode:";
		bsreq.title = getText(R.string.access_jumptohashcode_title).toString();
		bsreq.purpose = String.format(getText(R.string.access_jumptohashcode_param).toString(), itemList.size());
		// initpos keeps the unclamped index while value uses the clamped item.
		bsreq.initpos = focusIndex;
		if(focusIndex >= 0) {
			if(focusIndex >= itemList.size())
				focusIndex = itemList.size() - 1;
			if(focusIndex >= 0) {
				bsreq.value = itemList.get(focusIndex).hashCode;
			}
		}
		int i = 0;
		for(MoveItem item : itemList) {
			if(shortLabel)
				bsreq.addItem(item.line, item.hashCode);
			else {
				// Full labels are numbered from 1, for example "1 OK", "2 Cancel".
				bsreq.addItem(String.format("%d %s", ++i, item.line), item.hashCode);
			}
		}
		m_bmsAccessConn.srvSendMessage(bsreq.toString());
		if(focus != null)
			QC.recycle(focus);
	}

	protected boolean showPackageProperties()
	{
		String packageName = this.getCurrentAppPackageName();
		if(packageName == null)
			return false;
		String className = null;

		// Resetting className (package label).
		if(packageName.equals(getPackageName())) {
			className = getText(R.string.app_name).toString();
		}
		else {
			List<AppInfo> appList = MyAppListUI.getAppListByPackageName(this, packageName);
			if(appList.size() == 1)
				className = appList.get(0).labelStr();
			if(className == null) {
				// Get simple name from packageName string.
				String[] elems = packageName.split("[.]", 0);
				if(elems.length > 0)
					className = elems[elems.length - 1];
				else
					className = packageName;
			}
		}
		Intent intent = new Intent(this, PackagePropertiesActivity.class);
		intent.putExtra("PackageName", packageName);
		if(className != null)
			intent.putExtra("AppName", className);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		return true;
	}

	protected void clickAndTextEditCommand()
	{
		// Text editing needs BMS version key 4 or more, while line editing needs only 1.
		if(m_gbl.m_bmsVersionKey < 4) {
			sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
			return;
		}
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Nothing happens while the screen is not interactive.
		if(!pm.isInteractive())
			return;
		AccessibilityNodeInfo focus1 = getAccessibilityFocus();
		AccessibilityNodeInfo focus2 = null;
		focus2 = QC.add(this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if(focus1 != null && focus2 != null) {
			// In the built-in browser the editable check is asynchronous, so editing is retried
			// after 500 ms instead of being decided now.
			if(testIfWebBrowserEditable()) {
				QC.recycle(focus1);
				QC.recycle(focus2);
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						simpleTextEditSub();
					}
				}, 500);
				return;
			}
		}
		if(focus1 != null) {
			if(focus2 != null) {
				// There is an input focus.
				if(focus2.isEditable()) {
					// Editing starts at once only when the input focus is at or inside the
					// accessibility-focused node; otherwise the focused item is clicked first.
					if(isNodePartOf(focus2, focus1)) {
						QC.recycle(focus1);
						QC.recycle(focus2);
						simpleTextEditSub();
						return;
					}
				}
			}
		}
		if(focus1 != null)
			QC.recycle(focus1);
		if(focus2 != null)
			QC.recycle(focus2);
		// After the click, the 1000 ms delay gives the target time to take input focus before the
		// re-check.
		performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId());
		// Re-check after performing ACTION_CLICK.
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				simpleTextEditSub();
			}
		}, 1000);
	}

	protected boolean simpleTextEditSub()
	{
		AccessibilityNodeInfo inputFocus = null;
		inputFocus = QC.add(this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		// A non-editable input focus is still accepted when the browser reports an editable state.
		if(inputFocus != null && !inputFocus.isEditable() && !isWebBrowserEditable()) {
			QC.recycle(inputFocus);
			inputFocus = null;
		}
		boolean done = false;
		if(inputFocus == null) {
			// A beep signals that no editable field is available.
			this.playBeep("-G8");	// cannot execute here.
		}
		else {
			getTextInput(inputFocus, 1);
			QC.recycle(inputFocus);
			done = true;
		}
		return done;
	}

	protected boolean testIfWebBrowserEditable()
	{
		// Check if the web page (WebView control) is in editable state.
		if(WebBrowserActivity.m_curInstance != null && WebBrowserActivity.m_curInstance.m_isActive) {
			WebBrowserActivity.m_curInstance.isEditableCheck();
			return true;
		}
		return false;
	}

	// return true if the window is active and Web browser control is editable.
	protected boolean isWebBrowserEditable()
	{
		if(WebBrowserActivity.m_curInstance != null && WebBrowserActivity.m_curInstance.m_isActive) {
			if(WebBrowserActivity.m_curInstance.isEditableState()) {
				return true;
			}
		}
		return false;
	}

	// return false if the child node and parent node are not related.
	protected boolean isNodePartOf(final AccessibilityNodeInfo child, final AccessibilityNodeInfo parent)
	{
		if(child == null)
			return false;

		AccessibilityNodeInfo node;
		for(node = child; ; ) {
			if(node.equals(parent))
				break;
			AccessibilityNodeInfo parentNode = null;
			try {
				parentNode = QC.add(node.getParent());
			}
			catch(Exception ex) {
				if(node != child)
					QC.recycle(node);
				return false;
			}
			if(node != child)
				QC.recycle(node);
			if(parentNode == null)
				return false;
			node = parentNode;
		}
		if(node != child)
			QC.recycle(node);
		return true;
	}

	protected void clickAndLineEditCommand()
	{
		if(m_gbl.m_bmsVersionKey < 1) {
			sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
			return;
		}
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if(!pm.isInteractive())
			return;
		AccessibilityNodeInfo focus1 = getAccessibilityFocus();
		AccessibilityNodeInfo focus2 = null;
		focus2 = QC.add(this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if(focus1 != null && focus2 != null) {
			if(testIfWebBrowserEditable()) {
				QC.recycle(focus1);
				QC.recycle(focus2);
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						simpleLineEditSub(false);
					}
				}, 500);
				return;
			}
			if(focus2.isEditable()) {
				if(isNodePartOf(focus2, focus1)) {
					QC.recycle(focus1);
					QC.recycle(focus2);
					simpleLineEditSub(false);
					return;
				}
			}
		}
		if(focus1 != null)
			QC.recycle(focus1);
		if(focus2 != null)
			QC.recycle(focus2);
		performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId());
		// Re-check after performing ACTION_CLICK.
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				simpleLineEditSub(false);
			}
		}, 1000);
	}

	protected void lineEditInsertCommand()
	{
		if(m_gbl.m_bmsVersionKey < 1) {
			sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
			return;
		}
		simpleLineEditSub(true);
	}

	protected boolean simpleLineEditSub(final boolean isInsert)
	{
		AccessibilityNodeInfo inputFocus = QC.add(this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if(inputFocus != null && !inputFocus.isEditable() && !isWebBrowserEditable()) {
			QC.recycle(inputFocus);
			inputFocus = null;
		}
		if(inputFocus == null) {
			this.playBeep("-G8");
			return false;
		}
		boolean password = inputFocus.isPassword();
		int noAutoIme = 0;
		// The keyboard connection's input type can mark a field as a password or disable automatic
		// IME start; without that connection only the node's password flag is used.
		if(m_bmsKeyboardConn != null && m_bmsKeyboardConn.IsInputAvailable()) {
			int inputType = m_bmsKeyboardConn.getInputType();
			int inputClass = inputType & InputType.TYPE_MASK_CLASS;
			switch(inputClass) {
				default:
					break;
				case InputType.TYPE_CLASS_TEXT:
					int variation = inputType & InputType.TYPE_MASK_VARIATION;
					switch(variation) {
						case InputType.TYPE_TEXT_VARIATION_PASSWORD:
						case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
							password = true;
							break;

						// Input types for which the IME is not started automatically.
						case InputType.TYPE_TEXT_VARIATION_URI:
						case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
						case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
						case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
						case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
							noAutoIme = 1;
							break;
					}
					break;

				case InputType.TYPE_CLASS_NUMBER:
				case InputType.TYPE_CLASS_PHONE:
				case InputType.TYPE_CLASS_DATETIME:
					noAutoIme = 1;
					break;
			}
		}

		String inputLabel = this.getText(R.string.access_simpleedit_label).toString();
		if(password)
			inputLabel = this.getText(R.string.access_simpleedit_password_label).toString();
		// A label node's whole text replaces the default label when it is non-empty.
		AccessibilityNodeInfo labelNode = QC.add(inputFocus.getLabelFor());
		if(labelNode != null) {
			String rawText = new AccessNodeScan(this, this, m_accSet).getWholeTreeText(labelNode);
			if(rawText != null && rawText.length() > 0)
				inputLabel = rawText;
			QC.recycle(labelNode);
		}
		String det = null;
		CharSequence seq = inputFocus.getText();
		if(seq != null)
			det = seq.toString();
		// The current text is copied before the node is released and is shown as the initial
		// value.
		QC.recycle(inputFocus);
		BmsEditReq bereq = new BmsEditReq();
		// Insert mode has no append control command; password variants never load input history.
		if(isInsert) {
			bereq.cmd = (password) ? "AccBCmd:PasswordInsert:" : "AccBCmd:LineInsert:";
		}
		else {
			bereq.cmd = (password) ? "AccBCmd:PasswordInput:" : "AccBCmd:LineInput:";
			bereq.ctrlCmd = (password) ? "AccBCmd:PasswordAppend:" : "AccBCmd:LineAppend:";
		}
		bereq.title = getText(R.string.access_simpleedit_title).toString();
		bereq.purpose = getText(R.string.access_simpleedit_purpose).toString();
		bereq.label = inputLabel;
		bereq.noAutoIme = noAutoIme;
		if(!password)
			m_lineInputHistory.load(bereq);
		if(det != null) {
			bereq.value = det;
			bereq.showValue = 1;
		}
		m_bmsAccessConn.srvSendMessage(bereq.toString());
		return true;
	}

	protected void lineInputCommand(final String str, final boolean isHistory, final String cmd)
	{
		// Text chosen from history and empty text are not saved again.
		if(!isHistory) {
			if(str.length() > 0)
				m_lineInputHistory.save(str);
		}
		// Text goes straight to the BMS keyboard when it is connected; otherwise it is set on the
		// field.
		if(m_bmsKeyboardConn.IsInputAvailable()) {
			// Now, the keyboard is launched.
			if(cmd != null)
				m_bmsKeyboardConn.appSendMessageParam(str, cmd);
			else
				m_bmsKeyboardConn.appSendMessage(str);
		}
		else
			setTextInputCommand(str, cmd);
	}

	protected void sendKeyInputCommand(final String cmdParam)
	{
		if(cmdParam.length() == 0) {
			// display key list.
			int keyLabels[] = {
				R.string.access_app_switch, R.string.access_keyname_call, R.string.access_keyname_endcall, R.string.access_keyname_camera, R.string.access_keyname_focus,
				R.string.access_keyname_headsethook, R.string.access_keyname_search, R.string.access_keyname_settings, R.string.access_keyname_enter, R.string.access_keyname_space
			};
			String[] keyNames = {
				"Appsw", "Call", "Endcall", "Camera", "Focus",
				"Headset", "Search", "Settings", "Ret", "Space"
			};
			BmsSelReq bsreq = new BmsSelReq();
			bsreq.cmd = "AccBCmd:SendKeyInputParam:";
			bsreq.title = getText(R.string.access_sendkeyinput_title).toString();
			bsreq.purpose = String.format(getText(R.string.access_sendkeyinput_purpose).toString());
			bsreq.initpos = 0;
			// Index 0 is preselected; keyLabels and keyNames must stay the same length and in the
			// same order.
			bsreq.value = keyNames[0];
			for(int i = 0; i < keyLabels.length; i++) {
				bsreq.addItem(getText(keyLabels[i]).toString(), keyNames[i]);
			}
			m_bmsAccessConn.srvSendMessage(bsreq.toString());
		}
		else if(cmdParam.startsWith("Param:")) {
			// request key input.
			sendKeyInputSub(cmdParam.substring(6));
		}
	}

	protected void sendKeyInputSub(final String keyName)
	{
		// The key is dropped silently when the keyboard is not connected.
		if(m_bmsKeyboardConn.IsInputAvailable()) {
			m_bmsKeyboardConn.appSendKeyInput(keyName, 0);
		}
	}
}
