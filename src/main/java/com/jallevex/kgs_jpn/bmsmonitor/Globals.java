/*
 * Keeps application-wide state: the Bluetooth service reference, the command manager, the window
 * link, and stacks of the activities and dialogs that are open. The constructor fetches the window
 * link and UI manager. onCreate runs later; it gets the command manager, builds notification
 * support and installs the default uncaught exception handler. Activities and dialogs register
 * with add/remove and forward their lifecycle and menu events, and these are routed to
 * BmsWindowLink. The last entry of each list is treated as the current window.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class Globals extends Application {
	public static final int BMS_DOWNLOAD_SUPPORT	= 1;
	public static final int BMSMONITOR_SUPPORT		= 2;

	public static final int OPEN_DIALOG_ON_ACCESSVIEW = 4;

	public boolean m_developing = false;

	public BmsUiMgr bmsUiMgr;
	
	public int m_bmsVersionKey;
	public String m_bmsVersionText = "";
	public boolean m_privateVersion = false;
	public int m_bmsSupportFlags;

	public int m_btServiceOwners;
	public boolean m_noLink;
	public BMSMON_BluetoothService m_btService;

	NotificationSupport m_notifSup;

	public TtsUtil m_ttsUtil;

	public WebData m_webData;
	public PhoneSettings m_phoneSettings;
	public MailerSettings m_mailerSettings;


	// ログ
	public StateLog m_stateLog;

	public BMCommandManager m_bmCmdMgr;
	public FileSender m_fileSender;

	/**
	 * Runs before onCreate, so m_bmCmdMgr is still null here and stays null until onCreate assigns
	 * it; addBMCommandHandler and remBMCommandHandler need onCreate to have run.
	 */
	public Globals() {
		m_windowLink = BmsWindowLink.getInstance();

		bmsUiMgr = BmsUiMgr.GetInstance();
	}

	public Handler m_handler;


	public BmsWindowLink m_windowLink;

	@Override
	public void onCreate() {
		super.onCreate();

		m_bmCmdMgr = BMCommandManager.getInstance();
		m_notifSup = new NotificationSupport(this);

		// 例外ハンドラ登録
		Thread.UncaughtExceptionHandler eh
			= new MyUncaughtExceptionHandler(this, m_bmCmdMgr);

		// Registered only after m_bmCmdMgr is set, so the handler receives the manager; it becomes
		// the process-wide default for threads without their own handler.
		Thread.setDefaultUncaughtExceptionHandler(eh);
	}

	// 状態 3 は接続済み
	public boolean BTConnected() {
		if (m_btService==null) return false;

		return (m_btService.getState()==3);
	}

	public void addBMCommandHandler(BMCommandHandlerInterface handler) {
		m_bmCmdMgr.addCommandHandler(handler);
	}
	public void remBMCommandHandler(BMCommandHandlerInterface handler) {
		m_bmCmdMgr.remCommandHandler(handler);
	}
	
	public void setDefaultListenersForWL(Activity activity) {
		m_windowLink.setDefaultListeners(activity);
	}

	public void onCreateEnd(BmsActivity activity) {
		m_windowLink.CreateLinkUI(activity);
	}
	/**
	 * An activity activates the link UI on every resume and deactivates it on every pause, apart
	 * from create and destroy; the Dialog overloads combine these steps.
	 */
	public void onResume(BmsActivity activity) {
		m_windowLink.ActivateLinkUI(activity);
	}
	public void onPause(BmsActivity activity) {
		m_windowLink.DeactivateLinkUI(activity);
	}
	public void onDestroyStart(BmsActivity activity) {
		m_windowLink.DestroyLinkUI(activity);
	}


	public List<Activity>	m_btActivityList	= new ArrayList<Activity>();
	public void addBtActivity(Activity act) {
		m_btActivityList.add(act);
	}

	/**
	 * LayoutTrace handles the owner's traced views first; then the first entry equal to act is
	 * removed, and an activity not in the list is ignored.
	 */
	public void removeBtActivity(Activity act) {
		LayoutTrace.onDestroy(act);

		int idx = m_btActivityList.indexOf(act);
		if ( idx>=0 ) {
			m_btActivityList.remove(idx);
		}
	}

	// アクティビティをまとめてFinishさせる．
	public boolean finishBtActivities() {
		if (m_btActivityList.size()==0) return false;

		// Walks from the newest entry down, so the top activity finishes first; walking by index
		// from the end also keeps the indexes still to visit valid if finish removes that entry.
		for (int idx=m_btActivityList.size()-1; idx>=0; idx--) {
			m_btActivityList.get(idx).finish();
		}
		return true;
	}

	/**
	 * Finishes only entries at idxFrom and above; e.g. with three activities and idxFrom 1,
	 * indexes 2 and 1 are finished and 0 stays, while idxFrom 3 returns false.
	 */
	public boolean finishBtActivities(int idxFrom) {
		if (m_btActivityList.size() <= idxFrom) return false;
		
		for (int idx=m_btActivityList.size()-1; idx >= idxFrom; idx--) {
			m_btActivityList.get(idx).finish();
		}
		
		return true;
	}

	public Activity getCurActivity() {
		if ( m_btActivityList.size()<=0 ) return null;
		
		return m_btActivityList.get(m_btActivityList.size()-1);
	}

	public BmsMenu scanOptionMenu(Activity activity, Menu menu) {
		return m_windowLink.scanOptionMenu(activity, menu);
	}

	/**
	 * Prefers the menu cached on a BmsActivity and scans the Menu only when none is cached; the
	 * scanned result is not stored back here, so a later call scans again.
	 */
	public BmsMenu onOptionMenu(Activity activity, Menu menu) {
		BmsMenu bmsMenu = null;
		if (activity instanceof BmsActivity) {
			BmsActivity bmsAct = (BmsActivity) activity;
			bmsMenu = bmsAct.m_bmsOptionMenu;
		}
		if ( bmsMenu==null ) {
			bmsMenu = m_windowLink.scanOptionMenu(activity, menu);
		}
		m_windowLink.onOptionMenu(activity, bmsMenu);

		return bmsMenu;
	}
	
	public void onContextMenu(Activity activity, View v, ContextMenu menu) {
		m_windowLink.onContextMenu(activity, v, menu);
	}

	public void onCloseMenu(Menu menu) {
		m_windowLink.onCloseMenu(menu);
	}

	public void setDefaultListenersForWL(Dialog dialog) {
		m_windowLink.setDefaultListeners(dialog);
	}

	/**
	 * Unlike activities, dialogs create and activate the link UI in one step, and onDestroyStart
	 * undoes both in reverse order: deactivate, then destroy.
	 */
	public void onCreateEnd(Dialog dialog) {
		m_windowLink.CreateLinkUI(dialog);
		m_windowLink.ActivateLinkUI(dialog);
	}

	public void onDestroyStart(Dialog dialog) {
		m_windowLink.DeactivateLinkUI(dialog);
		m_windowLink.DestroyLinkUI(dialog);
	}

	public List<Dialog>	m_btDialogList	= new ArrayList<Dialog>();
	public void addBtDialog(Dialog dialog) {
		m_btDialogList.add(dialog);
	}

	public void removeBtDialog(Dialog dialog) {
		LayoutTrace.onDestroy(dialog);

		int idx = m_btDialogList.indexOf(dialog);
		if ( idx >= 0 ) {
			m_btDialogList.remove(idx);
		}
	}

	/**
	 * Uses cancel, so each dialog's cancel listener runs; walks from the newest dialog down, like
	 * finishBtActivities.
	 */
	public void finishBtDialogs() {
		for (int idx=m_btDialogList.size()-1; idx>=0; idx--) {
			m_btDialogList.get(idx).cancel();
		}
	}

	public Dialog getCurDialog() {
		if (m_btDialogList.size() <= 0) return null;

		return m_btDialogList.get(m_btDialogList.size()-1);
	}

	public BmsMenu scanOptionMenu(Dialog dialog, Menu menu) {
		return m_windowLink.scanOptionMenu(dialog, menu);
	}
	
	public void onOptionMenu(Dialog dialog, Menu menu) {
		BmsMenu bmsMenu = null;
		if (dialog instanceof BmsAlertDialog) {
			BmsAlertDialog adialog = (BmsAlertDialog) dialog;
			bmsMenu = adialog.m_bmsOptionMenu;
		}
		if(bmsMenu==null) {
			bmsMenu = m_windowLink.scanOptionMenu(dialog, menu);
		}

		m_windowLink.onOptionMenu(dialog, bmsMenu);
	}

	
	public void onContextMenu(Dialog dialog, View v, ContextMenu menu) {
		m_windowLink.onContextMenu(dialog, v, menu);
	}
	
	// スリープ解除対応
	@TargetApi(Build.VERSION_CODES.O_MR1)
	public static void setShowLockedStateWindow(Activity activity,boolean show_window,boolean wake_lock){
		// From O_MR1 on, the Activity methods are used and only the keep-screen-on flag is touched.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
			activity.setShowWhenLocked(show_window);
			activity.setTurnScreenOn(show_window);
			if(wake_lock)
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			return;
		}
		
		// Before O_MR1 each window flag lands in exactly one of two masks; e.g. show_window true
		// and wake_lock false give on_flag SHOW_WHEN_LOCKED|TURN_SCREEN_ON and off_flag
		// KEEP_SCREEN_ON.
		int on_flag = 0;
		int off_flag = 0;
		
		if(show_window)
			on_flag |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		else
			 off_flag |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					     WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

		if(wake_lock)
			on_flag |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		else
			off_flag |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		
		// A mask stays 0 only when both arguments pick the same side, and then its window call is
		// skipped.
		if(on_flag != 0)
			activity.getWindow().addFlags(on_flag);
		if(off_flag != 0)
			activity.getWindow().clearFlags(off_flag);
	}

}
