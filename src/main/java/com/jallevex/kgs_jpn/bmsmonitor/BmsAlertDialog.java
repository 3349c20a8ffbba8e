/*
 * Shows an Android AlertDialog and, when the shared Globals link is enabled, registers it with
 * m_gbl so that remote key and character events can press its Yes and No buttons. Callers chain
 * the bmsSet* methods to set the title, message and buttons, then call bmsShow. bmsShow builds the
 * dialog, adds Enter and Esc key requests, links it to m_gbl and shows it, and onDismiss unlinks
 * it. Option and context menus are forwarded to m_gbl when they open and close. Per-view maps keep
 * the last list and context-menu positions, which are clamped to the adapter's item count when
 * read. A null m_gbl or a set m_noLink turns every m_gbl call into a no-op, but the dialog is
 * still created and shown.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * アラートダイアログ
 */
public class BmsAlertDialog extends AlertDialog
							implements DialogInterface.OnDismissListener, BMSKeyEventHandlerInterface {
	/**
	 * Set true only at the end of startBmsLink and cleared in onDismiss, so the unlinking steps
	 * there run once for each completed link.
	 */
	protected boolean m_hasLink;
	/**
	 * Null until the first setBmsRequestKeys call. Each call appends, so calling bmsShow twice
	 * adds Enter and Esc a second time.
	 */
	public List<BmsKeyReq> m_bmsKeyReqList;
	protected Context m_context;
	protected Globals m_gbl;
	/**
	 * リンクが無効の場合 true
	 */
	public boolean noBmsLink(){
		// Also false when m_gbl is null, which matches the guard the link methods below use.
		return m_gbl != null && m_gbl.m_noLink;
	}
	/**
	 * Yes/No形式のボタンを持つダイアログであることを示す。
	 */
	protected boolean m_yesNo;
	/**
	 * Created lazily by setListSelection. Until then getListSelection returns -1 for any view.
	 */
	public Map<View, Integer> m_bmsListSelection;
	/**
	 * Maps each registered view to its last context-menu position. The value is -1 until
	 * startBmsContextMenuLink or setContextMenuViewItemPosition stores one.
	 */
	protected Map<View, Integer> m_contextMenuViews;
	public Map<View, BmsListProperty> m_bmsListProperties;
	public BmsMenu m_bmsOptionMenu;
	public BmsAlertDialog(BmsActivity bmsActivity) {
		super(bmsActivity);
		// init must run first: it creates the maps the context-menu methods read and installs this
		// dialog as its own dismiss listener, which onDismiss needs in order to unlink.
		init(bmsActivity.m_gbl, bmsActivity);
		setOwnerActivity(bmsActivity);

	}
	
	public void init(Globals gbl, Context context) {
		m_context = context;
		m_gbl = gbl;
		m_contextMenuViews = new HashMap<View, Integer>();
		m_bmsListProperties = new HashMap<View, BmsListProperty>();
		setOnDismissListener(this);
	}
	// インスタンスのcreate時に処理開始したい場合
	// override する。
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void setBmsRequestKeys(BmsKeyReq[] keystrokes){
		if (m_bmsKeyReqList == null) {
			// arraylist生成
			m_bmsKeyReqList = new ArrayList<BmsKeyReq>();
		}
		for(int i=0; i<keystrokes.length; i++){
			m_bmsKeyReqList.add(keystrokes[i]);
		}
	}

	public void startBmsLink(){
		if (m_gbl == null || m_gbl.m_noLink) {
			return;
		}
		// The order is: add the dialog, give it default listeners, register it as a command
		// handler if it implements that interface, call onCreateEnd, then play a beep string.
		m_gbl.addBtDialog(this);
		m_gbl.setDefaultListenersForWL(this);
		if (this instanceof BMCommandHandlerInterface) {
			m_gbl.addBMCommandHandler((BMCommandHandlerInterface)this);
		}
		m_gbl.onCreateEnd(this);
        // Reads m_yesNo, which the Yes/No setters set. A Yes/No dialog therefore gets its own beep
        // only if its buttons are set before bmsShow.
        if (m_yesNo) {
            m_gbl.m_windowLink.playBeepStr(this, "-G16W+E");
        } else {
            m_gbl.m_windowLink.playBeepStr(this, "E16WEWE");
        }
		m_hasLink = true;

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (m_gbl == null || m_gbl.m_noLink) {
			return;
		}
		// Only undoes the steps startBmsLink actually performed. removeBtDialog below still runs
		// whenever a link is enabled.
		if (m_hasLink) {
			m_gbl.onDestroyStart(this);
			if (this instanceof BMCommandHandlerInterface) {
				m_gbl.remBMCommandHandler((BMCommandHandlerInterface)this);
			}
			m_hasLink = false;
		}
		m_gbl.removeBtDialog(this);
	}

	protected OnClickListener doNothing = new OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
		}
	};
	
	/**
	 * Enter/Y で肯定ボタン、Esc/N で否定ボタンを押す。
	 */
	@Override
	public void onBmsKeyAtPos(View v, int keyCode, int keyEvent, int offsets) {
		// 'N' and 'Y' match uppercase character codes. getButton returns null for a button that
		// was never set, so the key is then ignored.
		switch (keyCode) {
		case 27: // Esc
		case 'N':
			Button button = getButton(DialogInterface.BUTTON_NEGATIVE);
			if (button != null) {
				button.callOnClick();
			}
			break;
		case 13: // Enter
		case 'Y':
			button = getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) {
				button.callOnClick();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * y で肯定ボタン、n で否定ボタンを押す。
	 */
	@Override
	public void onBmsCharAtPos(View v, int keyCode, int keyEvent, int offsets) {
		// Accepts both cases, unlike onBmsKeyAtPos, which handles only uppercase letters plus
		// Enter and Esc.
		switch (keyCode) {
		case 'y':
		case 'Y':
			Button button = getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) {
				button.callOnClick();
			}
			break;
		case 'n':
		case 'N':
			button = getButton(DialogInterface.BUTTON_NEGATIVE);
			if (button != null) {
				button.callOnClick();
			}
			break;
		default:
			break;
		}
	}

	// Yes button
	public BmsAlertDialog bmsSetYesButton(OnClickListener handler){
		// A null handler becomes doNothing, so the button always has a non-null listener. m_yesNo
		// makes startBmsLink pick the yes/no beep.
		if (handler == null) {
			handler = doNothing;
		}
		setButton(DialogInterface.BUTTON_POSITIVE, m_context.getText(R.string.yes_button_name), handler);
		m_yesNo = true;
		return this;
	}

	// No button
	public BmsAlertDialog bmsSetNoButton(OnClickListener handler){
		if (handler == null) {
			handler = doNothing;
		}
		setButton(DialogInterface.BUTTON_NEGATIVE, m_context.getText(R.string.no_button_name), handler);
		m_yesNo = true;
		return this;
	}
	// Confirm button
	public BmsAlertDialog bmsSetConfirmButton(OnClickListener handler){
		if (handler == null) {
			handler = doNothing;
		}
		// Leaves m_yesNo unchanged, so a dialog with only a confirm button keeps the other beep
		// string.
		setButton(DialogInterface.BUTTON_POSITIVE, m_context.getText(R.string.confirm_button_name), handler);
		return this;
	}
	public BmsAlertDialog bmsSetYesDeleteButton(OnClickListener handler){
		if (handler == null) {
			handler = doNothing;
		}
		setButton(DialogInterface.BUTTON_POSITIVE, m_context.getText(R.string.yes_delete_button_name), handler);
		m_yesNo = true;
		return this;
	}
	public BmsAlertDialog bmsSetNoCancelDeleteButton(OnClickListener handler){
		if (handler == null) {
			handler = doNothing;
		}
		setButton(DialogInterface.BUTTON_NEGATIVE, m_context.getText(R.string.no_cancel_delete_button_name), handler);
		m_yesNo = true;
		return this;
	}
	public BmsAlertDialog bmsSetTitle(CharSequence title){
		setTitle(title);
		return this;
	}
	public BmsAlertDialog bmsSetTitle(int titleId){
		setTitle(titleId);
		return this;
	}
	public BmsAlertDialog bmsSetMessage(CharSequence msg){
		setMessage(msg);
		return this;
	}
	public BmsAlertDialog bmsSetMessage(int msgId){
		setMessage(m_context.getText(msgId));
		return this;
	}
	public BmsAlertDialog bmsShow(){
		// create() builds the views first, so getButton can return the buttons the key handlers
		// press. The key requests are filled in before startBmsLink hands the dialog to m_gbl, and
		// show comes last.
		super.create();
		setBmsRequestKeys(new BmsKeyReq[] {
				new BmsKeyReq(13, 0, 0),
				new BmsKeyReq(27, 0, 0),
		});
		startBmsLink();
		super.show();
		return this;
	}

	public void setBmsOptionMenu(Menu menu){
		if (m_gbl == null || m_gbl.m_noLink) {
			return;
		}
		// m_bmsOptionMenu stays unchanged when no link is enabled.
		m_bmsOptionMenu = m_gbl.scanOptionMenu(this, menu);
	}
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Menus are forwarded only when linked and non-null. The super call runs in every case.
		if (m_gbl != null && !m_gbl.m_noLink) {
			if (menu != null) {
				m_gbl.onOptionMenu(this, menu);
				
			}
		}
		
		return super.onMenuOpened(featureId, menu);
	}
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		if (m_gbl != null && !m_gbl.m_noLink) {
			if (menu != null) {
				m_gbl.onCloseMenu(menu);
				
			}
		}
		super.onPanelClosed(featureId, menu);
	}
	/**
	 * コンテクストメニュー登録用ビューとして扱う場合
	 * 呼び出し
	 * @param view
	 */
	@Override
	public void registerForContextMenu(View view){
		// このDlg独自のViewリストに登録
		m_contextMenuViews.put(view, -1);
		
		super.registerForContextMenu(view);
	}
	/**
	 * 指定したビューがコンテキストメニュー出す対象かどうか
	 * @param view
	 * @return true ［登録済み］ 
	 */
	public boolean hasContextMenu(View view){
		return m_contextMenuViews.containsKey(view);
	}
	public void setContextMenuViewItemPosition(View view, int pos){
		m_contextMenuViews.put(view, pos);
	}
	public int getContextMenuViewItemPosition(View listView){
		// A view never passed to registerForContextMenu or given a position yields -1.
		if (!m_contextMenuViews.containsKey(listView)) {
			return -1;
		}
		int contextMenuSelectedPosition = m_contextMenuViews.get(listView);
		if (listView instanceof AdapterView<?>) {
			Adapter adapter = ((AdapterView<?>)listView).getAdapter();
			if (adapter == null) {
				return -1;
			}
			// Requires a BaseAdapter. A stale position is clamped to the last item: stored 7 with
			// 5 items gives 4, and any value with 0 items gives -1. A stored -1 stays -1.
			int count = ((BaseAdapter)adapter).getCount();
			contextMenuSelectedPosition = (contextMenuSelectedPosition < count) ?
					contextMenuSelectedPosition : (count - 1);
		}

		return contextMenuSelectedPosition;
	}

	public void startBmsContextMenuLink(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		if (info != null) {
			if (view instanceof AdapterView<?>) {
				// メニューを出したViewの選択位置を記憶させる
				AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)info;
				// For an AdapterView, info must be an AdapterContextMenuInfo. Its position is
				// stored before m_gbl builds the menu.
				m_contextMenuViews.put(view, adapterInfo.position);
			}
		}
		
		if (m_gbl != null && !m_gbl.m_noLink) {
			m_gbl.onContextMenu(this, view, menu);
		}
	}
	@Override
	public void onContextMenuClosed(Menu menu) {
		if (m_gbl != null && !m_gbl.m_noLink) {
			if (menu != null) {
				m_gbl.onCloseMenu(menu);
				
			}
		}
		
		super.onContextMenuClosed(menu);
	}
	public int getListSelection(View listView){
		if (m_bmsListSelection == null) {
			return -1;
		}
		if (!m_bmsListSelection.containsKey(listView)) {
			return -1;
		}
		int selectedPosition = m_bmsListSelection.get(listView);
		if (listView instanceof AdapterView<?>) {
			Adapter adapter = ((AdapterView<?>)listView).getAdapter();
			if (adapter == null) {
				return -1;
			}
			// Same clamping as getContextMenuViewItemPosition: stored 3 with 2 items returns 1.
			int count = ((BaseAdapter)adapter).getCount();
			selectedPosition = (selectedPosition < count) ?
					selectedPosition : (count - 1);
		}

		return selectedPosition;
	}
	public int setListSelection(View listView, int position){
		if (m_bmsListSelection == null) {
			m_bmsListSelection = new HashMap<View, Integer>();
		}
		// Stored without clamping. Clamping happens only when the value is read.
		m_bmsListSelection.put(listView, position);
		return position;
	}
	@Override
	public void onBmsClickAtPos(View view, int x, int y) {
		
	}
	protected String m_title = null;
	public String getTitle(){
		// Loads the default title resource only when setTitle has never run.
		if (m_title == null) {
			m_title = m_context.getText(R.string.default_alert_dialog_title).toString();
		}
		return m_title;
	}
	@Override
	public void setTitle(CharSequence title) {
		// title must be non-null because toString is called on it. The copy lets getTitle return
		// the string that was set.
		m_title = title.toString();
		super.setTitle(title);
	}
	@Override
	public void setTitle(int titleId) {
		m_title = this.getContext().getText(titleId).toString();
		super.setTitle(titleId);
	}
}
