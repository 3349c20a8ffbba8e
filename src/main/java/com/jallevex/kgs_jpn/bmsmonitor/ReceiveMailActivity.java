/*
 * Shows the received-mail list and checks for new mail while the screen is in the foreground. A
 * Timer started in onResume calls ReceiveMail every 30 seconds, and m_handler turns each receiving
 * result into a refreshed list and a status text. Key handling and both menus first resolve a list
 * row into m_contextMenuPosition; the command methods then act on that row of the shared MailDir
 * and redraw the list. Reading, composing and the trash can run as child activities whose results
 * come back through onActivityResult, and finishing saves every received mail through the mailer
 * settings.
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

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered in onCreate as both the click and the long-click listener of the received-mail list
 * view.
 */
public class ReceiveMailActivity extends BmsActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Created anew on each onResume and cancelled on onPause, so receiving only runs while the
	 * activity is in the foreground.
	 */
	protected Timer timer;
	/**
	 * One directory shared by the receiver, the list UI, both menus and the trash-can activity;
	 * every position used below indexes into it.
	 */
	protected MailDir m_receivedMailDir;
	/**
	 * Draft being composed, set just before sendMail and closed and reset to null when
	 * SendMailActivity returns.
	 */
	protected MailData m_tempMailData;
	/**
	 * Mail opened for reading, closed and cleared when ReadMailActivity returns.
	 */
	protected MailData m_selectedMailData;
	protected MailFolderListUI m_receiveMailList;
	protected TextView m_purposeTextView;
	protected ListView m_receivedMessageListView;
	protected ReceiveMail m_mailReceiver;

	/**
	 * Request codes that onActivityResult switches on to decide what to close and redraw.
	 */
	protected final int REQUEST_READ_MAIL = 101;
	protected final int REQUEST_SEND_MAIL = 103;
	protected final int REQUEST_SHOW_TRASHCAN = 104;

	/**
	 * Only messages with this what value are handled; their bundle carries an int "received",
	 * negative on failure, and a String "resultMessage".
	 */
	public static final int MSG_RECEIVING_RESULT	= 100;

	private final Handler m_handler = new Handler() {
		// Kept for the handler's lifetime, so a result of zero new mails is announced only on the
		// first successful round; later rounds change the text and show a toast only when received
		// > 0.
		boolean m_firstTry = true;
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_RECEIVING_RESULT) {
				int received = msg.getData().getInt("received");
				// A failed round shows the failure text joined with the receiver's message by a
				// newline, and confirming the dialog finishes the activity.
				if(received < 0) {
					m_purposeTextView.setText(R.string.failed_in_receiving_mail);
					sendBmsTextChangedCommand(m_purposeTextView);
					String message = msg.getData().getString("resultMessage");
					String s = String.format("%s\n%s", getText(R.string.failed_in_receiving_mail).toString(), message);
					BmsAlertDialog dlg = new BmsAlertDialog(ReceiveMailActivity.this);
					dlg.bmsSetTitle(R.string.dlg_mail_receiving_title)
						.bmsSetMessage(s)
						.bmsSetConfirmButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ReceiveMailActivity.this.finishActivity();
							}
						})
						.bmsShow();
				} else {
					// Runs on every successful round, even when nothing new arrived, so the list
					// is always rebuilt from the directory.
					m_receivedMailDir.fillOutPersonalField();
					m_receiveMailList.viewList(m_receivedMailDir);
					if(m_firstTry) {
						m_firstTry = false;
						if(received == 0) {
							m_purposeTextView.setText(R.string.receiving_result_no_message);
						} else {
							// With 3 new mails, for example, the parameterized resource string is
							// formatted with 3.
							String format = getText(R.string.receiving_result_message_param).toString();
							m_purposeTextView.setText(String.format(format, received));
						}
						sendBmsTextChangedCommand(m_purposeTextView);
						m_purposeTextView.requestFocus();
						String message = msg.getData().getString("resultMessage");
						BmsToast.makeText(ReceiveMailActivity.this, message, Toast.LENGTH_LONG).show();
					} else if(received > 0) {
						String format = getText(R.string.receiving_result_message_param).toString();
						m_purposeTextView.setText(String.format(format, received));
						sendBmsTextChangedCommand(m_purposeTextView);
						m_purposeTextView.requestFocus();
						String message = msg.getData().getString("resultMessage");
						BmsToast.makeText(ReceiveMailActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	/**
	 * Row the next command acts on; -1 means none, and each command that reads it returns early on
	 * a negative value.
	 */
	int m_contextMenuPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built before the list UI and the receiver, both of which are handed this same directory.
		m_receivedMailDir = new MailDir(this);

		setContentView(R.layout.mail_activity_receive_mail);

		// The screen is kept on only when a Bluetooth connection is reported; onDestroy clears the
		// flag again.
		if(m_gbl.BTConnected()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		m_purposeTextView = (TextView)findViewById(R.id.mx_purpose_message);
		m_receivedMessageListView = (ListView)findViewById(R.id.list_view_received_message);
		m_receiveMailList = new MailFolderListUI(this, m_receivedMessageListView, m_gbl.m_mailerSettings.general);
		// With the list registered for a context menu, a long press on a row opens it, because
		// onItemLongClick does not consume the press.
		registerForContextMenu(m_receivedMessageListView);
		m_receivedMessageListView.setOnItemClickListener(this);
		m_receivedMessageListView.setOnItemLongClickListener(this);

		// The receiver fills the same directory the list shows; its handler is attached here,
		// before onResume starts the first receiving round.
		m_mailReceiver = new ReceiveMail(this, m_gbl.m_mailerSettings, m_receivedMailDir);
		m_mailReceiver.setHandler(m_handler);

		Button btn = (Button)findViewById(R.id.button_send_mail);
		if(null != btn) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_tempMailData = MailData.setupNewMail(ReceiveMailActivity.this, m_gbl.m_mailerSettings);
					sendMail();
				}
			});
		}
		btn = (Button)findViewById(R.id.windows_idcancel);
		if(null != btn) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishActivity();
				}
			});
		}
		// Each request names a command method, a key code, a number and the list view's id, and is
		// registered before startBmsLink is called.
		BmsKeyReq reqs[] = new BmsKeyReq[] {
				new BmsKeyReq("removeMailCommand", KeyEvent.KEYCODE_R, 0, m_receivedMessageListView.getId()),
				new BmsKeyReq("toggleLockMailCommand", KeyEvent.KEYCODE_SLASH, 2, m_receivedMessageListView.getId()),
		};
		setBmsRequestKeys(reqs);

		startBmsLink();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Captured per resume, so the ten-minute limit starts over each time the activity returns
		// to the foreground.
		final long startTime = System.currentTimeMillis();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 10 * 60 * 1000 = 600000 ms; with a first run at once and a 30000 ms period,
				// about twenty receiving rounds run before the activity finishes itself.
				if(System.currentTimeMillis() - startTime >= 10 * 60 * 1000) {
					finishActivity();
				} else {
					m_mailReceiver.receiveMail();
				}
			}
		}, 0, 30 * 1000);	// 直ぐに実行して以降30秒間隔で実行する
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, which is why onResume creates a new one
		// every time.
		timer.cancel();
	}

	@Override
	public void onDestroy() {
		// The receiver is cancelled and dropped before the directory's entries are cleared and the
		// link is ended.
		if(null != m_mailReceiver) {
			m_mailReceiver.cancel();
			m_mailReceiver = null;
		}

		m_receivedMailDir.clearEntries( true, false );

		endBmsLink();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * Saves all received mail and returns true when the activity finishes.
	 */
	protected boolean onFinishActivity() {
		saveAllMailCommand();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Negative positions are ignored, and a row that openData cannot open shows nothing.
		if(position < 0) return;
		m_selectedMailData = m_receivedMailDir.openData(position);
		if (m_selectedMailData != null) {
			showMail();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int metaState = event.getMetaState();
		// Either the left or the right Ctrl key counts.
		boolean isCtrlPressed = (metaState & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0;
		switch(event.getKeyCode()) {
			// Back is always consumed: the activity finishes on the key-down, and the key-up is
			// swallowed too.
			case KeyEvent.KEYCODE_BACK : {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					finishActivity();
				}
				return true;
			}
		}

		// A result of -1 is stored, so the commands below return early; only values below -1 go
		// straight to default handling.
		int index = getAccessibilityListSelection(m_receivedMessageListView);
		if(index < -1) {
			return super.dispatchKeyEvent(event);
		}
		m_contextMenuPosition = index;

		switch(event.getKeyCode()) {
			// Forward delete removes the selected mail on key-down, and both key-down and key-up
			// are consumed.
			case KeyEvent.KEYCODE_FORWARD_DEL : {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					removeMailCommand();
				}
				return true;
			}

			// Ctrl+L toggles the lock; without Ctrl the case ends and the key falls through to
			// default handling.
			case KeyEvent.KEYCODE_L : {
				if (isCtrlPressed) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						toggleLockMailCommand();
					}
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Points the next command at the row currently selected in the list.
	 */
	protected void beforeExecCmd() {
		m_contextMenuPosition = getListSelection(m_receivedMessageListView);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mail_receiving_mail_folder_menu, menu);
		// The list-operation group stays hidden in the options menu.
		menu.setGroupVisible(R.id.group_list_operation, false);
		setBmsOptionMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// summaryFields 0, 1 and 2 check the three layout items in this order; for example, 1
		// checks address-subject-date, and a value of 3 or more checks none.
		if(m_gbl.m_mailerSettings.general.summaryFields < 3) {
			int fields[] = {
					R.id.menu_mail_list_subject_date_address,
					R.id.menu_mail_list_address_subject_date,
					R.id.menu_mail_list_date_address_subject,
			};
			MenuItem item = menu.findItem(fields[m_gbl.m_mailerSettings.general.summaryFields]);
			item.setChecked(true);
		}
		MenuItem item = menu.findItem(R.id.menu_settings_confirm_on_delete_mail);
		item.setChecked(m_gbl.m_mailerSettings.general.confirmOnDeleteMessage != 0);
		// The restore item's title carries the trash-can size, so four deleted mails format the
		// title with 4.
		String s = String.format(getText(R.string.menu_undelete_all_mails_param).toString(), m_receivedMailDir.m_trashCan.size());
		item = menu.findItem(R.id.menu_undelete_all_mails);
		item.setTitle(s);
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	protected void afterPrepareOptionsMenu(Menu menu, int featureId) {
		// Both trash-can items are hidden while the trash can is empty and shown otherwise.
		boolean can_visible = m_receivedMailDir.m_trashCan.size() > 0;
		menu.findItem(R.id.menu_undelete_all_mails).setVisible( can_visible );
		menu.findItem(R.id.menu_empty_trashcan).setVisible( can_visible );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The row is resolved before dispatch, so the shared item handler acts on the current list
		// position.
		m_contextMenuPosition = getContextMenuViewItemPosition(m_receivedMessageListView);
		if(onItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Reset to -1 so that a menu not opened on a list row leaves the row commands inert.
		m_contextMenuPosition = -1;
		if(v.getId() == R.id.list_view_received_message) {
			if( menuInfo != null && ( menuInfo instanceof AdapterView.AdapterContextMenuInfo ) ) {
				m_contextMenuPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			}
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.mail_receiving_mail_folder_contextmenu, menu);
			menu.setHeaderTitle(R.string.receive_mail_contextmenu);
			// The lock item's check mark mirrors the lock state of the pressed row.
			setMenuItemState(menu, m_contextMenuPosition);
			if(m_gbl.m_mailerSettings.general.summaryFields < 3) {
				int fields[] = {
						R.id.menu_mail_list_subject_date_address,
						R.id.menu_mail_list_address_subject_date,
						R.id.menu_mail_list_date_address_subject,
				};
				MenuItem item = menu.findItem(fields[m_gbl.m_mailerSettings.general.summaryFields]);
				item.setChecked(true);
			}
			MenuItem item = menu.findItem(R.id.menu_settings_confirm_on_delete_mail);
			item.setChecked(m_gbl.m_mailerSettings.general.confirmOnDeleteMessage != 0);
			// An empty trash can hides its two items; otherwise the restore title shows the count.
			if(m_receivedMailDir.m_trashCan.size() == 0) {
				menu.findItem(R.id.menu_undelete_all_mails).setVisible( false );
				menu.findItem(R.id.menu_empty_trashcan).setVisible( false );
			} else {
				String s = String.format(getText(R.string.menu_undelete_all_mails_param).toString(), m_receivedMailDir.m_trashCan.size());
				item = menu.findItem(R.id.menu_undelete_all_mails);
				item.setTitle(s);
			}
		}
		startBmsContextMenuLink(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(onItemSelected(item)) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	protected void setMenuItemState(Menu menu, int position) {
		// No row, or a menu without the lock item, leaves the menu as it is.
		if(position < 0) return;
		MenuItem item = menu.findItem(R.id.menu_lock_mail);
		if(null == item) return;
		item.setChecked( m_receivedMailDir.isEntryLocked(position) );
	}

	/**
	 * Dispatcher shared by the options and context menus; it returns false for any id it does not
	 * handle, so the caller passes the item on.
	 */
	public boolean onItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_mail_list_subject_date_address :
				// The summary order is written to the global settings and the list is redrawn in
				// that order.
				m_gbl.m_mailerSettings.general.summaryFields = 0;
				item.setChecked(true);
				m_receiveMailList.viewList(m_receivedMailDir);
				return(true);
			case R.id.menu_mail_list_address_subject_date :
				m_gbl.m_mailerSettings.general.summaryFields = 1;
				item.setChecked(true);
				m_receiveMailList.viewList(m_receivedMailDir);
				return(true);
			case R.id.menu_mail_list_date_address_subject :
				m_gbl.m_mailerSettings.general.summaryFields = 2;
				item.setChecked(true);
				m_receiveMailList.viewList(m_receivedMailDir);
				return(true);
			case R.id.menu_send_reply :
				sendReplyCommand();
				return(true);
			case R.id.menu_send_reply_all	:
				sendReplyAllCommand();
				return(true);
			case R.id.menu_send_forwarding :
				sendForwardingCommand();
				return(true);
			case R.id.menu_lock_mail :
				toggleLockMailCommand();
				return(true);
			case R.id.menu_lock_mails :
				lockMailsCommand();
				return(true);
			case R.id.menu_remove_mail :
				removeMailCommand();
				return(true);
			case R.id.menu_remove_mails :
				removeMailsCommand();
				return(true);
			case R.id.menu_remove_all_mails :
				removeAllMailsCommand();
				return(true);
			case R.id.menu_settings_confirm_on_delete_mail :
				// Flips between 0 and 1: 1 - 0 = 1 and 1 - 1 = 0.
				m_gbl.m_mailerSettings.general.confirmOnDeleteMessage = 1 - m_gbl.m_mailerSettings.general.confirmOnDeleteMessage;
				return(true);
			case R.id.menu_unlock_all_mails :
				unlockAllMailsCommand();
				return(true);
			case R.id.menu_undelete_all_mails :
				showTrashcanCommand();
				return(true);
			case R.id.menu_empty_trashcan :
				emptyTrashCanCommand();
				return(true);
		}
		return(false);
	}

	protected void showMailCommand() {
		if(m_contextMenuPosition < 0) return;
		m_selectedMailData = m_receivedMailDir.openData(m_contextMenuPosition);
		if (m_selectedMailData != null) {
			showMail();
		}
	}

	protected void showMail() {
		// The mail is marked READ before its data is bundled for ReadMailActivity.
		m_selectedMailData.header.setStatus("READ");
		Intent intent = new Intent(this, ReadMailActivity.class);
		Bundle bundle = new Bundle();
		m_selectedMailData.putToBundle(bundle);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_READ_MAIL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_READ_MAIL :
				// Closes the opened mail and redraws the list, which then shows its new read
				// state.
				if(null != m_selectedMailData) {
					m_selectedMailData.closeData();
					m_selectedMailData = null;
					m_receiveMailList.viewList(m_receivedMailDir);
				}
				break;
			case REQUEST_SEND_MAIL :
				if(null != m_tempMailData) {
					MailFolder editBox = m_gbl.m_mailerSettings.folders.editBox;
					// A draft whose status is SENT is saved to the sent mails and closed with
					// true; any other status closes it with false.
					if(m_tempMailData.header.status.equals("SENT")) {
						m_gbl.m_mailerSettings.folders.saveSentMail(this, m_tempMailData);
						editBox.closeEntry(this, m_tempMailData, true);
					} else {
						editBox.closeEntry(this, m_tempMailData, false);
					}
					m_tempMailData = null;
				}
				// The list is redrawn after any send result, even when no draft was pending.
				m_receiveMailList.viewList(m_receivedMailDir);
				break;
			case REQUEST_SHOW_TRASHCAN :
				m_receiveMailList.viewList(m_receivedMailDir);
				break;
			default :
				break;
		}
	}

	///////////// 返信関連
	protected void sendMail() {
		// The draft is added to the edit box first; the REQUEST_SEND_MAIL result later closes it
		// there.
		MailFolder editBox = m_gbl.m_mailerSettings.folders.editBox;
		editBox.addEntry(this, m_tempMailData);

		Intent intent = new Intent(this, SendMailActivity.class);
		Bundle bundle = new Bundle();
		m_tempMailData.putToBundle(bundle);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_SEND_MAIL);
	}

	protected void sendReplyCommand() {
		if(m_contextMenuPosition < 0) return;
		// The source mail is opened only long enough to build the new draft and is closed before
		// sendMail runs.
		MailData mData = m_receivedMailDir.openData(m_contextMenuPosition);
		if(null == mData) return;
		m_tempMailData = mData.setupReplyMail(this, m_gbl.m_mailerSettings, false);
		mData.closeData();
		sendMail();
	}

	protected void sendReplyAllCommand() {
		if(m_contextMenuPosition < 0) return;
		MailData mData = m_receivedMailDir.openData(m_contextMenuPosition);
		if(null == mData) return;
		// Passing true builds a reply to all; sendReplyCommand passes false.
		m_tempMailData = mData.setupReplyMail(this, m_gbl.m_mailerSettings, true);
		mData.closeData();
		sendMail();
	}

	protected void sendForwardingCommand() {
		if(m_contextMenuPosition < 0) return;
		MailData mData = m_receivedMailDir.openData(m_contextMenuPosition);
		if(null == mData) return;
		m_tempMailData = mData.setupForwardingMail(this, m_gbl.m_mailerSettings);
		mData.closeData();
		sendMail();
	}

	public void saveAllMailCommand() {
		// Without mailer settings nothing is saved.
		if(null == m_gbl.m_mailerSettings) return;
		m_gbl.m_mailerSettings.folders.saveAllReceivingMails(this, m_receivedMailDir);
	}

	////////////// ロック/ロック解除関連
	protected void toggleLockMailCommand() {
		if(m_contextMenuPosition < 0) return;
		toggleLockMail( m_contextMenuPosition );
	}

	/**
	 * Each change to the directory is followed by a rebuild so the shown rows match its positions.
	 */
	protected void toggleLockMail(int position) {
		m_receivedMailDir.toggleLockEntry(position);
		m_receiveMailList.viewList(m_receivedMailDir);
	}

	protected void lockMailsCommand() {
		if(m_contextMenuPosition < 0) return;
		lockMails( m_contextMenuPosition );
	}

	protected void lockMails(int position) {
		// Applies lockEntries from the given row onward as the directory defines it, then redraws.
		m_receivedMailDir.lockEntries(position);
		m_receiveMailList.viewList(m_receivedMailDir);
	}

	////////////// 削除関連
	protected void removeMailCommand() {
		// Copied into a final local so the dialog's callback deletes the row chosen now, even if
		// m_contextMenuPosition changes before the user answers.
		final int finalPosition = m_contextMenuPosition;
		if(finalPosition < 0) return;
		MailRef mRef = m_receivedMailDir.getRef(finalPosition);
		// Deletes at once only when confirmation is off and the mail is unlocked (lockTime 0); a
		// locked mail always asks, with the locked-mail title and message.
		if(m_gbl.m_mailerSettings.general.confirmOnDeleteMessage == 0
			&& mRef.header.lockTime == 0
		) {
			removeMail( finalPosition );
		} else {
			int title_id = R.string.confirm_delete_mail_data_title;
			int message_id = R.string.confirm_delete_mail_data_message;
			if(mRef.header.lockTime > 0) {
				title_id = R.string.confirm_delete_locked_mail_data_title;
				message_id = R.string.confirm_delete_locked_mail_data_message;
			}
			String title = getText(title_id).toString();
			// The message is formatted with the mail number of the chosen row.
			String message = String.format(getText(message_id).toString(), mRef.mailNumber);
			BmsAlertDialog dlg = new BmsAlertDialog(this);
			dlg.bmsSetTitle(title)
				.bmsSetMessage(message)
				.bmsSetYesDeleteButton(new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeMail(finalPosition);
					}
				})
				.bmsSetNoCancelDeleteButton(null)
				.bmsShow();
		}
	}

	protected void removeMailsCommand() {
		final int finalPosition = m_contextMenuPosition;
		if(finalPosition < 0) return;
		// The multiple-mail delete asks only when confirmation is on; it does not check the lock
		// time.
		if(m_gbl.m_mailerSettings.general.confirmOnDeleteMessage == 0) {
			removeMails( finalPosition );
		} else {
			MailRef mRef = m_receivedMailDir.getRef(finalPosition);
			String title = getText(R.string.confirm_delete_mail_data_title).toString();
			String message = String.format(getText(R.string.confirm_delete_mails_message).toString(), mRef.mailNumber);
			BmsAlertDialog dlg = new BmsAlertDialog(this);
			dlg.bmsSetTitle(title)
				.bmsSetMessage(message)
				.bmsSetYesDeleteButton(new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeMails(finalPosition);
					}
				})
				.bmsSetNoCancelDeleteButton(null)
				.bmsShow();
		}
	}

	protected void removeMail(int finalPosition) {
		// Deletion goes through the directory, which keeps a trash can whose size the menus show.
		m_receivedMailDir.deleteEntry( finalPosition );
		m_receiveMailList.viewList(m_receivedMailDir);
	}

	protected void removeMails(int finalPosition) {
		m_receivedMailDir.deleteEntries( finalPosition );
		m_receiveMailList.viewList(m_receivedMailDir);
	}

	protected void removeAllMailsCommand() {
		BmsAlertDialog dlg = new BmsAlertDialog(this);
		dlg.bmsSetTitle(R.string.confirm_delete_mail_data_title)
			.bmsSetMessage(R.string.confirm_delete_all_mail_data_message)
			.bmsSetYesDeleteButton(new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeAllMails();
				}
			})
			.bmsSetNoCancelDeleteButton(null)
			.bmsShow();
	}

	public void removeAllMails() {
		// Removes every entry through the directory with false, then redraws; reached only through
		// the confirmation dialog.
		m_receivedMailDir.deleteAllEntries( false );
		m_receiveMailList.viewList(m_receivedMailDir);
	}

	protected void unlockAllMailsCommand() {
		// Unlocks every entry and redraws.
		m_receivedMailDir.unlockEntries();
		m_receiveMailList.viewList(m_receivedMailDir);
	}

	protected void showTrashcanCommand() {
		// The directory is pushed into a shared store, and only the returned id travels in the
		// bundle under "SharedID".
		int shared_id = MailDir.pushSharedInstance(m_receivedMailDir);
		Intent intent = new Intent(this, MailTrashcanActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("SharedID", shared_id);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_SHOW_TRASHCAN);
	}

	protected void undeleteAllMailsCommand() {
		// Restores all deleted entries from the trash can and redraws.
		m_receivedMailDir.undeleteAll();
		m_receiveMailList.viewList(m_receivedMailDir);
	}

	protected void emptyTrashCanCommand() {
		// The confirmation states how many entries the trash can holds, for example 2.
		String message = String.format(getText(R.string.confirm_empty_trashcan_data_message_param).toString(), m_receivedMailDir.m_trashCan.size());
		BmsAlertDialog dlg = new BmsAlertDialog(this);
		dlg.bmsSetTitle(R.string.confirm_clear_trashcan_data_title)
				.bmsSetMessage(message)
				.bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the trash-can entries only after the user confirms.
						m_receivedMailDir.clearTrashCanEntries(true);
					}
				})
				.bmsSetNoCancelDeleteButton(null)
				.bmsShow();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
}
