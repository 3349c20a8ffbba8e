/*
 * Turns action strings into actions on this app's user interface and input connections.
 * parseBmsAction parses each string with BmsAction.parseString and filters by source. Most
 * commands then have their view id translated by toAppID and are dispatched on the command name.
 * Handlers resolve the target Activity or Dialog through ActivityList by object id and then click,
 * long-click, select, set text, finish or open menus. Key and text commands are forwarded to the
 * keyboard or access connection. The object shares one static id-assignment map and counter, a
 * list of open menus, and two view fields that are set only while a programmatic change runs.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Single shared receiver; the protected constructor is reached only through getInstance.
 */
public class BmsActionReceiver {

	protected static BmsActionReceiver m_instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BmsActionReceiver getInstance()
	{
		if (m_instance == null) {
			m_instance = new BmsActionReceiver();
		}
		return m_instance;
	}
	
	/**
	 * Assigned ids start at 2048, and toAppID reverse-maps only ids in the range 2048 up to but
	 * not including 12000.
	 */
	public static final int bms_resid_base = 2048;
	public static final int bms_resid_reserved = 12000;

	public final int app_resid_hiword = R.id.ALT;

	/**
	 * Key is the app-side view id and value is the id handed out for it; being static, it lives
	 * for the whole process and is never cleared here.
	 */
	protected static Map<Integer, Integer> m_idAssignMap = new HashMap<Integer, Integer>();
	/**
	 * Next id to hand out, advanced by one per new app id: the first unmapped id gets 2048, the
	 * next 2049.
	 */
	protected static int m_nextBmsId = bms_resid_base;

	protected BMCommandManager m_bmCmdMgr;
	protected BmsKeyboardConnection m_bmsKeyboardConn;
	protected BmsAccessConnection m_bmsAccessConn;

	protected ActivityList m_activityList;
	
	/**
	 * Menus that can still be targeted by object id. Entries are removed when an item is selected
	 * or the menu is cancelled.
	 */
	protected List<Menu> m_activeMenuList = new ArrayList<Menu>();

	/**
	 * Non-null only while parseClickAction or parseSelectAction is changing a list or grid
	 * selection. Code reacting to the change can read it through ViewItemSelecting to tell the
	 * change came from here.
	 */
	protected View m_viewItemSelecting;
	/**
	 * Non-null only while parseSetTextAction rewrites an EditText, exposed through
	 * ViewTextChanging.
	 */
	protected View m_viewTextChanging;
	
	protected BmsActionReceiver()
	{
		m_bmCmdMgr = BMCommandManager.getInstance();
		m_activityList = ActivityList.getInstance();
		m_bmsKeyboardConn = BmsKeyboardConnection.getInstance();
		m_bmsAccessConn = BmsAccessConnection.getInstance();
	}
	
	/**
	 * Inverse of toBmsID. A few fixed numbers map to known resources. Numbers in the assigned
	 * range are found by scanning the map's values. Anything else is returned unchanged:
	 * toAppID(5) gives 5, and if app id X was assigned 2048, toAppID(2048) gives X.
	 */
	public int toAppID(int bms_id) 
	{
		int app_id = bms_id;

		switch(bms_id) 
		{
		case 1:
			// W_OK
			app_id = R.id.windows_idok;
			break;
			
		case 2:
			// W_CANCEL
			app_id = R.id.windows_idcancel;
			break;
			
		case 12043:
			app_id = R.id.mx_purpose_message;
			break;
		case 12401:
			app_id = R.id.mx_msgbody;
			break;
			
		case 12045:
			app_id = R.id.mx_guidance;
			break;
			
		case 12041:
			app_id = R.id.mx_status;
			break;
			
		default:
			// Outside the assigned range no lookup is made, so an unknown number passes through as
			// is.
			if (bms_resid_base <= bms_id && bms_id < bms_resid_reserved) {
				// search assigned ID
				int key;
				// Linear scan over all keys; values are unique because each comes from the
				// counter, so at most one key matches.
				Iterator it = m_idAssignMap.keySet().iterator();
				while(it.hasNext()) {
					key = (Integer)it.next();
					if (bms_id == m_idAssignMap.get(key).intValue())							app_id = key;
				}
			}
			break;
		}

		return app_id;
	}

