/*
 * Turns Android activity, dialog, menu, list, web view and focus events into text commands and
 * passes them to BMCommandManager as remote terminal commands. Each get...CommandString method
 * builds a BmsLink, BmsAction, BmsListLink or BmsLayoutChanged, maps view ids through
 * BmsActionReceiver.toBmsID and returns its toString(). The event methods hand that string to
 * sendCommand. ActivityList records which activities and dialogs are open and active, and
 * BmsActionReceiver tracks open menus, so CloseMenu depends on a menu first registered by
 * onOptionMenu or onContextMenu. onFocusInfo goes the other way: it maps a screen point to a view
 * and reports focus and list selection for it.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BmsWindowLink
{
	/**
	 * Created on the first getInstance call, which checks and assigns without locking.
	 */
	private static BmsWindowLink m_instance = null;

	BMCommandManager m_bmCmdMgr;
	BmsLinkListeners m_bmsLinkListeners;
	BmsActionReceiver m_actionReceiver;
	ActivityList m_activityList;
	
	public static BmsWindowLink getInstance() {
		if(m_instance == null){
			m_instance = new BmsWindowLink();
		}
		return m_instance;
	}
	
	/**
	 * Gathers the other shared singletons and builds the listener helper around the same command
	 * manager.
	 */
	protected BmsWindowLink(){
		m_bmCmdMgr = BMCommandManager.getInstance();
		m_bmsLinkListeners = new BmsLinkListeners(m_bmCmdMgr);
		m_actionReceiver = BmsActionReceiver.getInstance();
		m_activityList = ActivityList.getInstance();
	}

	/**
	 * A null command is dropped but still returned, so callers can pass builder results directly;
	 * several builders return null, for example when a content view is not a ViewGroup.
	 */
	public String sendCommand(String cmd)
	{
		if (cmd!=null) {
			m_bmCmdMgr.sendRemoteTerminalCommand_Command(cmd);
		}
		return cmd;
	}

	/**
	 * Unlike sendCommand, there is no null check here.
	 */
	public String sendLogText(String text)
	{
		m_bmCmdMgr.sendLogText_Command(text);
		return text;
	}

	//////////////////////////////////////////////////////////////////////////////
	//Layout Info
	public void  sendLogLayoutInfo(BmsActivity activity)
	{
		List<View> obsoletedList = new ArrayList<View>();
		BmsLink openDlgLink = getOpenDlgLink(activity, obsoletedList);
		if (openDlgLink != null) {
			sendLogText(openDlgLink.bmsDlg.getLayoutInfo());
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//Activity イベント
	//OpenDlg
	public void  CreateLinkUI(BmsActivity activity)
	{
		List<View> obsoletedList = new ArrayList<View>();
		sendCommand(getOpenDlgCommandString(activity, obsoletedList));
		for (View obsoletedView : obsoletedList) {
			sendCommand(getInitListLinkCommandString(activity, obsoletedView));
		}
		m_activityList.addActivity(activity);
	}
	//Activate
	public void  ActivateLinkUI(Object activity) {
		if (activity instanceof BmsActivity) {
			m_activityList.setActiveActivity((BmsActivity)activity);
		}
	}
	//Inactivate
	public void  DeactivateLinkUI(Object activity) {
		if (activity instanceof BmsActivity) {
			m_activityList.unsetActiveActivity((BmsActivity)activity);
		}
	}
	//CloseDlg
	public void  DestroyLinkUI(Object activity)
	{
		sendCommand(getCloseDlgCommandString(activity));
		if (activity instanceof BmsActivity) {
			m_activityList.removeActivity((BmsActivity)activity);
		} else
		if (activity instanceof Dialog) {
			m_activityList.removeDialog((Dialog)activity);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//Dialog イベント
	//OpenDlg
	public void  CreateLinkUI(Dialog dialog)
	{
		List<View> obsoletedList = new ArrayList<View>();
		sendCommand(getOpenDlgCommandString(dialog, obsoletedList));
		for (View obsoletedView : obsoletedList) {
			sendCommand(getInitListLinkCommandString(dialog, obsoletedView));
		}
		m_activityList.addDialog(dialog);
	}

	//////////////////////////////////////////////////////////////////////////////
	//Menu イベント

	//OptionMenu
	public BmsMenu  scanOptionMenu(Object object, Menu menu)
	{
		Context context = null;
		if (object instanceof Context) {
			context = (Context)object;
		} else if (object instanceof Dialog) {
			context = ((Dialog)object).getContext();
		}
		if (context == null)
			return null;

	    String title = "";
		String prefix = context.getText(R.string.menu_title).toString();
		if (object instanceof Activity) {
			title = ((Activity)object).getTitle().toString();
		} else if (object instanceof BmsAlertDialog) {
			BmsAlertDialog dialog = (BmsAlertDialog)object;
			title = dialog.getTitle();
			if (title == null) title = "";
		}
		return ScanMenu(prefix+title, menu, null);
	}

	/**
	 * bmsMenu must be non-null (scanOptionMenu can return null). Registering the menu lets
	 * onCloseMenu send the matching CloseMenu later.
	 */
	public void    onOptionMenu(Object object, BmsMenu bmsMenu)
	{
		sendCommand(getOpenMenuCommandString(object, bmsMenu));
		m_actionReceiver.addActiveMenu(bmsMenu.menu);
	}

	//ContextMenu
	public void    onContextMenu(Object object, View view, ContextMenu menu)
	{
		sendCommand(getOpenContextMenuCommandString(object, view, menu));
		m_actionReceiver.addActiveMenu(menu);
	}

	//CLoseMenu
	public void    onCloseMenu(Menu menu)
	{
		if (m_actionReceiver.removeActiveMenu(menu)) {
			sendCommand(getCloseMenuCommandString(menu));
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//List イベント
	public void    UpdateListLink(Activity activity, View view, int nSel)
	{
		sendCommand(getListChangedCommandString(activity, view, nSel));
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//Window Text
	public String getOpenDlgCommandString(BmsActivity activity, List<View> obsoletedList)
	{
		BmsLink ba = getOpenDlgLink(activity, obsoletedList);
		if (ba == null)
			return null;

		return ba.toString();
	}

	/**
	 * Returns null when the content view is not a ViewGroup. Each key request is wrapped in a new
	 * BmsKeyReq whose id is mapped; the id fields of the activity's own list are not assigned.
	 */
	public BmsLink getOpenDlgLink(BmsActivity activity, List<View> obsoletedList)
	{
		View contentView = activity.findViewById(android.R.id.content);
		if (!(contentView instanceof ViewGroup))
			return null;

		BmsActivity ownerActivity = m_activityList.getOwnerActivity(activity);

		BmsLink ba = new BmsLink("OpenDlg", activity);
		ba.setOwner(ownerActivity);

		BmsDlg bmsDlg = new BmsDlg();
		ba.setDlg(bmsDlg);

		List<BmsKeyReq> bmsKeyReqList = null;
		BmsHelpInfo bmsHelpInfo = null;
		if (activity instanceof BmsActivity) {
			bmsKeyReqList = activity.m_bmsKeyReqList;
			if (bmsKeyReqList != null) {
				for (BmsKeyReq k : bmsKeyReqList) {
					BmsKeyReq bmsKeyReq = new BmsKeyReq(k);
					bmsKeyReq.id = m_actionReceiver.toBmsID(k.id);
					ba.addKeyReq(bmsKeyReq);
				}
			}
			bmsHelpInfo = activity.m_bmsHelpInfo;
			if (bmsHelpInfo != null) {
				ba.bmsHelpInfo = bmsHelpInfo;
			}
		}

		ViewGroup viewGroup = (ViewGroup)contentView;
		Rect windowBounds = new Rect();
		// The visible display frame turns screen coordinates into window-relative ones for l and
		// t.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowBounds);

		bmsDlg.title = activity.getTitle().toString();

		int location[] = {0, 0};
		viewGroup.getLocationOnScreen(location);
		Resources resources = activity.getResources();
		float density = resources.getDisplayMetrics().density;
		// Four density-independent pixels in pixels, truncated: density 2.0 gives 8 and 1.5 gives
		// 6.
		bmsDlg.dp4 = (int)(4*density);
		// For example, content at screen y 75 inside a frame whose top is 75 gives t = 0.
		bmsDlg.l = location[0]-windowBounds.left;
		bmsDlg.t = location[1]-windowBounds.top;
		bmsDlg.w = viewGroup.getWidth();
		bmsDlg.h = viewGroup.getHeight();
		// getWindowInfo fills bmsDlg from the view tree, starting at the content's screen
		// location, and may append views to obsoletedList; the CreateLinkUI methods send an
		// InitList for each such view.
		BmsViewParser.getInstance().getWindowInfo(location, viewGroup, bmsDlg, 
				(activity instanceof BmsActivity ? activity.m_bmsListProperties:null), obsoletedList);

		return ba;
	}

	/**
	 * Same measurement as getOpenDlgLink, but flagged isDialogWindow, owned by the dialog's owner
	 * activity and without help info. The title falls back to "Dialog Title" when the dialog is
	 * not a BmsAlertDialog or has no title.
	 */
	public String getOpenDlgCommandString(Dialog dialog, List<View> obsoletedList)
	{
		View contentView = dialog.findViewById(android.R.id.content);
		if (!(contentView instanceof ViewGroup))
			return null;

		BmsLink ba = new BmsLink("OpenDlg", dialog);
		ba.setOwner(dialog.getOwnerActivity());

		BmsDlg bmsDlg = new BmsDlg();
		bmsDlg.isDialogWindow = true;
		ba.setDlg(bmsDlg);

		List<BmsKeyReq> bmsKeyReqList = null;
		if (dialog instanceof BmsAlertDialog) {
			bmsKeyReqList = ((BmsAlertDialog)dialog).m_bmsKeyReqList;
		}
		if (bmsKeyReqList != null) {
			for (BmsKeyReq k : bmsKeyReqList) {
				BmsKeyReq bmsKeyReq = new BmsKeyReq(k);
				bmsKeyReq.id = m_actionReceiver.toBmsID(k.id);
				ba.addKeyReq(bmsKeyReq);
			}
		}

		ViewGroup viewGroup = (ViewGroup)contentView;
		Rect windowBounds = new Rect();
		dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowBounds);

		String dialogTitle = null;
		if (dialog instanceof BmsAlertDialog) {
			dialogTitle = ((BmsAlertDialog)dialog).getTitle();
		}
		if (dialogTitle == null) dialogTitle = "Dialog Title";
		bmsDlg.title = dialogTitle;

		int location[] = {0, 0};
		viewGroup.getLocationOnScreen(location);
		Resources resources = dialog.getContext().getResources();
		float density = resources.getDisplayMetrics().density;
		bmsDlg.dp4 = (int)(4*density);
		bmsDlg.l = location[0]-windowBounds.left;
		bmsDlg.t = location[1]-windowBounds.top;
		bmsDlg.w = viewGroup.getWidth();
		bmsDlg.h = viewGroup.getHeight();
		BmsViewParser.getInstance().getWindowInfo(location, viewGroup, bmsDlg, 
			(dialog instanceof BmsAlertDialog ? ((BmsAlertDialog)dialog).m_bmsListProperties:null),
			obsoletedList);

		return ba.toString();
	}

	//List Link
	public String getInitListLinkCommandString(Object object, View view)
	{
		int nSel;
		if (object instanceof BmsActivity) {
			nSel = ((BmsActivity)object).getListSelection(view);
			if (nSel < 0) {
				((BmsActivity)object).setListSelection(view, 0);
				nSel = 0;
			}
		} else 
		if (object instanceof BmsAlertDialog) {
			nSel = ((BmsAlertDialog)object).getListSelection(view);
			if (nSel < 0) {
				((BmsAlertDialog)object).setListSelection(view, 0);
				nSel = 0;
			}
		} else {
			nSel = 0;
		}
		return SetupListLinkObject("InitList", object, view, nSel).toString();
	}

	public String getListChangedCommandString(Object object, View view, int nSel)
	{
		if (object instanceof BmsActivity) {
			if (nSel < 0) {
				nSel = ((BmsActivity)object).getListSelection(view);
			} else {
				((BmsActivity)object).setListSelection(view, nSel);
			}
		} else 
		if (object instanceof BmsAlertDialog) {
			if (nSel < 0) {
				nSel = ((BmsAlertDialog)object).getListSelection(view);
			} else {
				((BmsAlertDialog)object).setListSelection(view, nSel);
			}
		}
		return SetupListLinkObject("ListChanged", object, view, nSel).toString();
	}

	public BmsListLink SetupListLinkObject(String cmd, Object object, View view, int nSel)
	{
		BmsListLink bmsListLink = new BmsListLink(cmd, object, view, nSel);
		bmsListLink.id = m_actionReceiver.toBmsID(bmsListLink.id);
		if (object instanceof BmsActivity) {
			Map<View, BmsListProperty> bmsListPropertyMap = ((BmsActivity)object).m_bmsListProperties;
			if (bmsListPropertyMap != null) {
				BmsListProperty bmsListProperty;
				bmsListProperty = bmsListPropertyMap.get(view);
				if (bmsListProperty != null) {
					bmsListLink.lvHdrs = bmsListProperty.lvHdrList;
				}
			}
		}
		ListAdapter adapter = null;
		if (view instanceof ListView) {
			adapter = ((ListView)view).getAdapter();
		} else if (view instanceof GridView) {
			adapter = ((GridView)view).getAdapter();
		}
		int count = 0;
		if (adapter != null) {
			count = adapter.getCount();
			for (int i=0; i<count; i++) {
				Object o = adapter.getItem(i);
				String text;
				if (o instanceof String) {
					text = (String)o;
				} else {
					text = "<Unknown type>";
				}
				bmsListLink.addItem(i, text);
			}
		}
		if (nSel < 0) nSel = 0;		
		// Clamps into range: count 5 with nSel 7 gives 4, and a negative nSel gives 0. An empty
		// list or missing adapter gives count 0 and so reports -1.
		bmsListLink.setCurSel(nSel<count? nSel:count-1);

		return bmsListLink;
	}

	//WebView
	public void onLoadWeb(Activity activity, WebView view, String title, String text, int nScrollPos)
	{
		sendCommand(getTextAndPosChangedCommandString(activity, view, text, nScrollPos));
		if (title != null) {
			sendCommand(getTitleChangedCommandString(activity, view, title, 1));
		}
	}

	public void onWebPosChange(Activity activity, WebView view, int nScrollPos)
	{
		sendCommand(getPosChangedCommandString(activity, view, nScrollPos, 1));
	}

	//TTS
	public void speakText(Object object, String text)
	{
		BmsAction action = new BmsAction("SpeakText", object, null);
		action.text = text;
		sendCommand(action.toString());
	}

	public void spotText(Object object, String text)
	{
		BmsAction action = new BmsAction("SpotText", object, null);
		action.text = text;
		sendCommand(action.toString());
	}

	//Beep
	public void playBeepStr(Object object, String text)
	{
		BmsAction action = new BmsAction("PlayBeepStr", object, null);
		action.text = text;
		sendCommand(action.toString());
	}

	//////////////////////////////////////////////////////////////////////////////
	//Generic
	//CloseDlg
	public String getCloseDlgCommandString(Object object)
	{
		BmsAction action = new BmsAction("CloseDlg", object, null);
		return action.toString();
	}

	//TextChanged
	public String getTextChangedCommandString(Object object, View view, String str)
	{
		if (view == m_actionReceiver.ViewTextChanging()) {
			return null;
		}

		BmsAction action = new BmsAction("TextChanged", object, view);
		action.id = m_actionReceiver.toBmsID(action.id);
		action.text = m_actionReceiver.AppStrToBmsStr(str);

		return action.toString();
	}

	//PosChanged
	public String getPosChangedCommandString(Object object, View view, int nScrollPos, int newPageNo)
	{
		BmsAction action = new BmsAction("PosChanged", object, view);
		action.id = m_actionReceiver.toBmsID(action.id);
		action.idx = nScrollPos;
		action.flags = newPageNo;
		return action.toString();
	}

	//TextAndPosChanged
	public String getTextAndPosChangedCommandString(Object object, View view, String str, int nPos)
	{
		if (view == m_actionReceiver.ViewTextChanging()) {
			return null;
		}

		BmsAction action = new BmsAction("TextAndPosChanged", object, view);
		action.id = m_actionReceiver.toBmsID(action.id);
		action.text = m_actionReceiver.AppStrToBmsStr(str);
		action.idx = nPos;

		return action.toString();
	}

	//CurSelChanged
	public String getCurSelChangedCommandString(Object object, View view, int nSel, int isRound)
	{
		BmsAction action = new BmsAction("CurSelChanged", object, view);
		action.id = m_actionReceiver.toBmsID(action.id);
		action.idx = nSel;
		action.flags = isRound;
		
		return action.toString();
	}

	//TitleChanged
	public String getTitleChangedCommandString(Object object, View view, String str, int flg)
	{
		BmsAction action = new BmsAction("TitleChanged", object, view);
		action.id = m_actionReceiver.toBmsID(action.id);
		action.text = m_actionReceiver.AppStrToBmsStr(str);
		action.flags = flg;

		return action.toString();
	}

	//StateChanged
	public String getStateChangedCommandString(Object object, View view)
	{
		BmsAction action = new BmsAction("StateChanged", object, view);
		action.id = m_actionReceiver.toBmsID(action.id);

		//状態追加
		if (view instanceof CheckBox) {
			boolean isChecked = ((CheckBox)view).isChecked();
			action.state = action.state + (isChecked? "(Checked)":"(Unchecked)");
		}
		if (view instanceof RadioButton) {
			boolean isChecked = ((RadioButton)view).isChecked();
			action.state = action.state + (isChecked? "(Checked)":"(Unchecked)");
		}

		return action.toString();
	}

	//LayoutChanged
	public String getLayoutChangedCommandString(Object object, View view, int top, int bottom, int left, int right, int moveType)
	{
		BmsLayoutChanged bmsLayoutChanged = new BmsLayoutChanged("LayoutChanged", object, view, top, bottom, left, right, moveType);
		bmsLayoutChanged.id = m_actionReceiver.toBmsID(bmsLayoutChanged.id);
		return bmsLayoutChanged.toString();
	}

	//////////////////////////////////////////////////////////////////////////////
	//OpenMenu
	public String getOpenMenuCommandString(Object owner, BmsMenu bmsMenu)
	{
		BmsLink ba = new BmsLink("OpenMenu", bmsMenu.menu);
		ba.setOwner(owner);

		ba.setMenu(bmsMenu);
		return ba.toString();
	}

	//OpenContextMenu
	public String getOpenContextMenuCommandString(Object object, View view, ContextMenu menu)
	{
		BmsLink ba = new BmsLink("OpenMenu", menu);
		ba.setOwner(object);

		Context context = null;
		if (object instanceof Context) {
			context = (Context)object;
		} else if (object instanceof Dialog) {
			context = ((Dialog)object).getContext();
		}
		if (context == null)
			return null;

	    String title = "";
		String prefix = context.getText(R.string.contextmenu_title).toString();
		if (object instanceof Activity) {
			title = ((Activity)object).getTitle().toString();
		} else if (object instanceof BmsAlertDialog) {
			BmsAlertDialog dialog = (BmsAlertDialog)object;
			title = dialog.getTitle();
			if (title == null) title = "";
		}

		BmsMenu bmsMenu = ScanMenu(prefix+title, menu, view);

		ba.setMenu(bmsMenu);
		bmsMenu.viewId = m_actionReceiver.toBmsID(bmsMenu.viewId);

		return ba.toString();
	}

	//CloseMenu
	public String getCloseMenuCommandString(Menu menu)
	{
		BmsAction action = new BmsAction("CloseMenu", menu, null);
		return action.toString();
	}
	//////////////////////////////////////////////////////////////////////////////
	public BmsMenu ScanMenu(String title, Menu menu, View view)
	{
		BmsMenu bmsMenu = new BmsMenu(title, menu, view);
		int simCount = menu.size();
		for (int i=0; i<simCount; i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible())
				continue;
			CharSequence chars = item.getTitle();
			if (chars == null)
				continue;
			String name = chars.toString();
			int id = item.getItemId();
			String state = "";
			if (item.isCheckable()) {
				if (item.isChecked()) state += "(C)";
				else state += "(U)";
			}
			if (!item.isEnabled()) {
				state += "(D)";
			}
			BmsMenuItem bmsItem = new BmsMenuItem(name, id, state);
			bmsMenu.addItem(bmsItem);
			if (item.hasSubMenu()) {
				BmsSubMenu bmsSubMenu = scanSubMenu(item.getSubMenu());
				bmsItem.setSubMenu(bmsSubMenu);
			}
		}
		return bmsMenu;
	}

	/**
	 * Applies the same filtering and state codes as ScanMenu, without a title or view, and
	 * recurses for nested submenus.
	 */
	public BmsSubMenu scanSubMenu(SubMenu menu)
	{
		BmsSubMenu bmsMenu = new BmsSubMenu();
		int simCount = menu.size();
		for (int i=0; i<simCount; i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible())
				continue;
			CharSequence chars = item.getTitle();
			if (chars == null)
				continue;
			String name = chars.toString();
			int id = item.getItemId();
			String state = "";
			if (item.isCheckable()) {
				if (item.isChecked()) state += "(C)";
				else state += "(U)";
			}
			if (!item.isEnabled()) {
				state += "(D)";
			}
			BmsMenuItem bmsItem = new BmsMenuItem(name, id, state);
			bmsMenu.addItem(bmsItem);
			if (item.hasSubMenu()) {
				BmsSubMenu bmsSubMenu = scanSubMenu(item.getSubMenu());
				bmsItem.setSubMenu(bmsSubMenu);
			}
		}
		return bmsMenu;
	}

	//Listener追加
	public void setDefaultListeners(Object object)
	{
		m_bmsLinkListeners.setGlobalLayoutListeners(object);
		m_bmsLinkListeners.setCheckedChangeListeners(object);
	}
	//////////////////////////////////////////////////////////////////////////////
	//フォーカス移動イベント
	public void onFocusInfo(int x, int y)
	{
		Object activeObject = m_activityList.getActiveDialogOrActivity();
		if (activeObject == null) return;

		View rootView = null;
		if (activeObject instanceof Activity) {
			rootView = ((Activity)activeObject).findViewById(android.R.id.content);
		} else
		if (activeObject instanceof Dialog) {
			rootView = ((Dialog)activeObject).findViewById(android.R.id.content);
		}
		if (rootView == null || !(rootView instanceof ViewGroup))
			return;
		View view = getViewOnPosition(x,y, (ViewGroup)rootView);
		if (view == null)
			return;

		sendCommand(getFocusCommandString(activeObject, view));
		
		if (view instanceof AdapterView<?>) {
			sendListViewSelectionCommand(activeObject, (AdapterView<?>)view, x, y);
			return;
		}
		if (activeObject instanceof WebBrowserActivity) {
			int location[] = {0, 0};
			view.getLocationOnScreen(location);
			int vx = x - location[0];
			int vy = y - location[1];
			if (view.getWidth() != 0 && view.getHeight() != 0) {
				((WebBrowserActivity)activeObject).syncCurPos((float)vx/view.getWidth(), (float)vy/view.getHeight());
			}
			return;
		}
	}

	//ViewGroupの子View群の中から位置（x.y）と重なりをもつリーフViewを取得
	protected View getViewOnPosition(int x, int y, ViewGroup viewGroup)
	{
		View retView = null;
		for (int i=0; i<viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if ((view instanceof ViewGroup) && !(view instanceof ListView) && !(view instanceof GridView) && !(view instanceof WebView)) {
				retView = getViewOnPosition(x,y, (ViewGroup)view);
				if (retView != null) {
					return retView;
				}
				continue;
			}
			int location[] = {0, 0};
			view.getLocationOnScreen(location);
			int vw = view.getWidth();
			int vh = view.getHeight();
			if (location[0] <= x && x < location[0]+vw) {
				if (location[1] <= y && y < location[1]+vh) {
					retView = view;
					break;
				}
			}
		}
		return retView;
	}

	protected String getFocusCommandString(Object object, View view)
	{
		BmsAction action = new BmsAction("SetFocus", object, view);
		action.id = m_actionReceiver.toBmsID(action.id);
		return action.toString();
	}

	protected void sendListViewSelectionCommand(Object object, AdapterView<?> listView, int x, int y)
	{
		int first = listView.getFirstVisiblePosition();
		int count = listView.getChildCount();
		for (int i = 0; i<count; i++) {
			View view = listView.getChildAt(i);
			if (view == null) continue;

			int location[] = {0, 0};
			view.getLocationOnScreen(location);
			int vw = view.getWidth();
			int vh = view.getHeight();
			if (location[0] <= x && x < location[0]+vw) {
				if (location[1] <= y && y < location[1]+vh) {
					String cmd = getCurSelChangedCommandString(object, listView, first+i, 0);
					sendCommand(cmd);
				}
			}
		}
	}

	/**
	 * Looks for a view with each visible item's id and returns the first item whose view contains
	 * the point. Submenus are searched even when the item itself has no view.
	 */
	protected MenuItem getViewOnPosition(Activity activity, int x, int y, Menu menu)
	{
		int simCount = menu.size();
		for (int i=0; i<simCount; i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible())
				continue;
			View view = activity.findViewById(item.getItemId());
			if (view != null) {
				int location[] = {0, 0};
				view.getLocationOnScreen(location);
				int vw = view.getWidth();
				int vh = view.getHeight();
				if (location[0] <= x && x < location[0]+vw) {
					if (location[1] <= y && y < location[1]+vh) {
						return item;
					}
				}
			}
			if (item.hasSubMenu()) {
				MenuItem retItem = getViewOnPosition(activity, x, y, item.getSubMenu());
				if (retItem != null)
					return retItem;
			}
		}
		return null;
	}
}
