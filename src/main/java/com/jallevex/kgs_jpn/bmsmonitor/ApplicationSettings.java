/*
 * Holds the user settings as public fields in one shared instance that is filled from protected
 * storage on first use. Flags are stored as the strings true or false and numeric options as
 * longs, each under its own key name. load reads all of them with per-setting defaults and clamps
 * numbers into fixed ranges. Each setter updates its field and writes that one value back at once,
 * so fields and storage stay in step only when changes go through the setters.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

public class ApplicationSettings {
	/**
	 * Created and loaded on the first getInstance call; later calls ignore the context they pass.
	 */
	static protected ApplicationSettings m_instance = null;
	public static ApplicationSettings getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new ApplicationSettings(context);
			m_instance.load();
		}
		return m_instance;
	}
	/**
	 * Context from the first getInstance call. Every load and save opens a ProtectedFileIoUtil on
	 * it.
	 */
	protected Context m_context;

	public boolean	userAgreementAccepted;					// ユーザー同意
	public boolean	acceptOperationFromRegisteredDevice;	// 登録済みデバイスからの操作を許可する
	public boolean	copyWindowSwitch;						// コピーウィンドウス.スイッチ
	public boolean	disableTouchOperation;					// タッチ操作を無効化
	public boolean	muteOnConnection;						// 接続した時に消音する
	public boolean	restartAppOnConnection;					// 接続した時に本アプリを再スタート
	public boolean	finishOnDisconnect;						// 切断した時に本アプリを終了
	public boolean	neverHideUnlockWindow;					// ソフトウェアキーボードの表示を優先してアンロックウィンドウを隠さない
	public boolean	tryConnectOnBoot;						// 起動時に接続を試みる
	/**
	 * Loaded clamped to 0..2, and its setter ignores values outside that range.
	 */
	public int		swipeSpeed;								// Swipeコマンドのスピード
	/**
	 * Loaded clamped to 0..3, and its setter ignores values outside that range.
	 */
	public int		autoCmdSpeed;							// 簡易タッチ・簡易コマンドのスピード
	/**
	 * Loaded clamped to 0..3, and its setter ignores values outside that range.
	 */
	public int		accessViewScroll;						// アクセスビューのスクロール
	public boolean	showResourceIdOnEmptyNode;				// ノードにテキストが無かった時にリソースIDを表示する
	public boolean	notificationSwitch;						// 通知スイッチ
	public boolean	alwaysSupportNotification;				// 常に通知音ＯＮ
	public boolean	alwaysMakeVibration;					// 常にバイブを作動
	/**
	 * Loaded clamped to 1..5 with a default of 3, and its setter ignores values outside that
	 * range.
	 */
	public int		notificationWeight;						// 通知強度
	public boolean	disponVibration;						// ディスポン用バイブを有効
	public boolean	saveFileToMediaStore;					// ファイルをメディアストアにもセーブする

	protected ApplicationSettings(Context context) {
		m_context	= context;
	}

	/**
	 * Reads every setting in turn. A missing or unexpected stored value falls back to the default,
	 * and among the flags only RestartAppOnConnection and DisponVibration default to true.
	 */
	public void load() {
		ProtectedFileIoUtil pfile = new ProtectedFileIoUtil(m_context);
		userAgreementAccepted		= loadBoolValue(pfile, "UserAgreement", false);
		acceptOperationFromRegisteredDevice = loadBoolValue(pfile, "AcceptOperationFromRegisteredDevice", false);
		copyWindowSwitch			= loadBoolValue(pfile, "CopyWindowSwitch", false);
		disableTouchOperation		= loadBoolValue(pfile, "DisableTouchOperation", false);
		muteOnConnection			= loadBoolValue(pfile, "MuteOnConnection", false);
		restartAppOnConnection		= loadBoolValue(pfile, "RestartAppOnConnection", true);
		finishOnDisconnect			= loadBoolValue(pfile, "FinishOnDisconnect", false);
		neverHideUnlockWindow		= loadBoolValue(pfile, "NeverHideUnlockWindow", false);
		tryConnectOnBoot			= loadBoolValue(pfile, "TryConnectOnBoot", false);
		swipeSpeed					= loadIntValue(pfile, "SwipeSpeed", 1, 0, 2);
		autoCmdSpeed				= loadIntValue(pfile, "AutoCmdSpeed", 1, 0, 3);
		accessViewScroll			= loadIntValue(pfile, "AccessViewScroll", 1, 0, 3);
		showResourceIdOnEmptyNode	= loadBoolValue(pfile, "ShowResourceIdOnEmptyNode", false);
		notificationSwitch			= loadBoolValue(pfile, "NotificationSwitch", false);
		alwaysSupportNotification	= loadBoolValue(pfile, "AlwaysSupportNotification", false);
		alwaysMakeVibration			= loadBoolValue(pfile, "AlwaysMakeVibration", false);
		notificationWeight			= loadIntValue(pfile, "NotificationWeight", 3, 1, 5);
		disponVibration				= loadBoolValue(pfile, "DisponVibration", true);
		saveFileToMediaStore		= loadBoolValue(pfile, "SaveFileToMediaStore", false);
	}

	/**
	 * With a true default, anything except the exact string false gives true, including a missing
	 * value. With a false default, only the exact string true gives true, so "TRUE" reads as
	 * false.
	 */
	protected boolean loadBoolValue(ProtectedFileIoUtil pfile, String name, boolean defaultValue) {
		String val = pfile.loadString(name);
		if (defaultValue) {
			return (val == null || !val.equals("false"))? true: false;
		}
		return (val != null && val.equals("true") )? true: false;
	}

	/**
	 * Reads a long with the default and clamps it into min..max before narrowing. Example:
	 * AutoCmdSpeed stored as 9 loads as 3, and -1 loads as 0.
	 */
	protected int loadIntValue(ProtectedFileIoUtil pfile, String name, int defaultValue, int min, int max) {
		long tmp = pfile.loadLong(name, defaultValue);
		if (tmp < min) {
			tmp = min;
		} else if (tmp > max) {
			tmp = max;
		}
		return (int)tmp;
	}

	/**
	 * Each boolean setter stores the field and writes it at once as true or false, the exact
	 * spellings that loadBoolValue accepts.
	 */
	public void setUserAgreementAccepted(boolean v) {
		userAgreementAccepted = v;
		(new ProtectedFileIoUtil(m_context)).saveString("UserAgreement", userAgreementAccepted? "true": "false");
	}
	public void setAcceptOperationFromRegisteredDevice(boolean v) {
		acceptOperationFromRegisteredDevice = v;
		(new ProtectedFileIoUtil(m_context)).saveString("AcceptOperationFromRegisteredDevice", acceptOperationFromRegisteredDevice? "true": "false");
	}
	public void setCopyWindowSwitch(boolean v) {
		copyWindowSwitch = v;
		(new ProtectedFileIoUtil(m_context)).saveString("CopyWindowSwitch", copyWindowSwitch? "true": "false");
	}
	public void setDisableTouchOperation(boolean v) {
		disableTouchOperation = v;
		(new ProtectedFileIoUtil(m_context)).saveString("DisableTouchOperation", disableTouchOperation? "true": "false");
	}
	public void setMuteOnConnection(boolean v) {
		muteOnConnection = v;
		(new ProtectedFileIoUtil(m_context)).saveString("MuteOnConnection", muteOnConnection? "true": "false");
	}
	public void setRestartAppOnConnection(boolean v) {
		restartAppOnConnection = v;
		(new ProtectedFileIoUtil(m_context)).saveString("RestartAppOnConnection", restartAppOnConnection? "true": "false");
	}
	public void setFinishOnDisconnect(boolean v) {
		finishOnDisconnect = v;
		(new ProtectedFileIoUtil(m_context)).saveString("FinishOnDisconnect", finishOnDisconnect? "true": "false");
	}
	public void setNeverHideUnlockWindow(boolean v) {
		neverHideUnlockWindow = v;
		(new ProtectedFileIoUtil(m_context)).saveString("NeverHideUnlockWindow", neverHideUnlockWindow? "true": "false");
	}
	public void setTryConnectOnBoot(boolean v) {
		tryConnectOnBoot = v;
		(new ProtectedFileIoUtil(m_context)).saveString("TryConnectOnBoot", tryConnectOnBoot? "true": "false");
	}
	/**
	 * Out-of-range values are ignored, but the current value is still written back. For example,
	 * setSwipeSpeed(5) keeps and re-saves the previous speed.
	 */
	public void setSwipeSpeed(int v) {
		if ( 0 <= v && v <= 2 ) {
			swipeSpeed = v;
		}
		(new ProtectedFileIoUtil(m_context)).saveLong("SwipeSpeed", swipeSpeed);
	}
	public void setAutoCmdSpeed(int v) {
		if ( 0 <= v && v <= 3 ) {
			autoCmdSpeed = v;
		}
		(new ProtectedFileIoUtil(m_context)).saveLong("AutoCmdSpeed", autoCmdSpeed);
	}
	public void setAccessViewScroll(int v) {
		if ( 0 <= v && v <= 3 ) {
			accessViewScroll = v;
		}
		(new ProtectedFileIoUtil(m_context)).saveLong("AccessViewScroll", accessViewScroll);
	}
	public void setShowResourceIdOnEmptyNode(boolean v) {
		showResourceIdOnEmptyNode = v;
		(new ProtectedFileIoUtil(m_context)).saveString("ShowResourceIdOnEmptyNode", showResourceIdOnEmptyNode? "true": "false");
	}
	public void setNotificationSwitch(boolean v) {
		notificationSwitch = v;
		(new ProtectedFileIoUtil(m_context)).saveString("NotificationSwitch", notificationSwitch? "true": "false");
	}
	public void setAlwaysSupportNotification(boolean v) {
		alwaysSupportNotification = v;
		(new ProtectedFileIoUtil(m_context)).saveString("AlwaysSupportNotification", alwaysSupportNotification? "true": "false");
	}
	public void setAlwaysMakeVibration(boolean v) {
		alwaysMakeVibration = v;
		(new ProtectedFileIoUtil(m_context)).saveString("AlwaysMakeVibration", alwaysMakeVibration? "true": "false");
	}
	/**
	 * Same rule with range 1..5: a rejected value leaves the old weight and rewrites it.
	 */
	public void setNotificationWeight(int v) {
		if ( 1 <= v && v <= 5 ) {
			notificationWeight = v;
		}
		(new ProtectedFileIoUtil(m_context)).saveLong("NotificationWeight", notificationWeight);
	}
	public void setDisponVibration(boolean v) {
		disponVibration = v;
		(new ProtectedFileIoUtil(m_context)).saveString("DisponVibration", disponVibration? "true": "false");
	}
	public void setSaveFileToMediaStore(boolean v) {
		saveFileToMediaStore = v;
		(new ProtectedFileIoUtil(m_context)).saveString("SaveFileToMediaStore", saveFileToMediaStore? "true": "false");
	}
}
