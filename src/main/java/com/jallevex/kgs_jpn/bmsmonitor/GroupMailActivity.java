/*
 * Shows the shared mail folder of one mail group, polls for new mail while the screen is visible,
 * and runs read, send, reply, forward, lock, delete and trash commands on its entries. ReceiveMail
 * fills the temporary folder m_receivedMailDir and posts MSG_RECEIVING_RESULT to m_handler. The
 * handler saves the received mails, copies the group members' mails into m_viewMailDir, empties
 * the temporary folder and redraws the list. Every entry command reads m_contextMenuPosition,
 * which the key, options-menu, context-menu and linked-command paths each set before dispatching.
 * Child activities report back through onActivityResult, which closes, saves or drops
 * m_selectedMailData or m_tempMailData according to the request code.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Group mail.
 */
public class GroupMailActivity extends BmsActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Value of msg.what that m_handler acts on; its data bundle carries an int "received" and a
	 * string "resultMessage".
	 */
	public static final int MSG_RECEIVING_RESULT	= 100;

	// Request codes.
	protected final int REQUEST_READ_MAIL			= 101;
	/**
	 * REQUEST_EDIT_MAIL shares its result branch with REQUEST_READ_MAIL, and both act on
	 * m_selectedMailData, while REQUEST_SEND_MAIL acts on m_tempMailData.
	 */
	protected final int REQUEST_EDIT_MAIL			= 102;
	protected final int REQUEST_SEND_MAIL			= 103;
	protected final int REQUEST_SHOW_TRASHCAN		= 104;

	// 受信メール用フォルダ/メール・リスト.
	protected MailDir				m_receivedMailDir;
	// グループ・メンバー共通フォルダ/メール・リスト.
	protected MailDir				m_viewMailDir;
	/**
	 * Renders m_viewMailDir into the list view; each change to the folder is followed by viewList,
	 * so that list positions keep matching folder entry indexes.
	 */
	protected GroupMailListUI		m_groupMailList;

	// 受信結果表示.
	protected TextView				m_purposeTextView;

	// 受信メール一覧.
	protected ListView				m_viewMessageListView;
	protected List<String>			m_viewMessageSummaries;

	// 新着メールの受信.
	protected ReceiveMail			m_mailReceiver;

	/** 定期メール受信用スレッド */
	protected Timer timer;

	/**
	 * Looked up in onCreate by the key "Group%d", so a MailGroupNo extra of 3 selects "Group3".
	 */
	protected MailGroupInfo	m_mailGroup;
	/**
	 * Stays 0 when the extras are missing or reading them throws, and onCreate then finishes the
	 * activity.
	 */
	protected int				m_mailGroupNo;

	/**
	 * Entry opened from the group folder for reading or editing; onActivityResult closes it and
	 * sets it back to null.
	 */
	protected MailData			m_selectedMailData;
	/**
	 * Mail being composed (a new mail, copy, reply or forward) that sendMail has registered in the
	 * edit box; onActivityResult closes it and sets it back to null.
	 */
	protected MailData			m_tempMailData;

	// コマンド対象のリスト位置.
	int m_contextMenuPosition;

	/**
	 * Count of member mails copied into the group folder by the last successful receive, shown in
	 * the result text.
	 */
	int m_newMemberMails	= 0;
	/**
	 * 受信処理から受け取ったメッセージを処理.
	 */
	private final Handler m_handler = new Handler() {
		/**
		 * Handles messages.
		 * @param msg  Message to handle.
		 */
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the looper of the thread that builds the activity,
			// so this switch runs there and may update views.
			switch (msg.what) {
				case MSG_RECEIVING_RESULT: {
					int result	= msg.getData().getInt("received");
					// A zero result leaves the display unchanged.
					if (result == 0) {
						return;
					}
					// A negative result shows the failure text and a dialog, and confirming the
					// dialog closes the whole activity.
					if (result < 0) {
						m_purposeTextView.setText(R.string.failed_in_receiving_mail);
						sendBmsTextChangedCommand(m_purposeTextView);

						String resultMessage	= msg.getData().getString("resultMessage");
						// The dialog body puts the generic failure text on the first line and the
						// receiver's own message on the second.
						String message = String.format("%s\n%s", getText(R.string.failed_in_receiving_mail).toString(), resultMessage);
						new BmsAlertDialog(GroupMailActivity.this)
								.bmsSetTitle(R.string.dlg_mail_receiving_title)
								.bmsSetMessage(message)
								.bmsSetConfirmButton(new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									})
								.bmsShow();

					} else {
						// 受信メールを保存.
						saveAllMailCommand();

						// Must run after saveAllMailCommand and before clearEntries below, because
						// it reads the mails still held in m_receivedMailDir; its return value
						// picks the result text.
						m_newMemberMails	= m_mailGroup.copyGroupMails(m_receivedMailDir, m_viewMailDir);
						// 一時受信フォルダを削除.
						m_receivedMailDir.clearEntries(true, false);

						m_groupMailList.viewList(m_viewMailDir);

						// For example, 2 copied mails fill the parameter string with 2, while 0
						// uses the fixed "no message" text.
						if (m_newMemberMails == 0) {
							m_purposeTextView.setText(R.string.receiving_result_no_message);
						} else {
							String str = GroupMailActivity.this.getText(R.string.receiving_result_message_param).toString();
							m_purposeTextView.setText(String.format(str, m_newMemberMails));
						}
						sendBmsTextChangedCommand(m_purposeTextView);
						// Moves focus to the result text after the linked side has been told that
						// it changed.
						m_purposeTextView.requestFocus();

						// 受信結果をポップアップ表示.
						BmsToast.makeText(GroupMailActivity.this, msg.getData().getString("resultMessage"), Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}

	};

	/**
	 * 画面構築.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every field and the layout below are set up only after the group has been resolved; an
		// activity without a group finishes before any view is created.
		super.onCreate(savedInstanceState);

		// 受信フォルダ.
		m_receivedMailDir	= new MailDir(this);
		m_viewMessageSummaries = new ArrayList< >();

		// グループ情報を取得.
		try {
			// Any exception while reading the extras or looking up the group is swallowed, so the
			// m_mailGroupNo check below decides whether to continue.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				m_mailGroupNo	= extras.getInt("MailGroupNo", 0);
				if (0 < m_mailGroupNo) {
					m_mailGroup = m_gbl.m_mailerSettings.groups.getGroup(String.format("Group%d", m_mailGroupNo));
				}
			}
		} catch (Exception e) {
		}
		if (m_mailGroupNo == 0) {
			// グループ情報無し.
			finish();
			return;
		}
		// グループ公用メール・フォルダを獲得.
		m_viewMailDir	= m_mailGroup.openGroup(this, m_gbl.m_mailerSettings.folders);

		// Loaded only after the group check, so a rejected launch never inflates the layout.
		setContentView(R.layout.mail_activity_group);
		// The keep-screen-on flag depends on the connection state at creation only, and onDestroy
		// clears it.
		if (m_gbl.BTConnected()) {
			// 接続中はスクリーンをオフにしない.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// 受信結果表示.
		m_purposeTextView 		= (TextView)findViewById(R.id.mx_purpose_message);
		// リストを表示
		m_viewMessageListView 	= (ListView)findViewById(R.id.list_view_received_message);
		// 公用メール・フォルダ内容を設定.
		m_groupMailList = new GroupMailListUI(this, m_viewMessageListView, m_gbl.m_mailerSettings.general);
		// onItemLongClick returns false, so a long press falls through to this registered context
		// menu.
		registerForContextMenu(m_viewMessageListView);
		m_viewMessageListView.setOnItemClickListener(this);
		m_viewMessageListView.setOnItemLongClickListener(this);
		// メール一覧を獲得.
		m_groupMailList.viewList(m_viewMailDir);

		// メールの受信.
		m_mailReceiver = new ReceiveMail(this, m_gbl.m_mailerSettings, m_receivedMailDir);
		// Receive results reach m_handler, which processes them on the UI thread.
		m_mailReceiver.setHandler(m_handler);

		// 新規メール発信.
		Button button = (Button)findViewById(R.id.button_send_mail);
		// Both buttons are looked up with null checks, so the layout may leave either one out.
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendNewMailCommand();
				}
			});
		}
		// メール受信を終了します.
		Button cancel = (Button)findViewById(R.id.windows_idcancel);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		// BLUETOOTH連携のコマンドを登録する.
		BmsKeyReq[] reqs = new BmsKeyReq[] {
				new BmsKeyReq("removeMailCommand",		46,		0, m_viewMessageListView.getId()),
				new BmsKeyReq("toggleLockMailCommand",	76,		KeyEvent.META_ALT_ON, m_viewMessageListView.getId()),
				new BmsKeyReq("sendNewMailCommand",		83,		KeyEvent.META_ALT_ON, m_viewMessageListView.getId()),
		};
		// Each request names a command method, a key code, a meta state and the target view; they
		// are registered before startBmsLink.
		setBmsRequestKeys(reqs);
		this.startBmsLink();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Taken on every resume, so the ten-minute window starts again each time the screen
		// returns.
		final long startTime = System.currentTimeMillis();

		timer = new Timer();
		// No delay and a 30 s period: receives run at 0, 30, …, 570 s (20 attempts), and the tick
		// at 600 s finishes the activity. The task runs on the Timer's background thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 一定期間以内
				if ((System.currentTimeMillis() - startTime) >= 1000 * 60 * 10) {
					// 10分経過で終了
					finish();
				} else {
					// メール受信.
					GroupMailActivity.this.m_mailReceiver.receiveMail();
				}
			}
		}, 0, 1000 * 30);

	}
	@Override
	public void onPause() {
		super.onPause();

		// Stops polling while paused; a cancelled Timer cannot be rescheduled, which is why
		// onResume creates a new one.
		timer.cancel();

	}
	/**
	 * 画面削除.
	 */
	@Override
	public void onDestroy() {

		// The receiver is cancelled before the folder is cleared, so no further results arrive for
		// a folder being torn down.
		if (m_mailReceiver != null) {
			m_mailReceiver.cancel();
    		m_mailReceiver = null;
		}

		// 受信メールのうち、非保存メールを削除.
		if (m_viewMailDir != null) {
			m_viewMailDir.clearEntries(true, false);
		}

		this.endBmsLink();
		// Undoes the flag that onCreate may have added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * メール表示.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (0 <= position) {
			m_selectedMailData = m_viewMailDir.openData(position);
			if (m_selectedMailData != null) {
				// Sending mails that are outside EditBox are copied and sent again, those inside
				// EditBox are reopened for editing, and received mails open in the reader.
				if (m_selectedMailData.header.isSendingMail) {
					// 編集中でない送信メールは複製して送信.
					if (!m_selectedMailData.header.isMemberOf("EditBox")) {
						copyAndSendMail();
					} else {
						editMail();
					}
				} else {
					showMail();
				}
			}
		}
	}
	/**
	 * キー操作の処理.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// True when either the left or the right Ctrl key is held.
		boolean bCtrl		= (event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0;
		
		int position = getAccessibilityListSelection(m_viewMessageListView);
		// Positions below -1 skip all handling here; -1 still reaches the switch, and the commands
		// then return early because they require a position of 0 or more.
		if (position < -1) {
			return super.dispatchKeyEvent(event);
		}
		m_contextMenuPosition	= position;

		switch (event.getKeyCode()) {
			// Consumed on both key down and key up but acted on only on key down, so the delete
			// runs once per press.
			case KeyEvent.KEYCODE_FORWARD_DEL:		// DEL
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					removeMailCommand();
				return true;
			// L or S without Ctrl breaks out of the switch and goes to default dispatch.
			case KeyEvent.KEYCODE_L:		// CTRL + L
				if (bCtrl) {
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						toggleLockMailCommand();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_S:		// CTRL + S
				if (bCtrl) {
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						sendNewMailCommand();
					return true;
				}
				break;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void beforeExecCmd() {
		// Sets the command target from the list's current selection, the position the command
		// methods below read.
		m_contextMenuPosition = getListSelection(m_viewMessageListView);
	}

	/**
	 * Inflate the menu; this adds items to the action bar if it is present.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mail_receiving_mail_folder_menu, menu);
 		setBmsOptionMenu(menu);

		return true;
	}
	/**
	 * メニュー表示.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int []menuItems = new int[] {
				R.id.menu_mail_list_subject_date_address,
				R.id.menu_mail_list_address_subject_date,
				R.id.menu_mail_list_date_address_subject,
		};
		// summaryFields indexes menuItems: 1 checks the address-subject-date item, and a value of
		// 3 or more checks none.
		if (m_gbl.m_mailerSettings.general.summaryFields < 3) {
			menu.findItem(menuItems[m_gbl.m_mailerSettings.general.summaryFields]).setChecked(true);
		}
		menu.findItem(R.id.menu_settings_confirm_on_delete_mail).setChecked(0 != m_gbl.m_mailerSettings.general.confirmOnDeleteMessage);

		// ゴミ箱メニューにゴミ件数を表示.
		String titleUndelete = getText(R.string.menu_undelete_all_mails_param).toString();
		// The title parameter gets the current trash count, for example 4.
		menu.findItem(R.id.menu_undelete_all_mails).setTitle(String.format(titleUndelete, m_viewMailDir.m_trashCan.size()));

		super.onPrepareOptionsMenu(menu);
		return true;
	}
	/**
	 * メールメニューにゴミ箱があるときのみゴミ箱の「戻す」「削除」を表示.
	 * @param menu
	 * @param position
	 */
	@Override
	protected void afterPrepareOptionsMenu(Menu menu, int position) {
		// Both trash items are shown only while the trash holds at least one mail.
		boolean bEnable	= (m_viewMailDir.m_trashCan.size() > 0);
		menu.findItem(R.id.menu_undelete_all_mails).setVisible(bEnable);
		menu.findItem(R.id.menu_empty_trashcan).setVisible(bEnable);
	}
	/**
	 * 即時に処理できるコマンドの実行.
	 * @param item
	 * @return
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Options-menu commands take their target from the list item tied to the menu view, not
		// from the key selection.
		m_contextMenuPosition = getContextMenuViewItemPosition(m_viewMessageListView);
		if (onItemSelected(item)) {
			return true;
		}
        return super.onOptionsItemSelected(item);
	}

	/**
	 * 長押しメニュー処理.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Reset first, so a context menu for any other view leaves the commands with no target.
		m_contextMenuPosition	= -1;
		switch (view.getId()) {
			case R.id.list_view_received_message:
				if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
					m_contextMenuPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				}
				if (m_contextMenuPosition < 0) {
					return;
				}
				// The inflated menu depends on whether the pressed entry is a sending mail or a
				// received one.
				if (m_viewMailDir.getHeader(m_contextMenuPosition).isSendingMail) {
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.mail_sending_mail_folder_contextmenu, menu);
				} else {
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.mail_receiving_mail_folder_contextmenu, menu);
				}
				menu.setHeaderTitle(R.string.receive_mail_contextmenu);
				// Sets the lock check mark after inflation, since the inflated menu has no
				// per-entry state.
				setMenuItemState(menu, m_contextMenuPosition);

				// 一覧の表示順メニューにチェック.
				int []menuItems = new int[] {
						R.id.menu_mail_list_subject_date_address,
						R.id.menu_mail_list_address_subject_date,
						R.id.menu_mail_list_date_address_subject,
				};
				if (m_gbl.m_mailerSettings.general.summaryFields < 3) {
					menu.findItem(menuItems[m_gbl.m_mailerSettings.general.summaryFields]).setChecked(true);
				}
				menu.findItem(R.id.menu_settings_confirm_on_delete_mail).setChecked(0 != m_gbl.m_mailerSettings.general.confirmOnDeleteMessage);

				// ゴミ箱にメールが無いときはゴミ箱メニューを表示しない.
				if (m_viewMailDir.m_trashCan.size() == 0) {
					menu.findItem(R.id.menu_undelete_all_mails).setVisible(false);
					menu.findItem(R.id.menu_empty_trashcan).setVisible(false);
				} else {
					String str = getText(R.string.menu_undelete_all_mails_param).toString();
					menu.findItem(R.id.menu_undelete_all_mails).setTitle(String.format(str, m_viewMailDir.m_trashCan.size()));
				}

				break;
		}

		// BLUETOOTH連携.
		startBmsContextMenuLink(menu, view, menuInfo);

	}
	/**
	 * メニューが選択された.
	 * @param item  The menu item that was selected.
	 * @return false to allow normal menu
	 *         processing to proceed, true to consume it here.
	 */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// Context and options menus share the same dispatch in onItemSelected.
		if (onItemSelected(item)) {
			return true;
		}
    	return super.onContextItemSelected(item);
    }
    /**
     * コンテキスト・メニューの項目状態設定.
     * @param menu
     * @param position
     */
    protected void setMenuItemState(Menu menu, int position) {
    	if (position < 0) {
    		return;
    	}
		MenuItem lock = menu.findItem(R.id.menu_lock_mail);
		// The lock item may be missing from the inflated menu, hence the null check.
		if (lock != null) {
			lock.setChecked(m_viewMailDir.isEntryLocked(position));
		}
    }

	/**
	 * メニューが選択された.
	 * @param	item selected item.
	 * @return	true:consumed, false:not consumed.
	 */
	public boolean onItemSelected(MenuItem item) {
		// Returns true for each id handled here; any other id returns false so that the base class
		// handles it.
		switch (item.getItemId()) {
	        case R.id.menu_remove_all_mails://すべてのメールを削除
	    		removeAllMailsCommand();
	        	return true;
	        case R.id.menu_send_reply://返信メールを作成
	        	sendReplyCommand();
	        	return true;
	        case R.id.menu_send_reply_all://全員に返信するメールを作成
	        	sendReplyAllCommand();
	        	return true;
	        case R.id.menu_send_forwarding://転送メールを作成
	        	sendForwardingCommand();
	        	return true;
	        case R.id.menu_reset_mail_numbers://メール番号を変更
	        	resetMailNumbersCommand();
	        	return true;
	        case R.id.menu_mail_list_subject_date_address:	// タイトル-時刻-相手の順で表示
	        	// Changes the shared display setting and redraws at once, so the new field order
	        	// shows without reopening.
	        	m_gbl.m_mailerSettings.general.summaryFields = 0;
	        	item.setChecked(true);
	        	m_groupMailList.viewList(m_viewMailDir);
	        	return true;
	        case R.id.menu_mail_list_address_subject_date:	// 相手-タイトル-時刻の順で表示
	        	m_gbl.m_mailerSettings.general.summaryFields = 1;
	        	item.setChecked(true);
	        	m_groupMailList.viewList(m_viewMailDir);
	        	return true;
	        case R.id.menu_mail_list_date_address_subject:	// 時刻-相手-タイトルの順で表示
	        	m_gbl.m_mailerSettings.general.summaryFields = 2;
	        	item.setChecked(true);
	        	m_groupMailList.viewList(m_viewMailDir);
	        	return true;
	        case R.id.menu_undelete_all_mails://ゴミ箱を表示
	        	showTrashcanCommand();
	        	return true;
	        case R.id.menu_settings_confirm_on_delete_mail://削除時の確認要求ENABLE/DISABLE
	        	// Computed as 1 minus the value, which flips 0 to 1 and 1 to 0.
	        	m_gbl.m_mailerSettings.general.confirmOnDeleteMessage	= 1 - m_gbl.m_mailerSettings.general.confirmOnDeleteMessage;
	        	return true;
	        case R.id.menu_lock_mail://保護ENABLE/DISABLE
	        	toggleLockMailCommand();
	            return true;
	        case R.id.menu_unlock_all_mails://すべての保護を無効
	        	unlockAllMailsCommand();
	            return true;
	        case R.id.menu_remove_mail:
	        	removeMailCommand();
	            return true;
	        case R.id.menu_empty_trashcan://ゴミ箱を空にする.
	        	emptyTrashCanCommand();
	        	return true;
		}
		return false;
	}
	/**
	 * メール内容の確認.
	 */
	protected void showMailCommand() {
		if (m_contextMenuPosition < 0) {
			return;
		}
		m_selectedMailData	=  m_viewMailDir.openData(m_contextMenuPosition);
		if (m_selectedMailData == null) {
			return;
		}
		showMail();
	}
	protected void showMail() {
		// The status is set before putToBundle, so the reader receives the mail already marked
		// READ.
		m_selectedMailData.header.setStatus("READ");

		Intent intent = new Intent(this, ReadMailActivity.class);

		// Bundleオブジェクトにデータを入れる
		Bundle extras = new Bundle();
		m_selectedMailData.putToBundle(extras);
		intent.putExtras(extras);
		startActivityForResult(intent, REQUEST_READ_MAIL);
	}
	/**
	 * Overrides onActivityResult.
	 * called after ReadMailActivity/SendMailActivity is finished.
	 * @param requestCode, resultCode, intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// リクエストコードで分岐
		switch(requestCode){
	    case REQUEST_READ_MAIL:
	    case REQUEST_EDIT_MAIL:
	    	// A SENT mail is saved to the sent folder and closed in the edit box; a temporary mail
	    	// is closed and its header removed from the group folder; any other mail is only
	    	// closed.
	    	if (m_selectedMailData != null) {
	    		if (m_selectedMailData.header.status.equals("SENT")) {
	    			m_gbl.m_mailerSettings.folders.saveSentMail(this, m_selectedMailData);
	    			m_gbl.m_mailerSettings.folders.editBox.closeEntry(this, m_selectedMailData, true);
	    		} else	if (m_selectedMailData.header.tempData) {
    				m_gbl.m_mailerSettings.folders.editBox.closeEntry(this, m_selectedMailData, true);
    				// 一時メール・データの場合、メール頭データを削除.
    				m_viewMailDir.removeEntry(m_selectedMailData.header, true);
	    		}
	    		else {
	    			m_selectedMailData.closeData();
	    		}
		        // Cleared so that a later result with no new selection does not reprocess this
		        // mail.
		        m_selectedMailData = null;
		        m_groupMailList.viewList(m_viewMailDir);
	    	}
            break;
	    case REQUEST_SEND_MAIL://ＳＥＮＤ　メール.
	    	if (m_tempMailData != null)
	    	{
		    	// A non-temporary mail addressed to a group member gets its header added to the
		    	// group folder, so it appears in this list.
		    	if (!m_tempMailData.header.tempData) {
		    		// グループ・メンバーなら、グループ・フォルダ-のヘッダを追加.
		    		if (m_mailGroup.isMemberAddress(m_tempMailData.header))
		    		{
		    			m_viewMailDir.addEntry(m_tempMailData.header);
			        	m_groupMailList.viewList(m_viewMailDir);
		    		}
				}
				// 送信/編集フォルダにある場合はクローズ.
				MailFolder folder = m_gbl.m_mailerSettings.folders.editBox;
	    		// A SENT mail is saved and then closed with true; otherwise closeEntry receives
	    		// the mail's own tempData flag.
	    		if (m_tempMailData.header.status.equals("SENT")) {
	    			m_gbl.m_mailerSettings.folders.saveSentMail(this, m_tempMailData);
					folder.closeEntry(this, m_tempMailData, true);
	    		} else {
		            folder.closeEntry(this, m_tempMailData, m_tempMailData.header.tempData);
	    		}

		        m_tempMailData = null;
	    	}
	        // Redraws even when m_tempMailData was null.
	        m_groupMailList.viewList(m_viewMailDir);
	        break;
		case REQUEST_SHOW_TRASHCAN:				// ゴミ箱
			m_groupMailList.viewList(m_viewMailDir);
			break;
		default:
		}
	}
	/**
	 * メールの送信/編集.
	 */
	protected void sendMailCommand() {
		// Same choice between copy and edit as onItemClick, driven by the stored position instead
		// of a click.
		if (m_contextMenuPosition < 0) {
			return;
		}
		m_selectedMailData	=  m_viewMailDir.openData(m_contextMenuPosition);
    	if (m_selectedMailData != null) {
			// 編集中でない送信メールは複製して送信.
    		if (!m_selectedMailData.header.isMemberOf("EditBox")) {
    			copyAndSendMail();
    		} else {
    			editMail();
    		}
    	}
	}
	protected void editMail() {
		Intent intent = new Intent(this, SendMailActivity.class);
		// Bundleオブジェクトにデータを入れる
		Bundle extras = new Bundle();
		m_selectedMailData.putToBundle(extras);
		intent.putExtras(extras);
		startActivityForResult(intent, REQUEST_EDIT_MAIL);
	}
	/**
	 * 新しいメールを発信する.
	 */
	protected void sendNewMailCommand() {
		// The new mail is prefilled with the group's addresses when a group is known.
		m_tempMailData	= MailData.setupNewMail(this, m_gbl.m_mailerSettings);
		if (m_mailGroup != null)
		{
			m_tempMailData.addGroupAddress(m_mailGroup);
		}
		sendMail();
	}
	protected void sendMail() {
		// Registers the mail in the edit box before SendMailActivity starts; onActivityResult
		// closes that entry when REQUEST_SEND_MAIL returns.
		m_gbl.m_mailerSettings.folders.editBox.addEntry(this, m_tempMailData);

		Intent intent = new Intent(this, SendMailActivity.class);
		// Bundleオブジェクトにデータを入れる
		Bundle extras = new Bundle();
		m_tempMailData.putToBundle(extras);
		intent.putExtras(extras);
		startActivityForResult(intent, REQUEST_SEND_MAIL);
	}
	/**
	 * Open a mail for copy and then, send it.
	 */
	protected void copyAndSendMail() {
		// Only the copy is kept for sending; the selected original is closed straight away.
		m_tempMailData		=  m_selectedMailData.copyMail(this);
		m_selectedMailData.closeData();
		sendMail();
	}
	/**
	 * Make a mail to reply to selected mail.
	 */
	protected void sendReplyCommand() {
		if (m_contextMenuPosition < 0) {
			return;
		}
		MailData mailData =  m_viewMailDir.openData(m_contextMenuPosition);
		if (mailData == null) {
			return;
		}
		// false builds a reply to the sender alone; sendReplyAllCommand passes true to reply to
		// everyone.
		m_tempMailData		= mailData.setupReplyMail(this, m_gbl.m_mailerSettings, false);
		mailData.closeData();
		sendMail();
	}
	/**
	 * Make a mail to reply all to selected mail.
	 */
	protected void sendReplyAllCommand() {
		if (m_contextMenuPosition < 0) {
			return;
		}
		MailData mailData =  m_viewMailDir.openData(m_contextMenuPosition);
		if (mailData == null) {
			return;
		}
		m_tempMailData		= mailData.setupReplyMail(this, m_gbl.m_mailerSettings, true);
		mailData.closeData();
		sendMail();
	}
	/**
	 * 転送メール.
	 */
	protected void sendForwardingCommand() {
		if (m_contextMenuPosition < 0) {
			return;
		}
		MailData mailData =  m_viewMailDir.openData(m_contextMenuPosition);
		if (mailData == null) {
			return;
		}
		// The source mail is closed once the forward has been built from it, as in the reply
		// commands.
		m_tempMailData		= mailData.setupForwardingMail(this, m_gbl.m_mailerSettings);
		mailData.closeData();
		sendMail();
	}
	/**
	 * 受信した全メールの保存.
	 */
	public void saveAllMailCommand() {
		// Returns early without settings, leaving the received mails in the temporary folder.
		if (m_gbl.m_mailerSettings == null) {
			return;
		}
		m_gbl.m_mailerSettings.folders.saveAllReceivingMails(this, m_receivedMailDir);
	}
	/**
	 * メール保護.
	 */
	protected void toggleLockMailCommand() {
		if (m_contextMenuPosition < 0) {
			return;
		}
		toggleLockMail(m_contextMenuPosition);
	}
	protected void toggleLockMail(int position) {
		// Redrawing shows the new lock state in the list.
		m_viewMailDir.toggleLockEntry(position);
		m_groupMailList.viewList(m_viewMailDir);
	}
	/**
	 * メール削除.
	 */
	protected void removeMailCommand() {
		// Copied into a final local because the dialog callback runs later, when
		// m_contextMenuPosition may point to another entry.
		int finalPosition = m_contextMenuPosition;
		if (finalPosition < 0) {
			return;
		}
		MailRef ref = m_viewMailDir.getRef(finalPosition);
		// Asks first when the delete-confirm setting is on or the mail is locked. For example,
		// setting off and mail locked shows the locked wording; setting on and mail unlocked shows
		// the normal wording; setting off and mail unlocked deletes at once.
		if ((m_gbl.m_mailerSettings.general.confirmOnDeleteMessage != 0)
			|| (ref.header.lockTime != 0)) {
			int title	= R.string.confirm_delete_mail_data_title;
			int message	= R.string.confirm_delete_mail_data_message;
			if (ref.header.lockTime > 0) {
				title	= R.string.confirm_delete_locked_mail_data_title;
				message	= R.string.confirm_delete_locked_mail_data_message;
			}
			String strTitle = getText(title).toString();
			// The mail's number fills the message's format parameter.
			String strMessage = String.format(getText(message).toString(), ref.mailNumber);
		    new BmsAlertDialog(this)
		    	.bmsSetTitle(strTitle)
		    	.bmsSetMessage(strMessage)
		        .bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeMail(finalPosition);
					}
				})
		        .bmsSetNoCancelDeleteButton(null)
		        .bmsShow();
		} else {
			removeMail(finalPosition);
		}
	}
	protected void removeMail(int position) {
		// The list is redrawn right after deleting so positions match the folder again.
		m_viewMailDir.deleteEntry(position);
		m_groupMailList.viewList(m_viewMailDir);
	}
	
	/**
	 * 全メール削除の確認.
	 */
	protected void removeAllMailsCommand() {
		new BmsAlertDialog(this)
			.bmsSetTitle(R.string.confirm_delete_mail_data_title)
        	.bmsSetMessage(R.string.confirm_delete_all_mail_data_message)
			.bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeAllMails();
				}
			})
        	.bmsSetNoCancelDeleteButton(null)
        	.bmsShow();
	}

	public void removeAllMails() {
		// Runs only from the confirmation dialog in removeAllMailsCommand.
		m_viewMailDir.deleteAllEntries(false);
		
		// リストを更新
		m_groupMailList.viewList(m_viewMailDir);
	}

	/**
	 * メール保護ENABLEを解く.
	 */
	protected void unlockAllMailsCommand() {
		// Removes the lock from every entry in the folder and then redraws the list.
		m_viewMailDir.unlockEntries();
		m_groupMailList.viewList(m_viewMailDir);
	}

	/**
	 * ゴミ箱内のメールを全て戻す.
	 */
	protected void undeleteAllMailsCommand() {
		m_viewMailDir.undeleteAll();
		m_groupMailList.viewList(m_viewMailDir);
	}

	/**
	 * 削除アイテムを表示
	 */
	protected void showTrashcanCommand() {
		// 現在のインスタンスを登録.
		int shareId	= MailDir.pushSharedInstance(m_viewMailDir);
		// The folder is handed to the trash screen by a shared id; an id of 0 cancels the launch,
		// and the list is redrawn when REQUEST_SHOW_TRASHCAN returns.
		if (shareId == 0) {
			return;
		}
		Intent intent = new Intent(this, MailTrashcanActivity.class);
		// Bundleオブジェクトにデータを入れる
		Bundle extras = new Bundle();
		extras.putInt("SharedID", shareId);
		intent.putExtras(extras);
		startActivityForResult(intent, REQUEST_SHOW_TRASHCAN);
	}

	/**
	 * ゴミ箱を空にする.
	 */
	protected void emptyTrashCanCommand() {
		// The confirmation text includes the number of mails now in the trash.
		String message = String.format(getText(R.string.confirm_empty_trashcan_data_message_param).toString(), m_viewMailDir.m_trashCan.size());
		new BmsAlertDialog(this)
			.bmsSetTitle(R.string.confirm_clear_trashcan_data_title)
     		.bmsSetMessage(message)
     		.bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_viewMailDir.clearTrashCanEntries(true);
				}
			})
     		.bmsSetNoCancelDeleteButton(null)
     		.bmsShow();
	}

	/**
	 * run automatic numbering.
	 */
	protected void resetMailNumbersCommand() {
		// Renumbers the folder's mails and redraws so that the list shows the new numbers.
		m_viewMailDir.resetMailNumbers();
		m_groupMailList.viewList(m_viewMailDir);
	}
	
	public boolean onItemLongClick(AdapterView<?> a, View view, int position, long id) {
		// Returning false leaves the long press unconsumed, so the context menu registered in
		// onCreate opens.
		return false;
	}	
}
