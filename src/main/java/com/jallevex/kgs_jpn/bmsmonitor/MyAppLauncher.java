/*
 * App launcher screen: a grid of apps run by MyAppListUI, where a tap launches an app and a long
 * press opens its detail settings, and both then close the launcher. Registered key shortcuts and
 * requested keys are handed to MyAppListUI. A static reference to the latest instance lets other
 * code query the selection or register shortcuts. On destroy, the history is saved and that
 * reference is cleared.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class MyAppLauncher
	extends BmsActivity
	implements
	BMSKeyEventHandlerInterface,
	AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener
{
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no launcher exists.
	 */
	public static MyAppLauncher m_curInstance;					//最新のインスタンス

	protected GridView m_appGridView;
	protected MyAppListUI m_appListUI;

	/**
	 * True only between onResume and onPause.
	 */
	public boolean m_isActive;//活動中

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_curInstance = this;
		
		setContentView(R.layout.activity_app_launcher);
		// グリッドビュー
		m_appGridView = (GridView) findViewById(R.id.app_grid_view);
		m_appGridView.setOnItemClickListener(this);
		m_appGridView.setOnItemLongClickListener(this);
		// インスタンス生成
		m_appListUI = new MyAppListUI(this, m_appGridView);

		//ショートカットキーをセット開始
		setBmsRequestKeys(new BmsKeyReq[] {
			new BmsKeyReq(48, 1, 0)
			,new BmsKeyReq(49, 1, 0)
			,new BmsKeyReq(50, 1, 0)
			,new BmsKeyReq(51, 1, 0)
			,new BmsKeyReq(52, 1, 0)
			,new BmsKeyReq(53, 1, 0)
			,new BmsKeyReq(54, 1, 0)
			,new BmsKeyReq(55, 1, 0)
			,new BmsKeyReq(56, 1, 0)
			,new BmsKeyReq(57, 1, 0)
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		m_isActive = true;//活動中
	}
	@Override
	public void onPause() {
		m_isActive = false;//非活動中
		super.onPause();
	}
	@Override
	public void onDestroy() {
		// History is saved before the static reference is dropped.
		m_appListUI.saveHistoryData();
		m_curInstance = null;
		super.onDestroy();
	}

	//キー入力時
	@Override
	public void onBmsKeyAtPos(View itemView, int keyCode, int action, int position) {
		//処理する
		m_appListUI.processShortcutKey(keyCode, action);
	}
	//文字入力時
	@Override
	public void onBmsCharAtPos(View itemView, int unicodeChar, int position, int startTime) {
	}
	//クリック時
	@Override
	public void onBmsClickAtPos(View itemView, int flag, int position) {
	}
	// リストアイテムをクリックした場合
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		m_appListUI.execApp(position);
		// The launcher closes after each launch, so it is reopened for each choice.
		finish();
	}

	// リストアイテムを長押しした場合
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		m_appListUI.openAppDetailSettings(position);
		finish();
		return true;
	}

	protected void processShortcuts(int keyCode, int action) {
	}

	//キーショートカット実行
	public void onExecShortcut(int keyCode, int action) {//keyCode=キーイベント(KeyEvent)のキーコード
		m_appListUI.processShortcutKey(keyCode, action);
	}
	//選択されているものの取得
	public AppInfo getSelectedAppInfo(Rect focusRect) {
		// With a rectangle, the item at that spot is selected first, and a failed match returns
		// null; with null, the current selection is used.
		if(focusRect != null && !m_appListUI.selectListItem(focusRect)) {//位置指定のときだけ、位置を合わせる
			return null;
		}
		return m_appListUI.getSelectedAppInfo();
	}

	//キーショートカット登録
	public void onSetShortcut(int keyCode, int action, Rect focusRect) {
		if(focusRect != null && !m_appListUI.selectListItem(focusRect)) {//位置指定のときだけ、位置を合わせる
			return ;
		}
		// Runs only when no rectangle is given or the rectangle matched an item.
		m_appListUI.setShortcutKey(keyCode, action);
	}
	//キーショートカット登録
	public void onSetShortcut(String alias, Rect focusRect) {
		if(focusRect != null && !m_appListUI.selectListItem(focusRect)) {//位置指定のときだけ、位置を合わせる
			return ;
		}
		m_appListUI.setShortcutAlias(alias);
	}
}
