/*
 * Screen listing the saved POP3/IMAP server settings from "MailServerSettings.xml", where a row is
 * chosen, created, edited or deleted. Taps, context and option menus, hardware keys and the BMS
 * key requests all lead into the same command methods, which act on the row held in
 * m_contextMenuPosition, so each entry point sets that position first. New and edited rows go
 * through AppSettingItem.editSettings, whose register number is kept until onActivityResult takes
 * the item back. Applying a row copies its values into a MailServerSettings, stores it in the
 * global mailer settings and finishes with RESULT_OK.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////////////////////////////////////
//POP3/IMAPサーバーの選択画面
///////////////////////////////////////////////////////////////////////////////
public class ServerSettingsActivity extends BmsActivity implements
																BMSKeyEventHandlerInterface, 
																OnItemClickListener, 
																OnItemLongClickListener
{
	protected ListView							m_settingsListView;
	protected ArrayAdapter<String> 				m_settingsArrayAdapter;
	/**
	 * Backs the list adapter; loadSettings and reviewSettings pass this same object to
	 * setMainColumnList, and the adapter is then notified.
	 */
	protected List<String>				m_entryNameList = new ArrayList<String>();
	/**
	 * Row the menu, key and button commands act on; -1 means no row, and every command that needs
	 * a row checks for a value of 0 or more.
	 */
	int									m_contextMenuPosition;

	protected AppSettings							m_appSettings;
	
	/**
	 * Number returned when an editor was opened, kept so onActivityResult can take the same item
	 * back from AppSettingItem.
	 */
	protected int							m_lastRegisterNo;
	/**
	 * True until the first onResume has checked for an empty list.
	 */
	protected boolean						m_initialEmptyCheck = true;

	/** サーバ設定データの編集画面を開く時の要求コード */
	public final int						REQUEST_EDIT_SETTINGS 		= 100;

	////////////////////////////////////////////////////////////
	// Lifecycle
	////////////////////////////////////////////////////////////
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        //使用する画面のレイアウトの指定
        setContentView(R.layout.mail_activity_server_settings);
        
        // Loading here, before the adapter is built, lets the list show the stored names from the
        // start.
        m_appSettings = new AppSettings(this, "MailServerSettings.xml");
        loadSettings();
        
        //ＢＴ接続中は画面消去しない
        if (m_gbl.BTConnected()) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //========
        //ソース一覧
        //========
        m_settingsListView = (ListView)findViewById(R.id.list_view_settings);
        m_settingsArrayAdapter 
			= new ArrayAdapter<String>(this
					, android.R.layout.simple_list_item_1
					, m_entryNameList);
        m_settingsListView.setAdapter(m_settingsArrayAdapter);
        
        //コンテキストメニュー登録
        registerForContextMenu(m_settingsListView);
        //変更監視処理登録
        m_settingsArrayAdapter.registerDataSetObserver(new DataSetObserverForWL(this, m_settingsListView));
		// A tap applies the row at once; long presses return false, so the registered context menu
		// still opens.
		m_settingsListView.setOnItemClickListener(this);
		m_settingsListView.setOnItemLongClickListener(this);

		//============
		//ボタン群
		//============
        //新規作成ボタン
        final Button btnGoApp = (Button)findViewById(R.id.button_new_server_settings);
        if (btnGoApp != null) {
        	btnGoApp.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			editNewSettingsCommand();
        		}
        	});
        }
        //ボタン「編集」
        final Button btnEdit = (Button)findViewById(R.id.button_edit_server_settings);
        if (btnEdit != null) {
        	btnEdit.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			ListView view = (ListView)m_settingsListView;
        			// The Edit button works on the list's current selection, not on
        			// m_contextMenuPosition; a negative result does nothing.
        			int position = getListSelection(view);
        			if (position >= 0) {
        				editSettings(position);
        			}
        		}
        	});
        }
        //ボタン　終了
        final Button btnFinish = (Button)findViewById(R.id.windows_idcancel);
        if (btnFinish != null) {
        	btnFinish.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			finish();
        		}
        	});
        }
        // Three key requests bound to the list view; each first argument matches the name of a
        // command method in this class.
        setBmsRequestKeys(new BmsKeyReq[] {
				new BmsKeyReq("removeSettingItemCommand",
						46, 0, 
						m_settingsListView.getId()),
				new BmsKeyReq("editNewSettingsCommand",
						45, 0, 
						m_settingsListView.getId()),
				new BmsKeyReq("editSettingsCommand",
						69, 2, 
						m_settingsListView.getId()),
		});
        startBmsLink();
    }

    /**
     * Reads the stored settings, fills m_entryNameList from them and returns the count that
     * loadData reports.
     */
    protected int loadSettings()
    {
    	int nLoaded = m_appSettings.loadData();
    	m_appSettings.setMainColumnList(m_entryNameList);
    	return nLoaded;
    }

    /**
     * Refreshes m_entryNameList from m_appSettings after an add or remove, then asks the adapter
     * to redraw.
     */
    protected void reviewSettings(int newItemNo)
    {
    	m_appSettings.setMainColumnList(m_entryNameList);
        if (m_settingsArrayAdapter != null) {
        	m_settingsArrayAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	// Only the first resume checks; with no saved servers the editor for a new one opens at
    	// once, and returning from it does not reopen it because the flag is already false.
    	if (m_initialEmptyCheck) {
	    	if (m_settingsArrayAdapter.getCount() == 0) {
	    		//空のときは直接新規追加を呼び出す
	    		editNewSettingsCommand();
	    	}
	    	m_initialEmptyCheck = false;
    	}
    }
    @Override
    public void onDestroy() {
    	// Ends the BMS link started in onCreate before the window is torn down.
    	endBmsLink();
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////
	// Context Menu
	////////////////////////////////////////////////////////////
    
	protected void beforeExecCmd()
	{
		// Copies the list's current selection into m_contextMenuPosition so the command methods
		// act on that row.
		m_contextMenuPosition = getListSelection(m_settingsListView);
	}
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Reset first so a menu opened from another view, or without adapter info, leaves no stale
        // row behind.
        m_contextMenuPosition = -1;
        if (view.getId() == R.id.list_view_settings) {
	        if (menuInfo != null) {
	            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
	                m_contextMenuPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
	            }
	        }
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.mail_server_settings_contextmenu, menu);
	        menu.setHeaderTitle(R.string.server_settings_menu);
        }
        // Runs for every view, including views other than the list.
        startBmsContextMenuLink(menu, view, menuInfo);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (onItemSelected(item)) {
    		return true;
    	}
    	return super.onContextItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mail_server_settings_menu, menu);
        menu.setGroupVisible(R.id.group_list_operation, false);
        setBmsOptionMenu(menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Options menu items act on the row that getContextMenuViewItemPosition reports for the
    	// list, replacing any value left by a context menu.
    	m_contextMenuPosition = getContextMenuViewItemPosition(m_settingsListView);
    	if (onItemSelected(item)) {
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    /**
     * Shared by the context and options menus; ids it does not know return false so the superclass
     * handles them.
     */
    public boolean onItemSelected(MenuItem item) {
    	boolean bProcessed = false;
    	switch(item.getItemId()) {
    	case R.id.menu_context_delete_item:
    		removeSettingItemCommand();
			bProcessed = true;
    		break;
    	case R.id.menu_context_edit_item: 
    		editSettingsCommand(); 
			bProcessed = true;
    		break;
    	case R.id.menu_context_new_item:
    		editNewSettingsCommand();
			bProcessed = true;
    		break;
    	case R.id.menu_context_select_item: 
    		applySettingsCommand(); 
			bProcessed = true;
    		break;
    	}
    	return bProcessed;
    }
    ////////////////////////////////////////////////////////////
	// Blue Tool Support Action
	////////////////////////////////////////////////////////////
    
    public void onBmsCharAtPos(View view, int x, int y, int code)
    {
    }
    /**
     * A BMS key press is handed to execCmd with this class and the position; character input and
     * clicks are ignored.
     */
    public void onBmsKeyAtPos(View view, int x, int y, int code)
    {
    	execCmd(this.getClass(), x, y);
    }

    ////////////////////////////////////////////////////////////
	// Main
	////////////////////////////////////////////////////////////
    
    /**
     * マウスクリックからの呼び出し
     */
	public void onBmsClickAtPos(View view, int x, int y)
	{
	}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	applySettings(position);
    }
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		return false;
	}
	
    ///////////////////////////////////////
    //キーボードイベントサポート
    /**
	 * キーボードイベントへの対処
     */	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// bControl is set when any bit of 0x6000 is present in the meta state; Ctrl+E needs it,
		// Delete and Insert do not.
		boolean bControl = ((event.getMetaState() & 0x6000) != 0);
		int position = getAccessibilityListSelection(m_settingsListView);
		// A position of -1 still passes, so with no selected row the keys below are still consumed
		// but edit and delete then do nothing, while Insert still opens a new entry.
		if (position >= -1) {
			m_contextMenuPosition = position;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_E:
				if (bControl) {
					// Commands run on ACTION_DOWN only, while both down and up return true, so one
					// press runs a command once and neither event reaches the superclass.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						this.editSettingsCommand();
					}
					return true;
				}
				break;
			case KeyEvent.KEYCODE_FORWARD_DEL:
	    	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            	this.removeSettingItemCommand();	//行の削除
	            }
	    	    return true;
	    	case KeyEvent.KEYCODE_INSERT:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					this.editNewSettingsCommand();
				}
				return true;
			default:
				break;
			};
		}
		return super.dispatchKeyEvent(event);
	}
	
	////////////////////////////////////////////////////////////
	// Settings Entry
	////////////////////////////////////////////////////////////
	protected void editNewSettingsCommand()
	{
		AppSettingItem item = m_appSettings.createItem();
		if (item != null) {
			m_lastRegisterNo = item.editSettings(this, REQUEST_EDIT_SETTINGS);
		}
	}
	protected void editSettingsCommand()
	{
		if (m_contextMenuPosition >= 0) {
			editSettings(m_contextMenuPosition);
		}
	}
	protected void editSettings(int position)
	{
		// Opens the editor for an existing row; m_lastRegisterNo is overwritten, so only the most
		// recent editor's item can be taken back.
		AppSettingItem item = m_appSettings.getItem(position);
		if (item != null) {
			m_lastRegisterNo = item.editSettings(this, REQUEST_EDIT_SETTINGS);
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_EDIT_SETTINGS) {
			// The item registered when the editor opened is taken back by the saved number; a
			// duplicate or already-stored item is not added again, and a new item only when the
			// editor returns OK.
			AppSettingItem item = AppSettingItem.unregisterInstance(m_lastRegisterNo);
			if (item != null && (resultCode == RESULT_OK || m_appSettings.indexOf(item) >= 0)) {
				if (m_appSettings.hasSameData(item) == -1) {
					m_appSettings.add(item);
					item.saveData(this, null);
					reviewSettings(m_appSettings.indexOf(item));
				}
			}
		}
	}
	
	public void removeSettingItemCommand()
	{
		// The position is captured now because the dialog's Yes handler runs later, when
		// m_contextMenuPosition may already point elsewhere.
		final int finalPosition = m_contextMenuPosition;
		if (m_contextMenuPosition >= 0) {
			//確認表示
			String message = getText(R.string.confirm_delete_server_settings_message).toString();
			
			String settingsName = m_appSettings.getItem(finalPosition).getStringValue("EntryName");
			// The named message is used only when the entry has a non-empty EntryName; otherwise
			// the generic confirmation text stays.
			if (settingsName != null && settingsName.length() > 0) {
				message = String.format(getText(R.string.confirm_delete_server_settings_message_param).toString()
							, settingsName);
			}
			BmsAlertDialog dlg = new BmsAlertDialog(ServerSettingsActivity.this);
			dlg
			.bmsSetTitle(R.string.dlg_delete_server_settings_title)
			.bmsSetMessage(message)
			.bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing is removed unless the user confirms; the No button has no handler.
					RemoveSettingItem(finalPosition);
				}
			})
			.bmsSetNoCancelDeleteButton(null)
			.bmsShow();
		}
	}
	public void RemoveSettingItem(int n)
	{
		// If the removed row is the server currently chosen in the global mailer settings, matched
		// by its file path, that choice is cleared first so it does not refer to deleted settings.
		if (m_gbl.m_mailerSettings.server != null) {
			if (m_appSettings.getItem(n).absolutePath.equals(m_gbl.m_mailerSettings.server.settingInfoPath)) {
				m_gbl.m_mailerSettings.server = null;
			}
		}
		m_appSettings.removeItem(n);
		reviewSettings(n);
	}
	protected void applySettingsCommand()
	{
		if (m_contextMenuPosition >= 0) {
			applySettings(m_contextMenuPosition);
		}
	}
	protected void applySettings(int position)
	{	
		AppSettingItem item = m_appSettings.getItem(position);
		if (item == null) return;
		MailServerSettings data = new MailServerSettings();
		// settingInfoPath keeps the row's file path, which RemoveSettingItem later compares to
		// decide whether deleting a row clears this choice.
		data.settingInfoPath = item.absolutePath;
		data.entryName = item.getStringValue("EntryName");
		data.pop3ServerName = item.getStringValue("Pop3ServerName");
		data.pop3ServerPort = item.getIntegerValue("Pop3ServerPort");
		data.imapServerName = item.getStringValue("IMapServerName");
		data.imapServerPort = item.getIntegerValue("IMapServerPort");
		data.account = item.getStringValue("Account");
		data.password = item.getStringValue("Password");
		data.mailAddress = item.getStringValue("MailAddress");
		data.smtpServerName = item.getStringValue("SmtpServerName");
		data.deleteReceivedMail = item.getBooleanValue("DeleteReceivedMail");
		data.smtpServerPort = item.getIntegerValue("SmtpServerPort");
		data.useSmtpAuth = item.getBooleanValue("UseSmtpAuth");
		data.smtpAccount = item.getStringValue("SmtpAccount");
		data.smtpPassword = item.getStringValue("SmtpPassword");
		data.userName = item.getStringValue("UserName");
		data.useSSL = item.getBooleanValue("UseSSL");
		// When checkData fails the dialog is shown and the screen stays open with the global
		// choice unchanged.
		if (!data.checkData()) {
			//不足項目があるので、追加して欲しい
			BmsAlertDialog dlg = new BmsAlertDialog(ServerSettingsActivity.this);
			dlg
			.bmsSetTitle(R.string.dlg_server_settings_title)
			.bmsSetMessage(R.string.inform_insufficient_server_settings_message)
			.bmsSetConfirmButton(null)
			.bmsShow();
			return;
		}
		// Only settings that pass checkData reach the global mailer settings; the caller then gets
		// RESULT_OK with an empty intent.
		m_gbl.m_mailerSettings.server = data;
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
}
