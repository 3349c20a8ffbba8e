/*
 * Base activity that gives each screen a numeric id which survives recreation, registers it with
 * the shared Globals application object and, when the link is enabled, forwards lifecycle,
 * option-menu, context-menu, text and layout events to Globals and its window link. It keeps
 * per-view context-menu positions and list selections, which both clamp to the adapter size when
 * read back. Key events arriving as BmKeyEvent are matched against the BmsKeyReq entries given to
 * setBmsRequestKeys and dispatched by reflection to a no-argument method named in the entry.
 * Subclasses call startBmsLink once their views exist, since it looks views up by id.
 * finishActivity sets m_readyToFinish before finish, so onDestroy knows that onFinishActivity
 * already ran.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BmsActivity extends AppCompatActivity {

	/**
	 * Counter shared by every instance; each newly created, not restored, activity takes the next
	 * value, so ids start at 1 and rise within the process.
	 */
	protected static int nextIdHashCode = 1;
	/**
	 * Restored from the saved bundle in onCreate, so a recreated activity keeps the id it had
	 * before.
	 */
	protected int idHashCode;
	public int getHashCode() { return idHashCode; }
	protected Globals m_gbl;
	public boolean noBmsLink() { return m_noLink; }
	/**
	 * Set only after startBmsLink completed with the link on, and cleared by endBmsLink, so the
	 * Globals teardown calls run once per start.
	 */
	protected boolean m_hasLink;
	/**
	 * Copied from Globals in startBmsLink; it stays false until then, so linked behaviour is
	 * assumed before that call.
	 */
	protected boolean m_noLink;
	private boolean m_showListOperations;
	/**
	 * Group id of the list-operation menu items; only meaningful while m_showListOperations is
	 * true.
	 */
	private int m_showListOperationId;

	/**
	 * Views registered for a context menu, mapped to the last known item position; -1 means
	 * registered but no position recorded yet.
	 */
	protected Map<View, Integer> m_contextMenuViews = new HashMap<>();

	public List<BmsKeyReq> m_bmsKeyReqList;

	public BmsMenu m_bmsOptionMenu;

	/**
	 * Created lazily by setListSelection, so it stays null until a selection is first stored with
	 * the link on.
	 */
	public Map<View, Integer> m_bmsListSelection;

	public Map<View, BmsListProperty> m_bmsListProperties = new HashMap<>();

	public BmsHelpInfo m_bmsHelpInfo;

	protected TtsUtil m_myTtsUtil;

	protected boolean m_readyToFinish;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			idHashCode = savedInstanceState.getInt("BmsActivity_idHashCode");
		} else {
			idHashCode = nextIdHashCode;
			nextIdHashCode += 1;
		}
		m_gbl = (Globals) getApplication();
		// Only the first activity that finds no shared TtsUtil creates one; it keeps its own
		// reference so onDestroy can release exactly that instance.
		if (m_gbl.m_ttsUtil == null) {
			m_myTtsUtil = new TtsUtil(BmsActivity.this);
			m_gbl.m_ttsUtil = m_myTtsUtil;
		}
		super.onCreate(savedInstanceState);
		m_gbl.addBtActivity(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("BmsActivity_idHashCode", idHashCode);
	}

	public void setBmsRequestKeys(BmsKeyReq r[])
	{
		// Entries are appended, so repeated calls accumulate and duplicates are kept; the matching
		// loops pick the first suitable entry in insertion order.
		if (m_bmsKeyReqList == null) m_bmsKeyReqList = new ArrayList<>();
		for(int i=0; i<r.length; i++)
		{
			m_bmsKeyReqList.add(r[i]);
		}
	}

	public void setBmsHelpInfo(BmsHelpInfo helpInfo) {
		m_bmsHelpInfo = helpInfo;
	}

	public void startBmsLink()
	{
		// Read once here; later changes to the Globals flag are not seen by this activity.
		m_noLink = m_gbl.m_noLink;
		if(!m_noLink) {
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		// On API 11 and later the framework action-bar title id is resolved by name; older
		// versions use the app's own id. Tapping the title opens WindowListActivity.
		TextView wListTitle
				= (TextView) findViewById((Build.VERSION.SDK_INT >= 11)? getResources().getIdentifier("action_bar_title","id","android") : R.id.action_bar_title);
		if (wListTitle != null) {
			wListTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(BmsActivity.this, WindowListActivity.class);
					startActivity(intent);
				}
			});
		}

		View mx_purpose_msg = (View) findViewById(R.id.mx_purpose_message);
		if (mx_purpose_msg != null) {
			mx_purpose_msg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(BmsActivity.this, WindowListActivity.class);
					startActivity(intent);
				}
			});
		}

		if (m_gbl != null && !m_noLink) {
			if (m_gbl.m_btService != null) {
				// listeners are registered only while the Bluetooth service is connected (state 3)
				if (m_gbl.m_btService.getState() == 3) {
					m_gbl.setDefaultListenersForWL(this);
					if (BMCommandHandlerInterface.class.isInstance(this)) {
						m_gbl.addBMCommandHandler((BMCommandHandlerInterface)this);
					}
				}
			}
			// onCreateEnd runs and m_hasLink is set even when the service is absent or not in
			// state 3, so endBmsLink will still call onDestroyStart.
			m_gbl.onCreateEnd(this);
			m_hasLink = true;
		}
	}

	protected void onResume() {
		super.onResume();
		if (m_gbl != null && !m_noLink) m_gbl.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		if (m_gbl != null && !m_noLink) m_gbl.onPause(this);
	}

	public void endBmsLink()
	{
		if (m_gbl != null && m_hasLink) {
			m_gbl.onDestroyStart(this);
			if (BMCommandHandlerInterface.class.isInstance(this)) {
				m_gbl.remBMCommandHandler((BMCommandHandlerInterface)this);
			}
			m_hasLink = false;
		}
	}


	@Override
	public void onDestroy() {
		// Covers destruction that did not go through finishActivity, so the subclass hook still
		// runs; its return value is ignored here.
		if (!m_readyToFinish) onFinishActivity();  // normally, it should be m_readyToFinish == true

		if (m_gbl != null) {
			if (!m_noLink) endBmsLink();
			m_gbl.removeBtActivity(this);
		}
		super.onDestroy();
		// The shared reference is cleared only if it still points to the instance this activity
		// created, so a TtsUtil installed by another activity is left in place.
		if (m_gbl != null && m_myTtsUtil != null) {
			if (m_gbl.m_ttsUtil == m_myTtsUtil) m_gbl.m_ttsUtil = null;
			m_myTtsUtil.destroyMe();
		}
	}

	public void setBmsOptionMenu(Menu menu)
	{
		if (m_gbl != null && !m_noLink) m_bmsOptionMenu = m_gbl.scanOptionMenu(this, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (m_gbl != null && !m_noLink) {
			super.onPrepareOptionsMenu(menu);
			// Zero stands for "no list-operation group", which selectMenuGroup treats as showing
			// only ungrouped items.
			int showListOperationsId = (m_showListOperations ? m_showListOperationId : 0);
			selectMenuGroup(menu, showListOperationsId);
			afterPrepareOptionsMenu(menu, showListOperationsId);
			setBmsOptionMenu(menu);
			return true;
		} else {
			super.onPrepareOptionsMenu(menu);
			afterPrepareOptionsMenu(menu, 0);
			return true;
		}
	}

	protected int getLastMenuViewId() { return m_showListOperationId; }

	/**
	 * The id is replaced only when turning the list operations on; turning them off keeps the last
	 * id, which getLastMenuViewId still returns. The menu is rebuilt only when the flag actually
	 * changes.
	 */
	public void changeOptionsMenu(boolean showListOperations, int showListOperationId) {
		if (m_gbl != null && !m_noLink) {
			if (m_showListOperations != showListOperations) {
				m_showListOperations = showListOperations;
				if (m_showListOperations) {
					m_showListOperationId = showListOperationId;
				}
				invalidateOptionsMenu();
			}
		}
	}

	protected void selectMenuGroup(Menu menu, int showListOperationId)
	{
		for(int i=0, n=menu.size(); i<n; i++) {
			MenuItem item = menu.getItem(i);
			int groupId = item.getGroupId();
			// An item stays visible if it is ungrouped, belongs to the requested group, or belongs
			// to group_list_operation while any list group is active. Example: with id 5, items in
			// group 5 and group_list_operation show and group 7 hides; with id 0 only group 0
			// shows.
			boolean invisible = (groupId != 0 && groupId != showListOperationId
					&& !(showListOperationId != 0 && groupId == R.id.group_list_operation));
			if (!m_noLink && groupId == R.id.group_for_nobmslink) invisible = true;
			item.setVisible(!invisible);
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Submenus get the same visibility rules, so nested grouped items hide with their
				// parents' groups.
				selectMenuGroup(subMenu, showListOperationId);
			}
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (m_gbl != null && !m_noLink && menu != null) m_gbl.onOptionMenu(this, menu);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		if (m_gbl != null && !m_noLink && menu != null) {
			m_gbl.onCloseMenu(menu);
			// Closing the option menu itself returns it to the normal groups for the next opening.
			if (menu == m_bmsOptionMenu.menu) {
				changeOptionsMenu(false, 0);
			}
		}
		super.onPanelClosed(featureId, menu);
	}

	@Override
	public void registerForContextMenu(View view) {
		// Stored as -1 until a long press on an AdapterView records the real position in
		// startBmsContextMenuLink.
		if (m_gbl != null && !m_noLink) m_contextMenuViews.put(view, -1);
		super.registerForContextMenu(view);
	}

	public boolean hasContextMenu(View view) {
		return m_contextMenuViews.containsKey(view);
	}

	public void setContextMenuViewItemPosition(View v, int position) {
		if (m_gbl != null && !m_noLink) m_contextMenuViews.put(v, position);
	}

	/**
	 * The stored position is clamped to the last adapter item. Example: stored 7 with 5 items
	 * gives 4; with 0 items gives -1. A missing adapter or an unregistered view gives -1.
	 */
	public int getContextMenuViewItemPosition(View view) {
		if (m_contextMenuViews.containsKey(view)) {
			int position = m_contextMenuViews.get(view);
			if (view instanceof AdapterView<?>) {
				AdapterView<?> adView = (AdapterView<?>)view;
				BaseAdapter adapter = (BaseAdapter)adView.getAdapter();
				if (adapter == null) return - 1;
				int n = adapter.getCount();
				if (position >= n) position = n - 1;
			}
			return position;
		} else {
			return -1;
		}
	}

	public void startBmsContextMenuLink(ContextMenu controlTextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (m_gbl != null && !m_noLink) {
			// Records which list item was long-pressed, so getContextMenuViewItemPosition can
			// report it later.
			if (menuInfo != null && v instanceof AdapterView<?>) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				m_contextMenuViews.put(v, info.position);
			}
			m_gbl.onContextMenu(this, v, controlTextMenu);
		}
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		if (m_gbl != null && !m_noLink && menu != null) m_gbl.onCloseMenu(menu);
		super.onContextMenuClosed(menu);
	}

	public void sendBmsTextChangedCommand(TextView v) {
		if (m_gbl != null && !m_noLink) {
			String text = v.getText().toString();
			String cmd = m_gbl.m_windowLink.getTextChangedCommandString(this, v, text);
			m_gbl.m_windowLink.sendCommand(cmd);
		}
	}

	public void sendBmsLayoutChangedCommand(View v) {
		if (m_gbl != null && !m_noLink) {
			// The view's position is sent relative to the content view. Example: content at screen
			// (0,80) and view at (20,200) give left 20 and top 120. When the view is the content
			// view itself, null is passed as the view.
			View content = (View)findViewById(android.R.id.content);
			int screenLoc1[] = {0,0};
			if (content != null) {
				content.getLocationOnScreen(screenLoc1);
			}
			int screenLoc2[] = {0,0};
			v.getLocationOnScreen(screenLoc2);
			int left = screenLoc2[0] - screenLoc1[0];
			int top = screenLoc2[1] - screenLoc1[1];
			int width = v.getWidth();
			int height = v.getHeight();
			int isVisible = v.isShown() ? 1 : 0;
			String wId = m_gbl.m_windowLink.getLayoutChangedCommandString(this, (v == content)? null : v,
					isVisible, left, top, width, height);
			m_gbl.m_windowLink.sendCommand(wId);
		}
	}

	private int m_lastSelectedListViewId;
	protected int getLastSelectedListViewId() { return m_lastSelectedListViewId; }
	/**
	 * Without the link the AdapterView's own selected position is returned; with the link the
	 * stored selection is used and clamped to the adapter size, as in
	 * getContextMenuViewItemPosition.
	 */
	protected int getListSelection(View view) {
		if (m_noLink) {
			if (view instanceof AdapterView<?>) {
				AdapterView<?> adView = (AdapterView<?>)view;
				int sp = adView.getSelectedItemPosition();
				return sp;
			} else {
				return -1;
			}
		} else {
			if (m_bmsListSelection == null) {
				return -1;
			} else {
				if (!m_bmsListSelection.containsKey(view)) {
					return -1;
				} else {
					int position = m_bmsListSelection.get(view);
					if (view instanceof AdapterView<?>) {
						AdapterView<?> adView = (AdapterView<?>)view;
						BaseAdapter adapter = (BaseAdapter)adView.getAdapter();
						if (adapter == null) return - 1;
						int n = adapter.getCount();
						if (position >= n) position = n - 1;
					}
					return position;
				}
			}
		}
	}

	/**
	 * Stores the selection and remembers the view id, which the key matching below uses to prefer
	 * view-specific entries; the position is returned unchanged either way.
	 */
	public int setListSelection(View view, int position) {
		if (m_gbl != null && !m_noLink) {
			if (m_bmsListSelection == null) m_bmsListSelection = new HashMap<>();
			m_bmsListSelection.put(view, position);
			m_lastSelectedListViewId = view.getId();
		}
		return position;
	}

	public boolean processBmKeyEvent(Class<?> cls, BmKeyEvent bke)
	{
		// A key of 0 with no modifiers is never matched.
		if (bke.key == 0 && bke.mods == 0) return false;

		BmsKeyReq tempRcv = null;
		// An entry with id 0 or the last selected list view's id wins at once and consumes the
		// event even on key down or without a cmdFunc. Entries for other views are only fallbacks
		// on key up; a second fallback makes the key ambiguous and returns false.
		for(BmsKeyReq recv : m_bmsKeyReqList) {
			if (bke.key == recv.key && bke.mods == recv.mod) {
				if (recv.id == 0 || recv.id == m_lastSelectedListViewId) {
					if (bke.keyUp && recv.cmdFunc != null) {
						beforeExecCmd();
						execCmd(cls, recv.cmdFunc);
					}
					return true;
				} else if (bke.keyUp && recv.cmdFunc != null){
					if (tempRcv != null) return false;  // multiple replaceable key operations but different views
					tempRcv = recv;
				}
			}
		}
		if (tempRcv != null) {
			beforeExecCmd();
			execCmd(cls, tempRcv.cmdFunc);
			return true;
		}
		return false;
	}

	/**
	 * Same matching for calls made from code, without the key-up condition; a fallback becomes
	 * ambiguous only when the second candidate also has a cmdFunc.
	 */
	protected boolean execCmd(Class<?> cls, int key, int mods) {
		BmsKeyReq tempRcv = null;
		for(BmsKeyReq recv : m_bmsKeyReqList) {
			if (key == recv.key && mods == recv.mod) {
				if (recv.id != 0 && recv.id != m_lastSelectedListViewId){
					if (tempRcv != null && recv.cmdFunc != null) {
						return false;
					} else {
						if (recv.cmdFunc != null) tempRcv = recv;
					}
				} else {
					if (recv.cmdFunc != null) {
						beforeExecCmd();
						execCmd(cls, recv.cmdFunc);
					}
					return true;
				}
			}
		}
		if (tempRcv != null) {
			beforeExecCmd();
			execCmd(cls, tempRcv.cmdFunc);
			return true;
		}
		return false;
	}

	protected boolean execCmd(Class<?> cls, String cmdFunc) {
		// Only methods declared directly on cls are searched, and the first one with that name is
		// invoked on this with no arguments. Exceptions from the call are dropped and true is
		// still returned, because a method was found.
		for (Method method : cls.getDeclaredMethods()) {
			if (method.getName().equals(cmdFunc)) {
				try {
					method.invoke(this);
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Hook run immediately before each dispatched command.
	 */
	protected void beforeExecCmd() {
	}

	/**
	 * The MENU key down/up is sent through Instrumentation on a separate thread so the synchronous
	 * send does not block the caller; any failure is ignored.
	 */
	public void emulateMenuButton() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					int KEYCODE_MENU = KeyEvent.KEYCODE_MENU;
					inst.sendKeyDownUpSync(KEYCODE_MENU);
				} catch (Exception e) {
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Returning false from an override makes finishActivity leave the activity open.
	 */
	protected boolean onFinishActivity() {
		return true;
	}

	protected final void finishActivity() {
		if (onFinishActivity()) {
			m_readyToFinish = true;  // this flag is referred in onDestroy
			finish();
		}
	}

	/**
	 * Returns -2 when there is no focus rectangle or its centre lies outside the list, -1 when it
	 * is inside but over no visible child, otherwise the adapter position. Example: first visible
	 * 10 and centre inside child 2 gives 12; bounds include the left and top edges but not the
	 * right and bottom.
	 */
	protected int getAccessibilityListSelection(AdapterView listView) {
		Rect viewRect = MainActivity.getLastFocusRect();
		if (viewRect == null) return -2;
		int centerX = (viewRect.left + viewRect.right)/2;
		int centerY = (viewRect.top + viewRect.bottom)/2;
		int viewLoc[] = {0, 0};
		listView.getLocationOnScreen(viewLoc);
		int width = listView.getWidth();
		int height = listView.getHeight();
		if (centerX >= viewLoc[0] && viewLoc[0] + width > centerX && centerY >= viewLoc[1] && viewLoc[1] + height > centerY) {
			int firstPosition = listView.getFirstVisiblePosition();
			int vc = listView.getChildCount();
			for(int vi = 0; vi < vc; vi++) {
				View v = listView.getChildAt(vi);
				if (v == null) continue;
				int loc[] = {0, 0};
				v.getLocationOnScreen(loc);
				int w = v.getWidth();
				int h = v.getHeight();
				if (loc[0] <= centerX && centerX < loc[0] + w && loc[1] <= centerY && centerY < loc[1] + h) {
					int position = firstPosition + vi;
					return position;
				}
			}
			return -1; // inside the listView region, but no visible child contains the focus
		} else {
			return -2; // accessibility focus is not included in the listView
		}
	}

	protected void afterPrepareOptionsMenu(Menu menu, int showListOperationId) {
	}

	protected void accessibilitySpeech(String text, View view) {
		AccessibilityManager acm = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
		// The announcement is sent only while accessibility is enabled, and the view becomes the
		// event source.
		if (acm.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain();
			event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			event.setClassName(getClass().getName());
			List<CharSequence> texts = event.getText();
			texts.add(text);
			event.setSource(view);
			acm.sendAccessibilityEvent(event);
		}
	}
}
