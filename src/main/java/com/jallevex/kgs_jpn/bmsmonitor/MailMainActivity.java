/*
 * Runs the mail client's home screen. It loads the mailer settings from settings.xml, falling back
 * to defaults, and shares that same object through m_gbl.m_mailerSettings. It builds buttons for
 * the three group shortcuts, compose, receive, the four system boxes, up to sixteen receiving and
 * sixteen sent user folders, and server settings. Each box button gets a count-based label from
 * setMailBoxLabel, and a box opens only when mailServerSettingCheck passes and that method returns
 * a positive number. Child screens are launched for a result, and onActivityResult finishes
 * drafts, saves folder changes or refreshes labels. Settings are written back in onStop, and
 * onDestroy drops the shared reference and all MailStore instances.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MailMainActivity extends BmsActivity
{
	/**
	 * Settings loaded by loadData. From onCreate until onDestroy this is the same object as
	 * m_gbl.m_mailerSettings, so changes made through either name are written together by
	 * saveData.
	 */
	protected MailerSettings m_data;
	/**
	 * Draft created by sendMail and added to the edit box. It is finished and cleared when the
	 * REQUEST_SEND_MAIL result arrives, so while it is non-null a compose screen is outstanding.
	 */
	protected MailData m_tempMailData;
	/**
	 * Optional "Command" extra from the launching intent. onResume hands it to sendMail once and
	 * then clears it, so later resumes don't open another compose screen.
	 */
	protected String m_strCommand;
	
	protected Button m_mailGroup1Button, m_mailGroup2Button, m_mailGroup3Button;
	protected Button m_inBoxButton, m_editBoxButton, m_outBoxButton, m_spamBoxButton;
	/**
	 * These four lists are filled by showUserReceivingFolders and showUserSentFolders, with each
	 * button and its folder at the same index. refreshView walks each pair by index and stops at
	 * the shorter list.
	 */
	protected List<Button> m_userRecvFolderButtons = new ArrayList<Button>();
	protected List<MailFolder> m_userRecvFolders = new ArrayList<MailFolder>();
	protected List<Button> m_userSentFolderButtons = new ArrayList<Button>();
	protected List<MailFolder> m_userSentFolders = new ArrayList<MailFolder>();
	protected Button m_serverSettingsButton;

    protected int m_editingShortcutNo;

	/**
	 * These codes route onActivityResult, so each must stay distinct. REQUEST_RECEIVE_MAIL is also
	 * used for group mail, whose result only refreshes the labels.
	 */
	public final int REQUEST_SEND_MAIL = 100;
	public final int REQUEST_RECEIVE_MAIL = 101;
	public final int REQUEST_SHOW_FOLDER = 102;
	public final int REQUEST_SERVER_SETTINGS = 109;
	public final int REQUEST_EDIT_SIGNATURE = 108;
	public final int REQUEST_SETUP_FOLDER = 107;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before anything else here. The next line publishes m_data, and the folder
		// button setup below reads it back through m_gbl.
		loadData();

		// 共有グローバル変数にも参照を保持させる
		m_gbl.m_mailerSettings = m_data;

		setContentView(R.layout.mail_activity_main);

		// The keep-screen-on flag is decided once, from the Bluetooth state at creation, and
		// cleared again in onDestroy.
		if (m_gbl.BTConnected()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Any failure reading the extras is ignored and leaves m_strCommand null, which simply
		// means no compose screen opens on resume.
		try {
			// インテントから指示文字列を取得する
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				m_strCommand = extras.getString("Command");
			}
		} catch (Exception e) { }
		
		// Each lookup is null-checked so a layout without this button still loads.
		// updateMailGroupButton, however, uses all three group buttons without a check.
		m_mailGroup1Button = (Button)findViewById(R.id.button_mail_group_1);
		if (m_mailGroup1Button != null)
		{
			m_mailGroup1Button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					openMailGroup(1);
				}
				
			});
			m_mailGroup1Button.addTextChangedListener(new TextWatcherForWL(this, m_mailGroup1Button));
		}

		m_mailGroup2Button = (Button)findViewById(R.id.button_mail_group_2);
		if (m_mailGroup2Button != null)
		{
			m_mailGroup2Button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					openMailGroup(2);
				}
				
			});
			m_mailGroup2Button.addTextChangedListener(new TextWatcherForWL(this, m_mailGroup2Button));
		}

		m_mailGroup3Button = (Button)findViewById(R.id.button_mail_group_3);
		if (m_mailGroup3Button != null)
		{
			m_mailGroup3Button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					openMailGroup(3);
				}
				
			});
			m_mailGroup3Button.addTextChangedListener(new TextWatcherForWL(this, m_mailGroup3Button));
		}

		Button button;
		// button is reused for views that only need a click handler and are not kept in a field.
		button = (Button)findViewById(R.id.button_send_mail);
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					sendMailCommand();
				}
				
			});
		}

		button = (Button)findViewById(R.id.button_receive_mail);
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					receiveMailCommand();
				}
				
			});
		}
		
		m_outBoxButton = (Button)findViewById(R.id.button_out_box);
		if (m_outBoxButton != null)
		{
			m_outBoxButton.addTextChangedListener(new TextWatcherForWL(this, m_outBoxButton));
			m_outBoxButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					showOutBoxCommand();
				}
				
			});
		}

		m_editBoxButton = (Button)findViewById(R.id.button_edit_box);
		if (m_editBoxButton != null)
		{
			m_editBoxButton.addTextChangedListener(new TextWatcherForWL(this, m_editBoxButton));
			m_editBoxButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					showEditBoxCommand();
				}
				
			});
		}
		
		m_inBoxButton = (Button)findViewById(R.id.button_in_box);
		if (m_inBoxButton != null)
		{
			m_inBoxButton.addTextChangedListener(new TextWatcherForWL(this, m_inBoxButton));
			m_inBoxButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					showInBoxCommand();
				}
				
			});
		}
		
		// Unlike the lookups above, setupUserFolderButtons does not null-check its buttons, so the
		// layout must contain all thirty-two folder slots. Watchers are attached only here; the
		// two show calls after it set labels and listeners and may be repeated later.
		setupUserFolderButtons(this);
		showUserReceivingFolders(this);
		showUserSentFolders(this);

		m_spamBoxButton = (Button)findViewById(R.id.button_spam_box);
		if (m_spamBoxButton != null)
		{
			m_spamBoxButton.addTextChangedListener(new TextWatcherForWL(this, m_spamBoxButton));
			m_spamBoxButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					showSpamBoxCommand();
				}
				
			});
		}

		m_serverSettingsButton = (Button)findViewById(R.id.button_server_settings);
		if (m_serverSettingsButton != null)
		{
			m_serverSettingsButton.addTextChangedListener(new TextWatcherForWL(this, m_serverSettingsButton));
			m_serverSettingsButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					// Launched for a result so onActivityResult can show the settings-changed
					// toast. The button label itself is updated by refreshView on the following
					// onResume.
					Intent intent = new Intent(MailMainActivity.this, ServerSettingsActivity.class);
					startActivityForResult(intent, REQUEST_SERVER_SETTINGS);
				}
			});
		}
		
		button = (Button)findViewById(R.id.windows_idcancel);
		if (button != null)
		{
			button.setOnClickListener( new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					finish();
				}
				
			});
		}

		// キー要求: 'R','S','I','E','O' の文字コード
		BmsKeyReq requests[] = {
			new BmsKeyReq("receiveMailCommand", 82, 2, 0),
			new BmsKeyReq("sendMailCommand", 83, 2, 0),
			new BmsKeyReq("showInBoxCommand", 73, 2, 0),
			new BmsKeyReq("showEditBoxCommand", 69, 2, 0),
			new BmsKeyReq("showOutBoxCommand", 79, 2, 0),
		};
		// The key requests are registered with the base class before startBmsLink is called.
		// onDestroy calls endBmsLink as the counterpart.
		setBmsRequestKeys(requests);


		startBmsLink();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Group labels are refreshed on every resume because setMailGroupCommand starts the group
		// editor without a result. Returning here is therefore the only point where changed
		// members show up.
		updateMailGroupButton();
		
		// Android delivers onActivityResult before onResume, so counts changed by a child screen
		// are already in place when the labels are rebuilt here.
		refreshView(this);

		// A pending command opens compose once, and it is cleared even when sendMail returns early
		// because server settings are incomplete. It must be cleared only after the call, because
		// sendMail reads this field for the Keyword extra.
		if (m_strCommand != null)
		{
			sendMail(m_strCommand);
			m_strCommand = null;
		}
	}
	
	@Override
	public void onStop()
	{
		// Saved before the superclass stops. Edits made through menus, such as unhidden folders,
		// the spam-mask toggle or a new signature, are not saved when made and reach disk only
		// here.
		saveData();
		super.onStop();
	}

	@Override
	public void onDestroy(){
		// Teardown mirrors onCreate: the link started there is ended first, then the shared
		// settings reference, the store instances and the keep-screen-on flag are dropped.
		endBmsLink();
		
		// 共有グローバル変数の参照を消す
		m_gbl.m_mailerSettings = null;
		
		// データベースインスタンスを全て消去
		MailStore.releaseInstances();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	public void loadData()
	{
		DataIOUtil ioutil = new DataIOUtil(this, false);
		
		// Every failure along the way leaves m_data null and falls through to the defaults below.
		// That covers an unresolved file, unreadable text and a parse that returns null.
		File f = ioutil.setDataFile("Mailer", "Data", "settings.xml");
		if (f != null)
		{
			String text = ioutil.loadString(f);
			if (text != null)
			{
				// Only a successfully parsed object goes through checkData; default settings are
				// used as returned.
				m_data = MailerSettings.parseString(text);
				if (m_data != null)
				{
					// 各種データのチェック
					m_data.checkData();
				}
			}
		}
		
		if (m_data == null)
		{
			// デフォルトのデータを読み込む
			m_data = MailerSettings.defaultSettings();
		}
	}
	
	public void saveData()
	{
		// Nothing is written when settings were never loaded or no data file can be resolved, and
		// neither case is reported.
		if (m_data == null) return;
		
		DataIOUtil ioutil = new DataIOUtil(this, false);
		
		File f = ioutil.setDataFile("Mailer", "Data", "settings.xml");
		if (f == null)
		{
			return;
		}
		
		// The whole settings object is written as its toString text, which loadData later passes
		// to parseString.
		String text = m_data.toString();
		if (text != null)
		{
			ioutil.saveString(f, text);
		}
	}
	
	protected void showMailFolder(boolean sending, String folderName)
	{
		// MailFolderActivity receives the box's direction and name. Its result only triggers
		// refreshView.
		Intent intent = new Intent(this, MailFolderActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("SendingFlag", sending);
		bundle.putString("FolderName", folderName);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_SHOW_FOLDER);
	}
	
	public boolean mailServerSettingCheck()
	{
		// Every mail command calls this first and must return at once when it yields false. The
		// dialog's Yes opens server settings and No just closes it. In both cases the original
		// command is dropped rather than resumed.
		if ((m_data.server == null) || !m_data.server.checkData())
		{
			new BmsAlertDialog(this)
				.bmsSetTitle(R.string.dlg_server_settings_title)
				.bmsSetMessage(R.string.inform_server_settings_not_ready_message)
				.bmsSetYesButton(new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MailMainActivity.this, ServerSettingsActivity.class);
						startActivityForResult(intent, REQUEST_SERVER_SETTINGS);
					}
				})
				.bmsSetNoButton(null)
				.bmsShow();
			return false;
		}

		return true;
	}
	
	protected void updateMailGroupButton()
	{
		// Nothing is changed until settings with a group table exist.
		if ((m_gbl.m_mailerSettings == null) || (m_gbl.m_mailerSettings.groups == null)) return;
		
		updateMailGroupSub(m_mailGroup1Button, R.string.button_mail_group_1, "Group1");
		updateMailGroupSub(m_mailGroup2Button, R.string.button_mail_group_2, "Group2");
		updateMailGroupSub(m_mailGroup3Button, R.string.button_mail_group_3, "Group3");

		// The no-group notice is shown only when all three group buttons are hidden. For example,
		// if only Group2 has members, the notice is made invisible.
		TextView nogroup = (TextView)findViewById(R.id.no_group_mail_set);
		if (nogroup != null)
		{
			if ((m_mailGroup1Button.getVisibility() == View.VISIBLE) || (m_mailGroup2Button.getVisibility() == View.VISIBLE) || (m_mailGroup3Button.getVisibility() == View.VISIBLE))
			{
				nogroup.setVisibility(View.INVISIBLE);
			}
			else
			{
				nogroup.setVisibility(View.VISIBLE);
			}
		}
	}
	
	protected void updateMailGroupSub(Button button, int id, String grpname)
	{
		// A group without members keeps its plain resource label but turns INVISIBLE, which keeps
		// its space in the layout. A group with members gets a label that combines the resource
		// text and the group's display name through shortcut_format_param.
		String label = getText(id).toString();

		// getGroup's result is used without a null check, so each of Group1 to Group3 must resolve
		// to a group.
		MailGroupInfo g = m_gbl.m_mailerSettings.groups.getGroup(grpname);
		if ( !g.hasMember() )
		{
			button.setVisibility(View.INVISIBLE);
		}
		else
		{
			button.setVisibility(View.VISIBLE);
			String format = getText(R.string.shortcut_format_param).toString();
			label = String.format(format, label, g.dispName());
		}
		button.setText(label);
	}
	
	protected void openMailGroup(int grpno)
	{
		if (!mailServerSettingCheck()) return;
		
		// The group screen shares REQUEST_RECEIVE_MAIL, so on return only the labels are
		// refreshed.
		Intent intent = new Intent(this, GroupMailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("MailGroupNo", grpno);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_RECEIVE_MAIL);
	}
	
	protected void setupMailFolder(boolean sending, MailFolder folder)
	{
		// A null folder means a new folder of the given direction is wanted. The cap of sixteen
		// per list matches the sixteen button slots that showUserReceivingFolders and
		// showUserSentFolders can fill.
		if (folder == null)
		{
			if (sending)
			{
				if (m_gbl.m_mailerSettings.folders.sentList.size() >= 16)
				{
					String format = getText(R.string.inform_cant_create_sent_folders_more_message).toString();
					BmsToast.makeText(this, format, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			else
			{
				if (m_gbl.m_mailerSettings.folders.recvList.size() >= 16)
				{
					String format = getText(R.string.inform_cant_create_receiving_folders_more_message).toString();
					BmsToast.makeText(this, format, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		Intent intent = new Intent(this, SetupMailFolderActivity.class);
		Bundle bundle = new Bundle();
		// When editing, the folder's own sendingFlag is sent and the sending argument is not used.
		// A new folder gets only the flag and no FolderName.
		if (folder != null)
		{
			bundle.putBoolean("SendingFlag", folder.sendingFlag);
			bundle.putString("FolderName", folder.folderName);
		}
		else
		{
			bundle.putBoolean("SendingFlag", sending);
		}
		intent.putExtras(bundle);
		// On RESULT_OK, onActivityResult saves the settings and rebuilds both folder button rows.
		startActivityForResult(intent, REQUEST_SETUP_FOLDER);
	}
	
	protected void showAllFoldersCommand()
	{
		// Unhiding changes only the in-memory settings; the change reaches disk in onStop.
		for (MailFolder f : m_gbl.m_mailerSettings.folders.hiddenFolders())
		{
			f.hidden = false;
		}
		showUserReceivingFolders(this);
		showUserSentFolders(this);
	}
	
	protected void showFolderCommand(int no)
	{
		// no is a zero-based position in hiddenFolders, the same order setupShowFolderMenu used to
		// fill the menu items. For no = 2 the loop skips two hidden folders and unhides the third.
		// A position past the end changes nothing.
		for (MailFolder f : m_gbl.m_mailerSettings.folders.hiddenFolders())
		{
			if (no <= 0)
			{
				f.hidden = false;
				showUserReceivingFolders(this);
				showUserSentFolders(this);
				return;
			}
			no--;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		MailFolder folder;
		
		// resultCode is checked only in the cases that test it. The send case finishes the draft
		// whatever the result.
		switch(requestCode)
		{
		case REQUEST_SEND_MAIL:
			// A "SENT" status stores the mail in the sent folders and closes its edit-box entry
			// with true. Any other status closes the entry with the header's tempData flag.
			// Clearing the field afterwards means a repeated result no longer touches the draft.
			if (m_tempMailData != null)
			{
				folder = m_gbl.m_mailerSettings.folders.editBox;
				if (m_tempMailData.header.status.equals("SENT"))
				{
					m_gbl.m_mailerSettings.folders.saveSentMail(this, m_tempMailData);
					folder.closeEntry(this, m_tempMailData, true);
				}
				else
				{
					folder.closeEntry(this, m_tempMailData, m_tempMailData.header.tempData);
				}
				m_tempMailData = null;
			}
			refreshView(this);
			break;
			
		case REQUEST_RECEIVE_MAIL:
		case REQUEST_SHOW_FOLDER:
			refreshView(this);
			break;
			
		case REQUEST_SETUP_FOLDER:
			// Folder changes are saved at once. Both button rows are rebuilt because the name,
			// hidden state or number of folders may have changed.
			if (resultCode == RESULT_OK)
			{
				saveData();
				showUserReceivingFolders(this);
				showUserSentFolders(this);
				break;
			}
			break;
			
		case REQUEST_EDIT_SIGNATURE:
			if (resultCode == RESULT_OK)
			{
				// A missing bundle or missing text keeps the existing signature.
				Bundle bundle = data.getExtras();
				if (bundle != null)
				{
					String text = bundle.getString("SignatureText");
					if (text != null)
					{
						m_gbl.m_mailerSettings.general.signatureText = text;
					}
				}
			}
			break;
			
		case REQUEST_SERVER_SETTINGS:
			if (resultCode == RESULT_OK)
			{
				// Only a toast is shown here; refreshView on the following onResume updates the
				// server button label.
				String format = getText(R.string.inform_server_settings_changed_message).toString();
				BmsToast.makeText(this, format, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// インフレータを使ってメニューにアイテムを追加
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mail_main_menu, menu);
        
		// setBmsOptionMenu is given the menu after its items have been inflated.
		setBmsOptionMenu(menu);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem item;
    	
    	item = menu.findItem(R.id.menu_settings_mask_spam_messages);
    	// The checkbox mirrors the stored flag each time the menu opens, because
    	// onOptionsItemSelected changes the flag directly.
    	item.setChecked(m_gbl.m_mailerSettings.general.maskSpamMessages);

    	setupShowFolderMenu(menu, true);

    	// The show-all title depends on how many folders are hidden. Three hidden folders use the
    	// parameterised format filled with 3, exactly one uses the singular text, and none uses
    	// the none text.
    	String title;
    	int n = m_gbl.m_mailerSettings.folders.hiddenFolders().size();
    	if (n > 1) {
        	String format = getText(R.string.menu_show_all_folders_param).toString();
        	title = String.format(format, n);
    	} else if (n == 1) {
    		title = getText(R.string.menu_show_all_folders_one).toString();
    	} else {
    		title = getText(R.string.menu_show_all_folders_none).toString();
    	}
    	item = menu.findItem(R.id.menu_show_all_folders);
    	item.setTitle(title);

    	// スーパークラスの処理も呼び出す
		super.onPrepareOptionsMenu(menu);
		
        return true;
    }

    @Override
    protected void afterPrepareOptionsMenu(Menu menu, int groupId)
    {
    	// Re-applies only the visibility of the per-folder show items, leaving the titles set in
    	// onPrepareOptionsMenu untouched.
    	setupShowFolderMenu(menu, false);
    }
    
    protected void setupShowFolderMenu(Menu menu, boolean setTitle)
    {
    	// There are eighteen slots, so hidden folders beyond the eighteenth get no menu item.
    	int itemId[] = { R.id.menu_show_folder1,
    					R.id.menu_show_folder2,
    					R.id.menu_show_folder3,
    					R.id.menu_show_folder4,
    					R.id.menu_show_folder5,
    					R.id.menu_show_folder6,
    					R.id.menu_show_folder7,
    					R.id.menu_show_folder8,
    					R.id.menu_show_folder9,
    					R.id.menu_show_folder10,
    					R.id.menu_show_folder11,
    					R.id.menu_show_folder12,
    					R.id.menu_show_folder13,
    					R.id.menu_show_folder14,
    					R.id.menu_show_folder15,
    					R.id.menu_show_folder16,
    					R.id.menu_show_folder17,
    					R.id.menu_show_folder18, };
    	int i = 0;
    	
    	// The i-th hidden folder goes to item i. i advances even when an item is missing, so
    	// positions stay in step with showFolderCommand, which counts through hiddenFolders in the
    	// same order.
    	for (MailFolder f : m_gbl.m_mailerSettings.folders.hiddenFolders())
    	{
    		MenuItem item = menu.findItem(itemId[i]);
    		if (item != null)
    		{
    	    	String title = "";

    			int counts[] = new int[2];
    			// An empty folder uses the no-file text and a sent folder shows its total. A
    			// receiving folder shows the second entry of counts, or the no-file variant when
    			// that entry is zero.
    			int n = f.count(this, counts);
    			if (n == 0)
    			{
    				String format = getText(R.string.mailbox_nofile_state_param).toString();
    				title = String.format(format,  f.getTitle(this));
    			}
    			else
    			{
    				if (f.sendingFlag)
    				{
    					String format = getText(R.string.mailbox_fileexissts_state_param).toString();
        				title = String.format(format,  f.getTitle(this), n);
    				}
    				else
    				{
    					if ( counts[1] == 0 )
    					{
    						String format = getText(R.string.inmailbox_nofile_state_param).toString();
            				title = String.format(format,  f.getTitle(this));
    					}
    					else
    					{
    						String format = getText(R.string.inmailbox_fileexissts_state_param).toString();
            				title = String.format(format,  f.getTitle(this), counts[1]);
    					}
    				}
    			}
    			
    			item.setVisible(true);
    			if (setTitle) {
    				item.setTitle(title);
    			}
    		}
    		i++;
    		if (i >= itemId.length) break;
    	}
    	
    	// Slots left over after the last hidden folder are hidden.
    	for ( ; i<itemId.length; i++)
    	{
    		MenuItem item = menu.findItem(itemId[i]);
    		if (item != null)
    		{
    			item.setVisible(false);
    		}
    	}
    }
    
    protected int folderCommandIndex(int id)
    {
    	int itemId[] = { R.id.menu_show_folder1,
				R.id.menu_show_folder2,
				R.id.menu_show_folder3,
				R.id.menu_show_folder4,
				R.id.menu_show_folder5,
				R.id.menu_show_folder6,
				R.id.menu_show_folder7,
				R.id.menu_show_folder8,
				R.id.menu_show_folder9,
				R.id.menu_show_folder10,
				R.id.menu_show_folder11,
				R.id.menu_show_folder12,
				R.id.menu_show_folder13,
				R.id.menu_show_folder14,
				R.id.menu_show_folder15,
				R.id.menu_show_folder16,
				R.id.menu_show_folder17,
				R.id.menu_show_folder18, };
    	
    	// An id outside the eighteen show items maps to 0, the same as the first item. For
    	// menu_show_folder3 the result is 2.
    	for (int i=0; i<itemId.length; i++)
    	{
    		if (id == itemId[i]) return i;
    	}
    	
    	return 0;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		switch(item.getItemId())
    	{
    	case R.id.menu_set_shortcut_1:
    		// The shortcut items open the group editor for groups 1 to 3.
    		setMailGroupCommand(1);
    		return true;
    	case R.id.menu_set_shortcut_2:
    		setMailGroupCommand(2);
    		return true;
    	case R.id.menu_set_shortcut_3:
    		setMailGroupCommand(3);
    		return true;

		case R.id.menu_settings_create_receiving_folder:
			setupMailFolder(false, null);
			return true;
			
		case R.id.menu_settings_create_sent_folder:
			setupMailFolder(true, null);
			return true;
    		
    	case R.id.menu_show_folder1:
    	case R.id.menu_show_folder2:
    	case R.id.menu_show_folder3:
    	case R.id.menu_show_folder4:
    	case R.id.menu_show_folder5:
    	case R.id.menu_show_folder6:
    	case R.id.menu_show_folder7:
    	case R.id.menu_show_folder8:
    	case R.id.menu_show_folder9:
    	case R.id.menu_show_folder10:
    	case R.id.menu_show_folder11:
    	case R.id.menu_show_folder12:
    	case R.id.menu_show_folder13:
    	case R.id.menu_show_folder14:
    	case R.id.menu_show_folder15:
    	case R.id.menu_show_folder16:
    	case R.id.menu_show_folder17:
    	case R.id.menu_show_folder18:
        	showFolderCommand(folderCommandIndex(item.getItemId()));
    		return true;
    		
    	case R.id.menu_show_all_folders:
    		showAllFoldersCommand();
    		return true;

    	case R.id.menu_settings_mask_spam_messages:
			// The new value is the inverse of the item's current check state. It lives only in the
			// in-memory settings until onStop saves it.
			m_gbl.m_mailerSettings.general.maskSpamMessages = !item.isChecked();
			item.setChecked(m_gbl.m_mailerSettings.general.maskSpamMessages);
    		return true;
    		
    	case R.id.menu_settings_edit_signature:
    		editSignatureCommand();
    		return true;

    	case R.id.menu_empty_all_trashcan:
    		emptyAllTrashCanCommand();
    		return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// 左右いずれかの Ctrl キーとの組み合わせをショートカットとして扱う
		boolean ctrl = (event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0;

		// Both key-down and key-up of a Ctrl shortcut are consumed, but the command runs only on
		// ACTION_DOWN. One press therefore fires it once, and the release doesn't reach other
		// handlers.
		if (ctrl)
		{
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_R)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					receiveMailCommand();
				}
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_S)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					sendMailCommand();
				}
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_I)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					showInBoxCommand();
				}
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_E)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					showEditBoxCommand();
				}
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_O)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					showOutBoxCommand();
				}
				return true;
			}
		}

		// Non-Ctrl events and any other Ctrl key go to the superclass.
		return super.dispatchKeyEvent(event);
	}
	
	protected void setMailGroupCommand(int grpno)
	{
		// Started without a result; updateMailGroupButton in onResume picks up member changes.
		if (!mailServerSettingCheck()) return;
		
		Intent intent = new Intent(this, MailGroupMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("MailGroupNo", grpno);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	protected void sendMailCommand()
	{
		sendMail(null);
	}
	
	protected void sendMail(String command)
	{
		if (!mailServerSettingCheck()) return;
		
		// The draft is added to the edit box before the compose screen starts, so it is already in
		// that folder while being edited. onActivityResult closes that entry later.
		m_tempMailData = MailData.setupNewMail(this, m_gbl.m_mailerSettings);
		
		m_gbl.m_mailerSettings.folders.editBox.addEntry(this, m_tempMailData);
		
		Intent intent = new Intent(this, SendMailActivity.class);
		Bundle bundle = new Bundle();
		m_tempMailData.putToBundle(bundle);
		intent.putExtras(bundle);
		
		// The Keyword extra is read from m_strCommand rather than from command. On the onResume
		// path both hold the same text, because the field is cleared only after this call.
		if (command != null)
		{
			intent.putExtra("Keyword", m_strCommand);
		}
		
		startActivityForResult(intent, REQUEST_SEND_MAIL);
	}
	
	public void receiveMailCommand()
	{
		if (!mailServerSettingCheck()) return;
		
		Intent intent = new Intent(this, ReceiveMailActivity.class);
		startActivityForResult(intent, REQUEST_RECEIVE_MAIL);
	}
	
	public void setupUserFolderButtons(Context context)
	{
		// Thirty-two slot ids, sixteen receiving and then sixteen sent, in the same order as the
		// two show methods' arrays.
		int ids[] = { R.id.mail_recv_folder1, R.id.mail_recv_folder2, R.id.mail_recv_folder3,
					  R.id.mail_recv_folder4, R.id.mail_recv_folder5, R.id.mail_recv_folder6,
					  R.id.mail_recv_folder7, R.id.mail_recv_folder8, R.id.mail_recv_folder9,
					  R.id.mail_recv_folder10, R.id.mail_recv_folder11, R.id.mail_recv_folder12,
					  R.id.mail_recv_folder13, R.id.mail_recv_folder14, R.id.mail_recv_folder15,
					  R.id.mail_recv_folder16,
					  R.id.mail_sent_folder1, R.id.mail_sent_folder2, R.id.mail_sent_folder3,
					  R.id.mail_sent_folder4, R.id.mail_sent_folder5, R.id.mail_sent_folder6,
					  R.id.mail_sent_folder7, R.id.mail_sent_folder8, R.id.mail_sent_folder9,
					  R.id.mail_sent_folder10, R.id.mail_sent_folder11, R.id.mail_sent_folder12,
					  R.id.mail_sent_folder13, R.id.mail_sent_folder14, R.id.mail_sent_folder15,
					  R.id.mail_sent_folder16, };

		for (int id : ids)
		{
			Button button = (Button)findViewById(id);
			button.addTextChangedListener(new TextWatcherForWL(this, button));
		}
		
	}
	
	public void showUserReceivingFolders(Context context)
	{
		int ids[] = { R.id.mail_recv_folder1, R.id.mail_recv_folder2, R.id.mail_recv_folder3,
				  R.id.mail_recv_folder4, R.id.mail_recv_folder5, R.id.mail_recv_folder6,
				  R.id.mail_recv_folder7, R.id.mail_recv_folder8, R.id.mail_recv_folder9,
				  R.id.mail_recv_folder10, R.id.mail_recv_folder11, R.id.mail_recv_folder12,
				  R.id.mail_recv_folder13, R.id.mail_recv_folder14, R.id.mail_recv_folder15,
				  R.id.mail_recv_folder16,
					  };
		Button button;
		int n = 0;
		int maxn = ids.length;
		
		// n counts the visible folders placed so far. Hidden folders take no slot, and visible
		// ones beyond the sixteenth are skipped. n also advances when a slot's button is missing,
		// so later folders don't shift into that slot.
		for (MailFolder folder : m_gbl.m_mailerSettings.folders.recvList)
		{
			if (folder.hidden) continue;
			
			if (n < maxn)
			{
				button = (Button)findViewById(ids[n]);
				if (button != null)
				{
			    	String title = "";

					int counts[] = new int[2];
					int count = folder.count(this, counts);
					// These are the same receiving-folder label rules as in setMailBoxLabel.
					if (count == 0)
					{
						String format = getText(R.string.mailbox_nofile_state_param).toString();
						title = String.format(format, folder.getTitle(this));
					}
					else
					{
						if ( counts[1] == 0 )
						{
							String format = getText(R.string.inmailbox_nofile_state_param).toString();
							title = String.format(format,  folder.getTitle(this));
						}
						else
						{
							String format = getText(R.string.inmailbox_fileexissts_state_param).toString();
							title = String.format(format,  folder.getTitle(this), counts[1]);
						}
					}
					
					button.setVisibility(View.VISIBLE);
					button.setText(title);
					button.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v)
						{
							// A click recomputes the label first and opens the folder only if
							// setMailBoxLabel reports a positive total. An empty folder just gets
							// a fresh label.
							if (mailServerSettingCheck())
							{
								Button button = (Button)v;
								if (setMailBoxLabel(button, folder) > 0)
								{
									showMailFolder(false, folder.folderName);
								}
							}
						}
					});
					button.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							// A long press opens the folder setup screen in edit mode for this
							// folder.
							setupMailFolder(false, folder);
							return true;
						}
					});
					
					// The button and folder are appended in matching order so refreshView can pair
					// them by index.
					m_userRecvFolderButtons.add(button);
					m_userRecvFolders.add(folder);
				}
				n++;
			}
		}

		// Unused slots become GONE so they take no space, unlike empty group buttons, which stay
		// INVISIBLE.
		for ( ; n<maxn; n++)
		{
			button = (Button)findViewById(ids[n]);
			if (button != null)
			{
				button.setVisibility(View.GONE);
			}
		}
	}

	public void showUserSentFolders(Context context)
	{
		int ids[] = { R.id.mail_sent_folder1, R.id.mail_sent_folder2, R.id.mail_sent_folder3,
				  R.id.mail_sent_folder4, R.id.mail_sent_folder5, R.id.mail_sent_folder6,
				  R.id.mail_sent_folder7, R.id.mail_sent_folder8, R.id.mail_sent_folder9,
				  R.id.mail_sent_folder10, R.id.mail_sent_folder11, R.id.mail_sent_folder12,
				  R.id.mail_sent_folder13, R.id.mail_sent_folder14, R.id.mail_sent_folder15,
				  R.id.mail_sent_folder16, };
		Button button;
		int n = 0;
		int maxn = ids.length;
		
		for (MailFolder folder : m_gbl.m_mailerSettings.folders.sentList)
		{
			if (folder.hidden) continue;
			
			if (n < maxn)
			{
				button = (Button)findViewById(ids[n]);
				if (button != null)
				{
			    	String title = "";

					// Sent folders use the one-argument count and show only the total.
					int count = folder.count(this);
					if (count == 0)
					{
						String format = getText(R.string.mailbox_nofile_state_param).toString();
						title = String.format(format, folder.getTitle(this));
					}
					else
					{
						String format = getText(R.string.mailbox_fileexissts_state_param).toString();
						title = String.format(format,  folder.getTitle(this), count);
					}
					
					button.setVisibility(View.VISIBLE);
					button.setText(title);
					button.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v)
						{
							if (mailServerSettingCheck())
							{
								Button button = (Button)v;
								if (setMailBoxLabel(button, folder) > 0)
								{
									showMailFolder(true, folder.folderName);
								}
							}
						}
					});
					button.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							setupMailFolder(true, folder);
							return true;
						}
					});
					
					m_userSentFolderButtons.add(button);
					m_userSentFolders.add(folder);
				}
				n++;
			}
		}

		for ( ; n<maxn; n++)
		{
			button = (Button)findViewById(ids[n]);
			if (button != null)
			{
				button.setVisibility(View.GONE);
			}
		}
	}

	public void refreshView(Context context)
	{
		// There is nothing to show before settings are loaded.
		if (m_data == null)
		{
			return;
		}
		
		setMailBoxLabel(m_outBoxButton, m_data.folders.outBox);
		setMailBoxLabel(m_editBoxButton, m_data.folders.editBox);
		setMailBoxLabel(m_inBoxButton, m_data.folders.inBox);
		setMailBoxLabel(m_spamBoxButton, m_data.folders.spamBox);
		
		// The button and folder lists are walked in step, and the loop stops at the shorter one.
		for (int i=0; i<m_userRecvFolderButtons.size(); i++)
		{
			if (i >= m_userRecvFolders.size()) break;
			setMailBoxLabel(m_userRecvFolderButtons.get(i), m_userRecvFolders.get(i));
		}

		for (int i=0; i<m_userSentFolderButtons.size(); i++)
		{
			if (i >= m_userSentFolders.size()) break;
			setMailBoxLabel(m_userSentFolderButtons.get(i), m_userSentFolders.get(i));
		}
		
		if (m_serverSettingsButton != null)
		{
			String label = getText(R.string.button_server_settings).toString();
			// The server's entryName is added to the label only when it is non-empty; otherwise
			// the plain label is shown.
			if ( (m_data.server != null) && (m_data.server.entryName.length() > 0) )
			{
				String format = getText(R.string.serverset_button_format).toString();
				m_serverSettingsButton.setText(String.format(format, label, m_data.server.entryName));
			}
			else
			{
				m_serverSettingsButton.setText(label);
			}
		}
	}
	
	protected int setMailBoxLabel(TextView b, MailFolder folder)
	{
		// A null folder leaves the label untouched and returns 0, so callers treat it as empty and
		// don't open it.
		if (folder == null) return 0;
		
		// count fills both entries of counts and returns a total. Only the receiving branch reads
		// counts[1] for the label.
		int counts[] = new int[2];
		int n = folder.count(this, counts);
		String title = "";

		if (n > 0)
		{
			if (folder.sendingFlag)
			{
				String format = getText(R.string.mailbox_fileexissts_state_param).toString();
				title = String.format(format, folder.getTitle(this), n);
			}
			else
			{
				if ( counts[1] == 0 )
				{
					String format = getText(R.string.inmailbox_nofile_state_param).toString();
					title = String.format(format,  folder.getTitle(this));
				}
				else
				{
					String format = getText(R.string.inmailbox_fileexissts_state_param).toString();
					title = String.format(format,  folder.getTitle(this), counts[1]);
				}
			}
		}
		else
		{
			String format = getText(R.string.mailbox_nofile_state_param).toString();
			title = String.format(format, folder.getTitle(this));
		}
		b.setText(title);
		
		// The return value adds counts[0] to the count. A folder whose count is 0 but whose
		// counts[0] is 2 shows the no-file label yet returns 2, so the show commands still open
		// it.
		return n + counts[0];
	}
	
	public void showInBoxCommand()
	{
		// Each system-box command checks server settings, refreshes its label, and opens the box
		// by its fixed folder name only when setMailBoxLabel returns more than 0. The inbox and
		// spam box open as receiving; the edit box and out box open as sending.
		if (!mailServerSettingCheck()) return;
		
		if (setMailBoxLabel(m_inBoxButton, m_data.folders.inBox) > 0)
		{
			showMailFolder(false, "InBox");
		}
	}

	public void showEditBoxCommand()
	{
		if (!mailServerSettingCheck()) return;
		
		if (setMailBoxLabel(m_editBoxButton, m_data.folders.editBox) > 0)
		{
			showMailFolder(true, "EditBox");
		}
	}
	
	public void showOutBoxCommand()
	{
		if (!mailServerSettingCheck()) return;
		
		if (setMailBoxLabel(m_outBoxButton, m_data.folders.outBox) > 0)
		{
			showMailFolder(true, "OutBox");
		}
	}

	public void showSpamBoxCommand()
	{
		if (!mailServerSettingCheck()) return;
		
		if (setMailBoxLabel(m_spamBoxButton, m_data.folders.spamBox) > 0)
		{
			showMailFolder(false, "SpamBox");
		}
	}
	
	public void emptyAllTrashCanCommand()
	{
		// A count of 0 only shows a toast. Otherwise the user confirms a message that includes the
		// count, for example 5, before emptyAllTrashCan runs. The box labels are not refreshed
		// after emptying.
		int n = m_data.folders.countAllTrashCan(this);
		if (n == 0)
		{
			String format = getText(R.string.inform_trashcan_empty_message).toString();
			BmsToast.makeText(this, format, Toast.LENGTH_SHORT).show();
			return;
		}

		String message = getText(R.string.confirm_empty_trashcan_data_message_param).toString();
		message = String.format(message, n);
		new BmsAlertDialog(this)
			.bmsSetTitle(R.string.confirm_clear_trashcan_data_title)
			.bmsSetMessage(message)
			.bmsSetYesDeleteButton(new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					 m_data.folders.emptyAllTrashCan(MailMainActivity.this);
				}
				
			})
			.bmsSetNoCancelDeleteButton(null)
			.bmsShow();
	}
	
	public void editSignatureCommand()
	{
		// The current signature is passed in, and the REQUEST_EDIT_SIGNATURE result writes the
		// edited text back.
		String signatureText = m_gbl.m_mailerSettings.general.signatureText;
		
		Intent intent = new Intent(this, EditSignatureActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("SignatureText", signatureText);
		intent.putExtras(bundle);
		
		startActivityForResult(intent, REQUEST_EDIT_SIGNATURE);
	}
	
	public void dumpFile(String dirName, String fileName)
	{
		// Reads a file under the Mailer data area and forwards its whole text through
		// BMCommandManager. An unresolved file, unreadable text or missing manager ends the method
		// without output.
		DataIOUtil ioutil = new DataIOUtil(this, false);
		
		File f = ioutil.setDataFile("Mailer", dirName, fileName);
		if (f == null)
		{
			return;
		}

		String text = ioutil.loadString(f);
		if (text != null)
		{
			BMCommandManager cmd_mgr = BMCommandManager.getInstance();
			if (cmd_mgr != null)
			{
				cmd_mgr.sendLogText_Command(text);
			}
		}
	}	
	
	public void delFile(String dirName, String fileName)
	{
		// Deletes the named file under the Mailer data area when it exists; an unresolved path
		// does nothing.
		DataIOUtil ioutil = new DataIOUtil(this, false);
		
		File f = ioutil.setDataFile("Mailer", dirName, fileName);
		if (f == null)
		{
			return;
		}
		
		if (f.exists())
		{
			f.delete();
		}
	}	
}