	/**
	 * Only ids with a bit set in the upper 16 bits are translated; smaller ids, e.g. 100, are
	 * returned unchanged. A first-seen large id such as 0x7f0a0012 gets the next counter value,
	 * e.g. 2048, which is stored, so later calls return 2048 again.
	 */
	public int toBmsID(int app_id) 
	{
		int bms_id = app_id;
		if ((app_id & 0xffff0000) != 0) {
			switch(app_id) 
			{
			case R.id.windows_idok:
				bms_id = 1;
				break;
			case R.id.windows_idcancel:
				bms_id = 2;
				break;

			case R.id.mx_purpose_message:
				bms_id = 12043;
				break;
			case R.id.mx_msgbody:
				bms_id = 12401;
				break;
				
			case R.id.mx_guidance:
				bms_id = 12045;
				break;

			case R.id.mx_status:
				bms_id = 12041;
				break;
			
			default:
				// ID assignment
				if (m_idAssignMap.containsKey(bms_id))  {
					bms_id = m_idAssignMap.get(bms_id).intValue();
				}
				else {
					// Post-increment: the current counter value is used and the counter moves on
					// for the next new id.
					bms_id = m_nextBmsId ++;
					m_idAssignMap.put(app_id, bms_id);
				}
				break;
			}
		}

		return bms_id;
	}
	
	/**
	 * Returns the view whose selection is being changed, or null outside that window.
	 */
	public View ViewItemSelecting()
	{
		return m_viewItemSelecting;
	}
	
