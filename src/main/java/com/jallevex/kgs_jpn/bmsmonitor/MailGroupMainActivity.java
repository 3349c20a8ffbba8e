/*
 * Shows the addresses of one mail group, chosen by the "MailGroupNo" extra, and lets the user add,
 * edit and remove them. Adding and editing both open EditMailAddressActivity for a result.
 * m_editingAddress remembers which entry is being edited, or null for a new one. onActivityResult
 * then writes the returned addresses into the group's list and redraws it. Edit and delete act on
 * m_contextMenuPosition, which is set from the long-press menu info or, before a BMS key command,
 * from the list selection.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class MailGroupMainActivity extends BmsActivity implements
		BMSKeyEventHandlerInterface,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{
	/**
	 * Request code shared by the add and edit launches, so onActivityResult can tell editor
	 * results from other results.
	 */
	public static final int REQUEST_EDIT_MAIL_ADDRESS = 100;
	
	/**
	 * Limits the automatic opening of the editor for an empty group to the first onResume, so
	 * returning from the editor does not reopen it.
	 */
	protected boolean 		m_initialCheckDone;
	protected int 			m_mailGroupNo;
	protected MailGroupInfo 	m_mailGroup;
	/**
	 * Null means the editor was opened to add a member, so every returned address is appended.
	 */
	protected MailAddress 	m_editingAddress;
	/**
	 * Row that edit and delete commands act on; -1 means no row.
	 */
	int				m_contextMenuPosition;

	protected ListView m_addressesListView;
	protected Button m_appendNewMemberButton;
	protected AddressesListUI m_addressesListUi;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// A missing key gives 0, which skips the lookup.
				m_mailGroupNo = bundle.getInt("MailGroupNo", 0);
				if (m_mailGroupNo > 0) {
					// For example, number 3 looks up "Group3". getGroup appends a new group when
					// none has that name, so this does not return null.
					m_mailGroup = m_gbl.m_mailerSettings.groups.getGroup(String.format("Group%d", m_mailGroupNo));
				}
			}
		}
		catch (Exception e) {}
		// Used when no positive number was passed or the lookup threw. The later code can then
		// rely on a non-null group, though this group is not in the settings.
		if (m_mailGroup == null) {
			m_mailGroup = new MailGroupInfo();
		}
		setContentView(R.layout.mail_activity_group_main);
		
		// The flag is cleared again in onDestroy.
		if (m_gbl.BTConnected()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// [開く]ボタン
		Button openButton = (Button)findViewById(R.id.button_open_mail_group); 
		if (openButton != null) {
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MailGroupMainActivity.this, GroupMailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("MailGroupNo", m_mailGroupNo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
		
		// アドレスリストビュー
		m_addressesListView = (ListView)findViewById(R.id.list_view_addresses); 
		m_addressesListUi = new AddressesListUI(this, m_addressesListView);
		// Long presses open the context menu because onItemLongClick returns false and does not
		// consume them.
		registerForContextMenu(m_addressesListView);
		viewAddresses();
		m_addressesListView.setOnItemClickListener(this);
		m_addressesListView.setOnItemLongClickListener(this);
		
		// 新メンバー追加ボタン
		m_appendNewMemberButton = (Button) findViewById(R.id.button_append_new_member);
		if (m_appendNewMemberButton != null) {
			m_appendNewMemberButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					callMailAddressEditorCommand();
				}
			});
		}
		
		// BMSキースタートアップ
		setBmsRequestKeys(new BmsKeyReq[] {
			new BmsKeyReq("callMailAddressEditorCommand", 45, 0, m_addressesListView.getId()),
			new BmsKeyReq("removeMemberCommand", 46, 0, m_addressesListView.getId()),
		});
		startBmsLink();
	}
	
	protected void viewAddresses() {
		m_addressesListUi.viewList(m_mailGroup.list);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (!m_initialCheckDone) {
			m_initialCheckDone = true;
			if (m_mailGroup.list.size() == 0) {
				callMailAddressEditorCommand();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		endBmsLink();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	// BMSキーハンドラ
	@Override
	public void onBmsKeyAtPos(View view, int keycode, int act, int pos) {
		// Runs the command method registered for this keycode in setBmsRequestKeys.
		execCmd(getClass(), keycode, act);
	}
	@Override
	public void onBmsCharAtPos(View view, int c, int act, int pos) {}
	@Override
	public void onBmsClickAtPos(View view, int act, int pos) {}
	
	// アドレスリスト選択肢がクリックされた時の処理
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position >= 0) {
			editMember(position);
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Returning false leaves the long press unconsumed, so the registered context menu still
		// opens.
		return false;
	}

	// execCmd() 呼び出し前の内的なイベントハンドラ
	@Override
	protected void beforeExecCmd() {
		
		// Key commands then act on the highlighted row, as the context menu acts on the pressed
		// row.
		m_contextMenuPosition = getListSelection(m_addressesListView);
	}
	
	// オプションメニュー生成処理
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mail_group_main_menu, menu);
		menu.setGroupVisible(R.id.group_list_operation, false);
		setBmsOptionMenu(menu);
		return true;
	}

	// オプションメニュー選択処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}
	
	// コンテキストメニュー生成処理
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Reset first, so a menu without adapter info cannot act on a row left over from an
		// earlier menu.
		m_contextMenuPosition = -1;
		if (view.getId() == R.id.list_view_addresses) {
			if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				m_contextMenuPosition = info.position;
			}
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.mail_group_main_contextmenu, menu);
			menu.setHeaderTitle(R.string.mail_group_main_contextmenu);
		}
		
		// BMSキーセットを拡張する。
		startBmsContextMenuLink(menu, view, menuInfo);
	}

	// コンテキストメニュー選択処理
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.menu_context_new_item:
			callMailAddressEditorCommand();
			return true;
		case R.id.menu_context_edit_item:
			editMemberCommand();
			return true;
		case R.id.menu_context_delete_item:
			removeMemberCommand();
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	// 編集コマンド呼び出し
	public void editMemberCommand() {
		int pos = m_contextMenuPosition; 
		if (pos >= 0) {
			editMember(pos);
		}
	}
	
	// メンバー編集
	public void editMember(int position) {
		if (position < 0) {
			return;
		}
		// Keeps a reference to the list element itself, so copyFrom in onActivityResult changes
		// the entry in place.
		m_editingAddress = m_mailGroup.list.get(position);
		Intent intent = new Intent(MailGroupMainActivity.this, EditMailAddressActivity.class);
		Bundle bundle = new Bundle();
		m_editingAddress.setToBundle(bundle);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_EDIT_MAIL_ADDRESS);
	}
	
	// 選択メンバー削除コマンド呼び出し
	protected void removeMemberCommand() {
		int pos = m_contextMenuPosition; 
		if (pos >= 0) {
			RemoveMember(pos);
		}
	}
	// 指定メンバー削除
	public void RemoveMember(int position) {
		// Removes by index and redraws the list.
		m_mailGroup.list.remove(position);
		viewAddresses();
	}
	
	// 新規メンバー追加コマンド呼び出し
	public void callMailAddressEditorCommand() {
		m_editingAddress = null;
		Intent intent = new Intent(MailGroupMainActivity.this, EditMailAddressActivity.class);
		startActivityForResult(intent, REQUEST_EDIT_MAIL_ADDRESS);
	}

	// メールアドレス編集アクティビティからの成功レスポンス
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_EDIT_MAIL_ADDRESS && resultCode==RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				MailAddress[] addresses = MailAddress.parseBundle(bundle);
				if (addresses != null) {
					MailAddress address;
					int i = 0;
					// 編集中のアドレスは先頭の結果で上書きし、残りは追加する
					if (m_editingAddress != null) {
						m_editingAddress.copyFrom(addresses[0]);
						i = 1;
					}
					// Example: while editing X, a result of [A, B] overwrites X with A and appends
					// B. For a new member, both A and B are appended.
					for (; i < addresses.length; ++i) {
						address = addresses[i];
						m_mailGroup.list.add(address);
					}
					viewAddresses();
				}
			}
		}
	}
}