	/**
	 * Returns the EditText being rewritten, or null outside parseSetTextAction.
	 */
	public View ViewTextChanging()
	{
		return m_viewTextChanging;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// parse action
	
	public void parseBmsAction(String actionString, boolean isEmbedded)
	{
		// parse action
		BmsAction action = BmsAction.parseString(actionString);
		// An unparseable string is dropped without any feedback.
		if (action == null)				return; // action parse failed
		
		// Version and ready messages are handled before the source check, so they are accepted
		// from either source.
		if (action.cmd.equals("BmsVersion") 
				|| action.cmd.equals("BmsReady")) {
			parseBmsVersionCommand(action);
			return;		// NO embedded commands
		}
		
		// From a non-embedded source only AppMode_Chat and Toast take effect; any other AppMode
		// value and all other commands are ignored.
		if (isEmbedded == false) {
			// not from embedded BmsService
			if (action.cmd.startsWith("AppMode")) {
				// launch application
				if (action.cmd.equals("AppMode_Chat")) {
					startChatMode();
				}
			}
			else if (action.cmd.equals("Toast")) {
				if (action.text != null) 	MainActivity.requestToastMessage(action.text);
			}
			return;
		}
		
		// Actions for objects owned by BmsUiMgr are handed over before id translation, so that
		// code receives the untranslated id.
		if (BmsUiMgr.isBmsUi(action.objId)) {
			BmsUiMgr.onAction(action);
			return;
		}
		
		// convert into app ID
		action.id = toAppID(action.id);
		
		// Every handler below receives action.id already passed through toAppID, so findViewById
		// can be used directly.
		if (action.cmd.equals("Finish")) {
			parseFinishAction(action);
			MainActivity.requestToastMessage("Close");
		}
		else if (action.cmd.equals("MenuButton"))		parseMenuButtonAction(action);
		else if (action.cmd.equals("SelectMenuItem"))	parseSelectMenuItemAction(action);
		else if (action.cmd.equals("CancelMenu"))		parseCancelMenuAction(action);
		else if (action.cmd.equals("Click"))			parseClickAction(action);
		else if (action.cmd.equals("LongClick"))		parseLongClickAction(action);
		else if (action.cmd.equals("SetText"))			parseSetTextAction(action);
		else if (action.cmd.equals("Select"))			parseSelectAction(action);
		else if (action.cmd.equals("KeyEvent")) 		parseKeyEventCommand(action);
		else if (action.cmd.equals("CharEvent")) 		parseCharEventCommand(action);
		else if (action.cmd.equals("BrlClkEvent")) 		parseBrlClkEventCommand(action);
		else if (action.cmd.equals("TextInput")) 		parseTextInputEventCommand(action);
		else if (action.cmd.equals("KeyInput")) 		parseKeyInputEventCommand(action);
		else if (action.cmd.equals("KeyboardTextInput")) 	parseKeyboardTextInputEventCommand(action);
		else if (action.cmd.startsWith("KeyCmd:")) 	parseKeyboardActionCommand(action);
		else if (action.cmd.equals("AccessTextInput"))	parseAccessTextInputEventCommand(action);
		else if (action.cmd.startsWith("AccBCmd:") 
					|| action.cmd.startsWith("AccECmd:")
					|| action.cmd.startsWith("AccGCmd:")
					|| action.cmd.startsWith("AccMCmd:")
					|| action.cmd.startsWith("AccRCmd:")
					|| action.cmd.startsWith("AccSCmd:")
					|| action.cmd.startsWith("AccWCmd:")
					|| action.cmd.startsWith("Audio:"))				parseAccessInputCommand(action);
		else if (action.cmd.startsWith("AppMode")) {
			// launch application
			if (action.cmd.equals("AppMode_Chat")) {
				// Both sources can start chat mode; only the embedded path reaches startAppMode
				// for other AppMode values.
				startChatMode();
			}
			else {
				// Any AppMode value other than AppMode_Chat opens the app menu, or first handles
				// lock and background state.
				startAppMode();
			}
		}
		else if (action.cmd.equals("Toast")) {
			// A missing text silently skips the toast.
			if (action.text != null) 	MainActivity.requestToastMessage(action.text);
		}
		else if (action.cmd.equals("SetClipText")) {
			// Needs a live MainActivity; otherwise the clip text is discarded.
			if (action.text != null && MainActivity.m_curInstance != null) MainActivity.m_curInstance.setClipText(action.text);
		}
		else if (action.cmd.equals("SendTheFile")) {
			// Both state and text must be present; state is passed as FileSaver's first argument
			// and text as its second.
			if (action.state != null && action.text != null && MainActivity.m_curInstance != null) {
				Context context = MainActivity.m_curInstance;
				FileSaver saver = new FileSaver(context);
				// If no settings object is returned, useMediaStore stays false and saveFile is
				// used.
				ApplicationSettings settings = ApplicationSettings.getInstance(null);
				boolean useMediaStore = false;
				if (settings != null) {
					useMediaStore = settings.saveFileToMediaStore;
				}
				
				// The storage target and the toast string both follow the saveFileToMediaStore
				// setting.
				if (useMediaStore) {
					saver.saveMedia(action.state, action.text);
					String message = context.getResources().getText(R.string.media_received).toString();
					MainActivity.requestToastMessage(message);
				}
				else {
					saver.saveFile(action.state, action.text);
					String message = context.getResources().getText(R.string.file_received).toString();
					MainActivity.requestToastMessage(message);
				}
			}
		}
	}

	/**
	 * For a BmsActivity whose target view has a context menu, the options menu is swapped for that
	 * context menu. For an AdapterView the item position is recorded, and a MENU key press is
	 * synthesised. Otherwise the normal options menu is restored and MENU is sent, but only when
	 * the activity is the top-level, active UI. A Dialog target with a context menu gets a long
	 * click instead; without one, its options menu is opened.
	 */
	protected void parseMenuButtonAction(BmsAction action) 
	{
		Activity activity = m_activityList.getActivityByObjID(action.objId);
		
		if (activity != null) {
			// context menu check
			if (activity instanceof BmsActivity) {
				View view = activity.findViewById(action.id);
				if (view != null) {
					BmsActivity bmsActivity = (BmsActivity)activity;
					if (bmsActivity.hasContextMenu(view)) {
						// context menu replace
						bmsActivity.changeOptionsMenu(true, view.getId());
						if (view instanceof AdapterView<?>) {
							// The position is stored before the MENU key is sent. The key is
							// delivered on another thread, so the menu sees the position when it
							// is built.
							bmsActivity.setContextMenuViewItemPosition(view, action.idx);
						}
						// emulate MENU user action
						bmsActivity.emulateMenuButton();
						return;
					}
					else {
						// Restores the regular options menu in case an earlier context-menu swap
						// left it replaced.
						bmsActivity.changeOptionsMenu(false, 0);
					}
				}
			}
			
			// top ui check
			if (m_activityList.isTopLevelUI(activity) == false) {
				// Menus are opened only on the top-level activity.
				return;
			}
			
			// An inactive activity is brought forward instead, and this press is not replayed; a
			// second MenuButton is needed.
			if (m_activityList.isActiveUI(activity) == false) {
				// activate top activity
				activateActivity(activity);
				return;
			}
			
			// emulate MENU user action
			emulateMenuButton();
		}

		// Dialog
		Dialog dialog = m_activityList.getDialogByObjID(action.objId);
		// Reached for dialogs, which are looked up by the same object id.
		if (dialog != null) {
			// context menu check
			if (dialog instanceof BmsAlertDialog) {
				View view = dialog.findViewById(action.id);
				if (view != null) {
					BmsAlertDialog bmsDialog = (BmsAlertDialog)dialog;
					if (bmsDialog.hasContextMenu(view)) {
						// context menu replace
						view.performLongClick();
						if (view instanceof AdapterView<?>) {
							bmsDialog.setContextMenuViewItemPosition(view, action.idx);
						}
						return;
					}
				}
			}
			
			dialog.openOptionsMenu();
			return;
		}
	}
	
	/**
	 * Sends a MENU key down and up through Instrumentation on a new thread, since
	 * sendKeyDownUpSync cannot be called from the main thread. The caller returns before the key
	 * is delivered. Any exception is swallowed, so a failed injection is silent.
	 */
	protected void emulateMenuButton()
	{
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							Instrumentation mInst = new Instrumentation(); 
							mInst.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU); 
						} 
						catch (Exception e) { 
						}
					}
				});
				thread.start();
	}
	
	/**
	 * action.idx is used as the menu item's identifier, not its position. The menu leaves the
	 * active list first, so later actions can no longer find it.
	 */
	protected void parseSelectMenuItemAction(BmsAction action)
	{
		Menu menu = getMenuByObjID(action.objId);
		if (menu != null) {
			removeActiveMenu(menu);
			// The 0 flag performs the item's action with default behaviour.
			menu.performIdentifierAction(action.idx, 0);
		}
	}
	
	/**
	 * Removes the menu from tracking and closes it; an unknown object id is ignored.
	 */
	protected void parseCancelMenuAction(BmsAction action)
	{
		Menu menu = getMenuByObjID(action.objId);
		if (menu != null) {
			removeActiveMenu(menu);
			menu.close();
		}
	}
	
	protected void parseBmsVersionCommand(BmsAction action)
	{
		// Both version commands need a state value; cmd is passed along so MainActivity can tell
		// BmsVersion from BmsReady.
		if (action.state == null) 		return; // Action parse failed
	
		if (MainActivity.m_curInstance != null) {
			MainActivity.m_curInstance.setBmsVersion(action.cmd, action.state, action.key, action.mod);
		}
	}
	
	/**
	 * The activity is tried first; only if no activity has the object id is a dialog with that id
	 * cancelled.
	 */
	protected void parseFinishAction(BmsAction action)
	{
		// Activity
		BmsActivity activity = m_activityList.getActivityByObjID(action.objId);
		if (activity != null) {
			finishActivity(activity);
			return;
		}
		
		// Dialog
		Dialog dialog = m_activityList.getDialogByObjID(action.objId);
		if (dialog != null) {
			// cancel rather than dismiss, so the dialog's cancel listener also runs.
			dialog.cancel();
		}
	}
	
	/**
	 * The activity's dialogs are closed before the activity itself is finished. BmsActivity
	 * subclasses use their own finishActivity, and other activities use finish.
	 */
	protected void finishActivity(Activity activity) 
	{
		// close Dialogs
		m_activityList.finishActivityDialogs(activity);
		
		if (activity instanceof BmsActivity) {
			((BmsActivity)activity).finishActivity();
		}
		else {
			activity.finish();
		}
	}
	
	/**
	 * Activity targets must be top-level, active and hold window focus; an inactive one is
	 * activated and the click dropped. Dialog targets have no such checks. The resolved view is
	 * clicked according to its type.
	 */
	protected void parseClickAction(BmsAction action)
	{
		BmsWindowLink.getInstance();
		
		View view = null;
		
		// Activity
		Activity activity = m_activityList.getActivityByObjID(action.objId);
		if (activity != null) {
			if (m_activityList.isTopLevelUI(activity) == false) {
				return;
			}

			if (m_activityList.isActiveUI(activity) == false) {
				// activate top activity
				activateActivity(activity);
				return;
			}

			// has window focus check
			if (activity.hasWindowFocus() == false) {
				return;
			}
			
			view = activity.findViewById(action.id);
		}
		else {
			Dialog dialog = m_activityList.getDialogByObjID(action.objId);
			if (dialog != null) {
				view = dialog.findViewById(action.id);
			}
		}
		
		if (view == null) {
			return;
		}
		
		// Checkable views use performClick so their checked state toggles and listeners fire.
		if (view instanceof CheckBox) {
			((CheckBox)view).performClick();
		}
		else if (view instanceof RadioButton) {
			((RadioButton)view).performClick();
		}
		else if (view instanceof ListView) {
			// Marks the list as being changed from here only for the synchronous performItemClick
			// call; it passes a null item view, position action.idx and id 0.
			m_viewItemSelecting = view;
			((ListView)view).performItemClick(null, action.idx, 0);
			m_viewItemSelecting = null;
		}
		else if (view instanceof GridView) {
			m_viewItemSelecting = view;
			((GridView)view).performItemClick(null, action.idx, 0);
			m_viewItemSelecting = null;
		}
		else {
			// callOnClick only invokes the attached OnClickListener, without the extra work
			// performClick does, such as accessibility reporting.
			view.callOnClick();
		}
	}

	/**
	 * Same target resolution as parseClickAction but without the window-focus check.
	 */
	protected void parseLongClickAction(BmsAction action)
	{
		View view = null;
		
		// Activity
		Activity activity = m_activityList.getActivityByObjID(action.objId);
		if (activity != null) {
			if (m_activityList.isTopLevelUI(activity) == false) {
				return;
			}

			if (m_activityList.isActiveUI(activity) == false) {
				// activate top activity
				activateActivity(activity);
				return;
			}

			view = activity.findViewById(action.id);
		}
		else {
			Dialog dialog = m_activityList.getDialogByObjID(action.objId);
			if (dialog != null) {
				view = dialog.findViewById(action.id);
			}
		}
		
		if (view == null) {
			return;
		}
			
		view.performLongClick();
	}

	protected void parseSetTextAction(BmsAction action)
	{
		// SetText without text is ignored before any lookup.
		if (action.text == null) {
			return;
		}
		
		View view = null;
		
		// Activity
		Activity activity = m_activityList.getActivityByObjID(action.objId);
		if (activity != null) {
			view = activity.findViewById(action.id);
		}
		else {
			Dialog dialog = m_activityList.getDialogByObjID(action.objId);
			if (dialog != null) {
				view = dialog.findViewById(action.id);
			}
		}
		
		// Only EditText views can be rewritten; other view types are ignored.
		if (view == null || view instanceof EditText == false) {
			return;
		}
		
		m_viewTextChanging = view;
		
		EditText editText = (EditText)view;
		// Incoming CRs become LFs before insertion.
		action.text = BmsStrToAppStr(action.text);
		Editable editable = editText.getEditableText();
		int curLen = editText.getText().length();
		// An empty field gets an insert; otherwise the whole existing text is replaced in one
		// edit.
		if (curLen == 0) {
			editable.insert(0, action.text);
		}
		else {
			editable.replace(0, curLen, action.text);
		}
		// Cursor goes to idx only when it lies within the new text: for "abc", idx 3 puts it at
		// the end, while -1 or 4 leaves the editor's own cursor.
		if (action.idx >= 0 && action.idx <= action.text.length()) {
			editText.setSelection(action.idx, action.idx);
		}
		// Cleared after the edit and selection, so listeners fired by both calls see the view.
		m_viewTextChanging = null;
	}

	protected void parseSelectAction(BmsAction action)
	{
		View view = null;
		
		// Activity
		Activity activity = m_activityList.getActivityByObjID(action.objId);
		if (activity != null) {
			// An activity implementing the selection interface handles the position itself, and
			// nothing else is done.
			if (activity instanceof BMSSelectionEventHandlerInterface) {
				view = activity.findViewById(action.id);
				if (view != null) {
					((BMSSelectionEventHandlerInterface)activity).onBmsSelectedAtPos(view, action.idx);
				}
				return;
			}
			view = activity.findViewById(action.id);
		}
		else {
			Dialog dialog = m_activityList.getDialogByObjID(action.objId);
			if (dialog != null) {
				view = dialog.findViewById(action.id);
			}
		}
		
		if (view == null) {
			return;
		}
		
		// List and grid selection is delegated to BmsActivity.setListSelection, so it happens only
		// when the owner is a BmsActivity.
		if (view instanceof ListView) {
			m_viewItemSelecting = view;
			if (activity instanceof BmsActivity) {
				((BmsActivity)activity).setListSelection(view, action.idx);
			}
			m_viewItemSelecting = null;
		}
		else if (view instanceof GridView) {
			m_viewItemSelecting = view;
			if (activity instanceof BmsActivity) {
				((BmsActivity)activity).setListSelection(view, action.idx);
			}
			m_viewItemSelecting = null;
		}
	}

	/**
	 * Key events go only to an activity or dialog implementing BMSKeyEventHandlerInterface, with
	 * key, modifiers and position. An activity without the interface falls through to a dialog
	 * lookup with the same object id; anything else is ignored.
	 */
	protected void parseKeyEventCommand(BmsAction action)
	{
		// Activity
		Activity activity = m_activityList.getActivityByObjID(action.objId);
		if (activity != null) {
			if (activity instanceof BMSKeyEventHandlerInterface) {
				View view = activity.findViewById(action.id);
				if (view != null) {
					((BMSKeyEventHandlerInterface)activity).onBmsKeyAtPos(view, action.key, action.mod, action.idx);
				}
				return;
			}
		}
		
		// Dialog
		Dialog dialog = m_activityList.getDialogByObjID(action.objId);
		if (dialog != null) {
			if (dialog instanceof BMSKeyEventHandlerInterface) {
				View view = dialog.findViewById(action.id);
				if (view != null) {
					((BMSKeyEventHandlerInterface)dialog).onBmsKeyAtPos(view, action.key, action.mod, action.idx);
				}
				return;
			}
			else {
				return;
			}
		}
		
		return;
	}
	
	/**
	 * Same routing as parseKeyEventCommand, delivered through onBmsCharAtPos.
	 */
	protected void parseCharEventCommand(BmsAction action)
	{
		// Activity
		Activity activity = m_activityList.getActivityByObjID(action.objId);
		if (activity != null) {
			if (activity instanceof BMSKeyEventHandlerInterface) {
				View view = activity.findViewById(action.id);
				if (view != null) {
					((BMSKeyEventHandlerInterface)activity).onBmsCharAtPos(view, action.key, action.mod, action.idx);
				}
				return;
			}
		}
		
		// Dialog
		Dialog dialog = m_activityList.getDialogByObjID(action.objId);
		if (dialog != null) {
			if (dialog instanceof BMSKeyEventHandlerInterface) {
				View view = dialog.findViewById(action.id);
				if (view != null) {
					((BMSKeyEventHandlerInterface)dialog).onBmsCharAtPos(view, action.key, action.mod, action.idx);
				}
				return;
			}
			else {
				return;
			}
		}
		
		return;
	}
	
	/**
	 * Same routing, delivered through onBmsClickAtPos without a key code.
	 */
	protected void parseBrlClkEventCommand(BmsAction action)
	{
		// Activity
		Activity activity = m_activityList.getActivityByObjID(action.objId);
		if (activity != null) {
			if (activity instanceof BMSKeyEventHandlerInterface) {
				View view = activity.findViewById(action.id);
				if (view != null) {
					((BMSKeyEventHandlerInterface)activity).onBmsClickAtPos(view, action.mod, action.idx);
				}
				return;
			}
		}
		
		// Dialog
		Dialog dialog = m_activityList.getDialogByObjID(action.objId);
		if (dialog != null) {
			if (dialog instanceof BMSKeyEventHandlerInterface) {
				View view = dialog.findViewById(action.id);
				if (view != null) {
					((BMSKeyEventHandlerInterface)dialog).onBmsClickAtPos(view, action.mod, action.idx);
				}
				return;
			}
			else {
				return;
			}
		}
		
		return;
	}
	
	/**
	 * Text goes to the keyboard connection when it can accept input, otherwise to the access
	 * connection.
	 */
	protected void parseTextInputEventCommand(BmsAction action)
	{
		if (action.text == null) 	return;

		//
		// select connection
		//
		if (m_bmsKeyboardConn.IsInputAvailable()) {
			m_bmsKeyboardConn.appSendMessage(action.text);
		}
		else {
			m_bmsAccessConn.appSendMessage(action.text);
		}
	}
	
	/**
	 * Builds a key name from modifier names in the order Alt, Ctrl, Shift, plus a key word, and
	 * may add a character code. Key 0x25 with mod 3 gives "AltCtrlLeft" and code 0. Key 0x41 with
	 * mod 4 gives "ShiftNone" with code 0x41. Key 0x31 with mod 4 gives "chars:!". An unknown key
	 * gives "None", or e.g. "CtrlNone", with code 0.
	 */
	protected void parseKeyInputEventCommand(BmsAction action)
	{
		// mod bits: 1 = Alt, 2 = Ctrl, 4 = Shift
		String keyInputString = "None";
		String modString = "";
		if ((action.mod & 1) != 0) 		modString += "Alt";
		if ((action.mod & 2) != 0) 	modString += "Ctrl";
		if ((action.mod & 4) != 0) 	modString += "Shift";

		int curCharCode = 0;
		switch(action.key)
		{
		case	0x08 : // BackSpace
			keyInputString  = "BS";
			break;
		case	0x09 : // Tab
			keyInputString  = "Tab";
			break;
		case	0x0d : // Return
			keyInputString  = "Ret";
			break;
		case	0x1b : // escape
			keyInputString  = "Esc";
			break;
		case	0x20 : // Space
			keyInputString  = "Space";
			break;
		case	0x21 : // Page Up
			keyInputString  = "PageUp";
			break;
		case	0x22 : // Page Down
			keyInputString  = "PageDown";
			break;
		case	0x23 : // END
			keyInputString  = "End";
			break;
		case	0x24 : // HOME
			keyInputString  = "Home";
			break;
		case	0x25 : // LEFT
			keyInputString  = "Left";
			break;
		case	0x26 : // UP
			keyInputString  = "Up";
			break;
		case	0x27 : // RIGHT
			keyInputString  = "Right";
			break;
		case	0x28 : // DOWN
			keyInputString  = "Down";
			break;
		case	0x2d : // Ins
			keyInputString  = "Ins";
			break;
		case	0x2e : // Del
			keyInputString  = "Del";
			break;

		// Digit keys without Shift are sent as their own code; with Shift they become the printed
		// symbol as a chars: string.
		case	0x30 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:0"; // Shift+0
			}
						break;	// 0
		case	0x31 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:!"; // Shift+1
			}
						break;	// 1
		case	0x32 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:\"";// Shift+2
			}
						break;	// 2
		case	0x33 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:#"; // Shift+3
			}
						break;	// 3
		case	0x34 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:$"; // Shift+4
			}
						break;	// 4
		case	0x35 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:%"; // Shift+5
			}
						break;	// 5
		case	0x36 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:&"; // Shift+6
			}
						break;	// 6
		case	0x37 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:'"; // Shift+7
			}
						break;	// 7
		case	0x38 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:("; // Shift+8
			}
						break;	// 8
		case	0x39 : if ((action.mod & 4) == 0) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "chars:)"; // Shift+9
			}
						break;	// 9

		// Punctuation keys are always sent as a chars: string; Shift only chooses the second
		// symbol.
		case	0xba: if ((action.mod & 4) == 0) {
						keyInputString = "chars:;";
			}
			else {
						keyInputString = "chars:+";
			}
						break;	// ;+
		case	0xbb: if ((action.mod & 4) == 0) {
						keyInputString = "chars:^";	// ^~
			}
			else {
						keyInputString  = "chars:~";
			}
						break; // ^~
		case	0xbc: if ((action.mod & 4) == 0) {
						keyInputString  = "chars:,";
			}
			else {
						keyInputString  = "chars:<";
			}
						break;	// ,<
		case	0xbd: if ((action.mod & 4) == 0) {
						keyInputString  = "chars:-";
			}
			else {
						keyInputString  = "chars:=";// -=
			}
						break;	// -=
		case	0xbe: if ((action.mod & 4) == 0) {
						keyInputString  = "chars:.";
			}
			else {
						keyInputString  = "chars:>";// .>
			}
						break;	// .>
		case	0xbf: if ((action.mod & 4) == 0) {
						keyInputString  = "chars:/";
			}
			else {
						keyInputString  = "chars:?";// /?
			}
						break;	// /?
		case	0xc0: if ((action.mod & 4) == 0) {
						keyInputString  = "chars:@";// @`
			}
			else {
						keyInputString  = "chars:`";
			}
						break;	// @`
		case	0xdb: if ((action.mod & 4) == 0) {
						keyInputString  = "chars:[";
			}
			else {
						keyInputString  = "chars:{";// [{
			}
						break;	// [{
		case	0xdc: if ((action.mod & 4) == 0) {
						keyInputString  = "chars:\\";	// \|
			}
			else {
						keyInputString  = "chars:|";// \|
			}
						break; // \|
		case	0xdd: if ((action.mod & 4) == 0) {
						keyInputString  = "chars:]";
			}
			else {
						keyInputString  = "chars:}";// ]}
			}
						break;	// ]}
		case	0xdE: if ((action.mod & 4) == 0) {
						keyInputString  = "chars::";
			}
			else {
						keyInputString  = "chars:*";// :*
			}
						break;	// :*
		// This key gives "chars:_" whatever the modifiers.
		case	0xe2: keyInputString  = "chars:_"; break; // _

		default:
			// Key codes 0x41 to 0x5a pass through as the character code, with the key word left as
			// "None".
			if ((0x41 <= action.key) && (action.key <= 0x5a)) {
						curCharCode = action.key; 
			}
			else {
						keyInputString = "None";
			}
		}

		// A chars: string already reflects Shift, so modifier names are dropped and not prefixed.
		if (keyInputString.startsWith("chars:")) 	modString = "";	// character input
		keyInputString = modString + keyInputString;
		
		m_bmsKeyboardConn.appSendKeyInput(keyInputString, curCharCode);
	}
	
	/**
	 * The whole command string, prefix included, is forwarded only when the keyboard connection
	 * can take input; otherwise it is dropped.
	 */
	protected void parseKeyboardActionCommand(BmsAction action)
	{
		//
		// select connection
		//
		if (m_bmsKeyboardConn.IsInputAvailable()) {
			m_bmsKeyboardConn.appSendCommand(action.cmd);
		}
	}
	
	/**
	 * When the keyboard connection cannot take input, the action is re-serialised with toString
	 * and sent through BmsWindowLink, if one exists.
	 */
	protected void parseKeyboardTextInputEventCommand(BmsAction action)
	{
		if (action.text == null) 	return;

		//
		// select connection
		//
		if (m_bmsKeyboardConn.IsInputAvailable()) {
			m_bmsKeyboardConn.appSendMessage(action.text);
		}
		else {
			BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
			if (bmsWindowLink != null) {
				bmsWindowLink.sendCommand(action.toString());
			}
		}
	}
	
	protected void parseAccessTextInputEventCommand(BmsAction action)
	{
		// Unlike TextInput, this always goes to the access connection.
		if (action.text == null) 	return;

		m_bmsAccessConn.appSendMessage(action.text);
	}
	
	protected void parseAccessInputCommand(BmsAction action)
	{
		// Marks the access view as started before sending; startAppMode resets this flag to false
		// when it opens the app menu.
		MainActivity.setAccessViewStarted(true);
		m_bmsAccessConn.appSendCommand(action.cmd);
	}
	
	/**
	 * Duplicates are allowed; each removeActiveMenu call takes out one occurrence.
	 */
	protected void addActiveMenu(Menu menu) {
		m_activeMenuList.add(menu);
	}
	
	/**
	 * Returns whether the menu was tracked; indexOf compares with equals.
	 */
	protected boolean removeActiveMenu(Menu menu) {
		int idx = m_activeMenuList.indexOf(menu);
		if (idx >= 0) {
			m_activeMenuList.remove(idx);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Matches each tracked menu's BmsHashCode value against the object id and returns the first
	 * match, or null.
	 */
	public Menu getMenuByObjID(int objID) {
		for(Menu menu: m_activeMenuList) {
			if (objID == BmsHashCode.get(menu)) {
				return menu;
			}
		}
		
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// utils
	
	public String AppStrToBmsStr(String text)
	{
		// Null and empty strings are returned as given.
		if (text == null || text.length() == 0)	return text; 

		// change LF to CR when it is not preceded by CR
		byte [] src_text = text.getBytes();
		// Works on the default-charset bytes; a lone LF becomes CR, so "a\nb" becomes "a\rb" while
		// "a\r\nb" stays as is.
		for(int i = 0; i < src_text.length; i ++) {
			if (src_text[i] == 0x0a) {
				if (i == 0 || src_text[i-1] != 0x0d) {
					src_text[i] = 0x0d; // CR
				}
			}
		}
		
		// One byte is swapped for one, so the decoded string keeps its other characters.
		String encoded_text = new String(src_text);

		return encoded_text;
	}
	
	public String BmsStrToAppStr(String bms_text)
	{
		// Null and empty strings are returned as given.
		if (bms_text == null || bms_text.length() == 0)	return bms_text; 

		byte [] text = bms_text.getBytes();
		// Every CR becomes LF, including in pairs: "a\r\nb" becomes "a\n\nb".
		for(int i = 0; i < text.length; i ++) {
			if (text[i] == 0x0d) {
				text[i] = 0x0a; // CR -> LF
			}
		}
		
		String sText = new String(text);
		return sText;
	}
	
	//
	// UI accessor
	//
	
	protected void activateActivity(Activity activity) {
		// Starts BmsActivatorActivity from the target activity; the triggering action is not
		// replayed afterwards.
		Intent i = new Intent(activity, BmsActivatorActivity.class);
		activity.startActivity(i);
	}

	/**
	 * Needs a live MainActivity. While the keyguard is locked, a message box is sent through
	 * BmsWindowLink and nothing opens. A background MainActivity either closes its activities
	 * through closeBtActivities or is brought forward, and stops there. Only when MainActivity is
	 * already active is the app menu opened.
	 */
	protected void startAppMode() {
		if (MainActivity.m_curInstance != null) {
			Context context = MainActivity.m_curInstance;
			
			KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			if (km.isKeyguardLocked()) {
				// The message box carries the app name as title and the device-locked text as
				// message.
				BmsMode notifyMode = new BmsMode("MessageBox", 1);
				notifyMode.title = context.getText(R.string.app_name).toString();
				String message = context.getText(R.string.device_is_locked).toString();
				notifyMode.message = message;
				
				BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
				if (bmsWindowLink != null) {
					bmsWindowLink.sendCommand(notifyMode.toString());
				}
				
				return;
			}
			
			if (MainActivity.m_curInstance.m_isActive == false) {
				
				// A true result ends this call without bringing the app forward.
				if (MainActivity.m_curInstance.closeBtActivities()) {
					return;
				}
				
				// background -> foreground
				Intent i = new Intent(MainActivity.m_curInstance, BmsActivatorActivity.class);
				// After coming to the foreground, a further AppMode command is needed to open the
				// menu.
				MainActivity.m_curInstance.startActivity(i);
				
				return;
			}
			// access view prepared or not 
			MainActivity.setAccessViewStarted(false);

			MainActivity.m_curInstance.openAppMenu(false);
		}
	}

	/**
	 * Opens a chat session with a null first argument and the string resource as its opening
	 * message; nothing happens without a MainActivity.
	 */
	protected void startChatMode() {
		if (MainActivity.m_curInstance != null) {
			String firstMessage = MainActivity.m_curInstance.getText(R.string.chat_start_initial_message).toString();
			MainActivity.m_curInstance.startChatSession(null, firstMessage);
		}
	}

}
