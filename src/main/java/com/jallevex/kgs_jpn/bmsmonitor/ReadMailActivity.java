/*
 * Shows one received mail, loaded from the launching intent's extras in onCreate: an address list,
 * the subject, a linkified body and an attachment list. Tapping an address offers to store it as a
 * contact, and tapping an attachment opens it if it is text. Menus, BMS commands and the
 * forward-delete key act on an attachment through the shared m_contextMenuPosition, which each of
 * these paths sets before the command methods read it. Body clicks reported by the BMS link with a
 * character position are resolved to URLs and opened in WebBrowserActivity. Saving goes through
 * FilerUtil, which answers in onFilerResult and is cleared in onDestroy, where the BMS link is
 * also ended.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ContextMenu;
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

public class ReadMailActivity extends BmsActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BMSKeyEventHandlerInterface, FilerUtilCallback {

	/**
	 * Stays null when the bundle yields no mail or loading throws; clickMsgBodyAtPos checks for
	 * this before reading the body.
	 */
	protected MailData		m_mailData;
	protected FilerUtil 	m_filerUtil;
	
	protected ListView 			m_addressesListView;
	protected AddressesListUI 	m_addressesListUi;
	protected TextView 		m_textView_Subject;
	protected TextView 		m_textView_MessageBody;
	protected ListView 			m_attachmentsListView;
	protected AttachmentsListUI m_attachmentsListUi;

	/**
	 * Index of the attachment that the remove, open and save commands act on, where any negative
	 * value means no target. It is written by dispatchKeyEvent, beforeExecCmd,
	 * onOptionsItemSelected and onCreateContextMenu.
	 */
	int m_contextMenuPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This activity is passed both as context and as callback, so save results come back to
		// onFilerResult.
		m_filerUtil = new FilerUtil(this,this);
		
		setContentView(R.layout.mail_activity_read_mail);
		// The screen is kept on only if Bluetooth was connected when the activity was created;
		// onDestroy clears the flag whether or not it was set.
		if (m_gbl.BTConnected()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		m_addressesListView = (ListView) findViewById(R.id.list_view_addresses);
		m_addressesListUi = new AddressesListUI(this, m_addressesListView);
		m_addressesListView.setOnItemClickListener(this);
		m_addressesListView.setOnItemLongClickListener(this);

		m_textView_Subject = (TextView) findViewById(R.id.text_view_subject);
		m_textView_MessageBody = (TextView) findViewById(R.id.text_view_messagebody);

		m_attachmentsListView = (ListView) findViewById(R.id.list_view_attachments);
		m_attachmentsListUi = new AttachmentsListUI(this, m_attachmentsListView);
		registerForContextMenu(m_attachmentsListView);
		m_attachmentsListView.setOnItemClickListener(this);
		m_attachmentsListView.setOnItemLongClickListener(this);

		Button buttonCancel = (Button) findViewById(R.id.windows_idcancel);
		if( buttonCancel != null ){
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// Any exception while loading is caught with no message, and the views keep their layout
		// defaults.
		try {
			m_mailData = MailData.getFromBundle(this, getIntent().getExtras());
			if (m_mailData != null) {
				setAddresses(m_mailData);
				if (m_mailData.header.subject != null) {
					m_textView_Subject.setText(m_mailData.header.subject);
				}
				if (m_mailData.mainText != null) {
					m_textView_MessageBody.setText(m_mailData.mainText.text);
					Linkify.addLinks(m_textView_MessageBody, Linkify.ALL);
				}
				// viewAttachments fills the list and returns its size, so an empty attachment list
				// hides the whole attachments group.
				if( viewAttachments(m_mailData) <= 0 ){
					// Hide the attachments group when there are no attachments
					View groupAttachment = findViewById(R.id.group_attachments);
					if( groupAttachment != null ){
						groupAttachment.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
		}

		// Maps forward-delete on the attachments list, identified by its view id, to the command
		// name removeAttachmentCommand, the same name as the method below.
		setBmsRequestKeys(new BmsKeyReq[]{
				new BmsKeyReq("removeAttachmentCommand", KeyEvent.KEYCODE_FORWARD_DEL,0,m_attachmentsListView.getId())
		});
		startBmsLink();
	}

	protected void setAddresses(MailData mailData) {
		MailHeader mailHeader = mailData.header;
		m_addressesListUi.viewList(mailHeader);
	}

	/**
	 * Also called after each removal to redraw the list from the header's current attachment list.
	 */
	protected int viewAttachments(MailData mailData) {
		m_attachmentsListUi.viewList(mailData.header.attachmentFileList);
		return mailData.header.attachmentFileList.size();
	}

	@Override
	public void onDestroy() {
		if( m_filerUtil != null ){
			m_filerUtil.clear();
		}
		endBmsLink();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView == m_addressesListView) {
			if (position >= 0) {
				registerAddress(position);
			}
		} else if (adapterView == m_attachmentsListView) {
			if (position >= 0) {
				showAttachment(position);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int metaState = event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON);
		// A selection of -1 also passes this test, so forward-delete is consumed even then;
		// removeAttachmentCommand returns at once for -1, so no dialog opens. Lower values fall
		// through to the superclass.
		int position = getAccessibilityListSelection(m_attachmentsListView);
		if (position >= -1) {
			m_contextMenuPosition = position;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_FORWARD_DEL:
				// Only the key-down starts the command, but both down and up return true, so
				// neither reaches the superclass.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					removeAttachmentCommand();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBmsKeyAtPos(View view, int key, int action, int pos) {
		// Enter on the message body opens the URL at that position
		if (view == m_textView_MessageBody && action == KeyEvent.ACTION_DOWN && key == 13) {
			clickMsgBodyAtPos( pos );
			return;
		}
		// Other keys are passed to execCmd with this class; beforeExecCmd below first copies the
		// attachment list's selection into m_contextMenuPosition.
		execCmd(this.getClass(),key,action);
	}

	@Override
	public void onBmsCharAtPos(View view, int id, int action, int charCode) {
	}
	
	@Override
	public void onBmsClickAtPos(View view, int id,  int pos) {
		if (view == m_textView_MessageBody) {
			// Only clicks with id 0 open a link; other ids on the body are ignored.
			if( id == 0 ){
				clickMsgBodyAtPos( pos );
			}
		}
	}
	
	protected void clickMsgBodyAtPos( int pos ){
		if (m_mailData == null || m_mailData.mainText == null) {
			return;
		}
		// isUrl returns the URL that covers the given character position, or null when the
		// position is plain text.
		String url = m_mailData.mainText.isUrl(pos);
		if (url != null) {
			Intent intent = new Intent(this, WebBrowserActivity.class);
			intent.putExtra("Command", url);
			startActivity(intent);
		}
	}

	@Override
	protected void beforeExecCmd() {
		m_contextMenuPosition = getListSelection(m_attachmentsListView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.mail_read_mail_menu, menu);

		// The list-operation group from the shared menu resource is hidden on this screen.
		menu.setGroupVisible(R.id.group_list_operation, false);

		setBmsOptionMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options menu acts on the attachment item that getContextMenuViewItemPosition reports
		// for the list.
		m_contextMenuPosition = getContextMenuViewItemPosition(m_attachmentsListView);
		if( onItemSelected(item) ){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The reset means a context menu opened on any other view leaves the attachment commands
		// with no target.
		m_contextMenuPosition = -1;
		switch (v.getId()) {
		case R.id.list_view_attachments:
	        if( menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo ){
	        	m_contextMenuPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
	        }
			MenuInflater inflator = getMenuInflater();
			inflator.inflate(R.menu.mail_read_mail_attachment_contextmenu, menu);
			menu.setHeaderTitle( R.string.read_mail_attachment_contextmenu);
			break;
		}
		// This runs for every view, including ones that add no items here.
		startBmsContextMenuLink(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if( onItemSelected(item) ){
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Shared by the options and context menus; it returns false for unknown ids so each caller
	 * falls back to its superclass.
	 */
	public boolean onItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.menu_remove_attachment:
			removeAttachmentCommand();
			return true;
		case R.id.menu_remove_all_attachments:
			removeAllAttachmentCommand();
			return true;
		case R.id.menu_open_attachment:
			openAttachmentCommand();
			return true;
		case R.id.menu_save_attachment:
			saveAttachmentCommand();
			return true;
		}
		return false;
	}
	
	public void registerAddress(int pos) {
		MailAddress ma = m_addressesListUi.get(pos);
		if (ma != null) {
			// Entries with an empty address are ignored, since there is nothing to register.
			if (ma.address.length() == 0) {
				return;
			}
			String name = ma.personal;
			// With no display name, the part before the first @ is used, so "user@host" gives
			// "user"; an address without @ is used whole.
			if (name.length() == 0) {
				String[] splited = ma.address.split("@", 2);
				name = splited[0];
			}
			String strMessage = String.format(getText(R.string.confirm_register_mail_address_message).toString(), name,
					ma.address);

			// These finals are captured by the Yes listener, so the contact is inserted only after
			// the user confirms.
			final String personalName = name;
			final MailAddress addr = ma;
			BmsAlertDialog alertDlg;
			alertDlg = new BmsAlertDialog(this);
			alertDlg.bmsSetTitle(R.string.dlg_register_mail_address_title).bmsSetMessage(strMessage)
					.bmsSetYesButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new ContactNoteUtil(ReadMailActivity.this).insertEmailContact(personalName, addr.address);
						}
					}).bmsSetNoButton(null).bmsShow();
		}
	}

	public void openAttachmentCommand() {
		if (m_contextMenuPosition >= 0) {
			showAttachment(m_contextMenuPosition);
		}
	}

	protected void showAttachment(int index) {
		MailAttachment attachment = m_mailData.header.getAttachment(index);
		if (attachment != null) {
			// Attachments that are not text are ignored, with no viewer and no message.
			if( attachment.isText ) {
				showTextData(
					attachment.filename,
					attachment.loadTextData());
			}
		}
	}

	protected void showTextData(String title, String message) {
		Intent intent = new Intent(this, TextViewActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("TextMessage", message);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void saveAttachmentCommand() {
		if (m_contextMenuPosition >= 0) {
			saveAttachment(m_contextMenuPosition);
		}
	}

	public void saveAttachment(int index) {
		// Saving needs API level 24 or higher; older devices get a long toast and nothing is
		// saved.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
			String errMessage = this.getText(R.string.require_version_24_or_more_message).toString();
			BmsToast.makeText(this,errMessage,Toast.LENGTH_LONG).show();
			return;
		}
		MailAttachment attachment = m_mailData.header.getAttachment(index);
		if( attachment != null ) {
			if( m_filerUtil != null ) {
				// saveDialog is given the attachment itself as its payload, which returns as obj
				// in onFilerResult.
				m_filerUtil.saveDialog(attachment.filename, attachment);
			}
		}
	}

	@Override
	public void onFilerResult( String action, String tag, Uri uri, Object obj ){
		// A file is written only for a SaveFile result that has a non-null uri and a
		// MailAttachment payload; all other results are ignored.
		if( action.equals("SaveFile") ) {
			if( uri != null ) {
				if( obj instanceof MailAttachment ) {
					((MailAttachment) obj).saveToFile(this, uri);
				}
			}
		}
	}
	
	public void onViewDownloadFolderCommand() {
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
			String errMessage = this.getText(R.string.require_version_24_or_more_message).toString();
			BmsToast.makeText(this,errMessage,Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, ViewDownloadFolderActivity.class);
		intent.putExtra("InitialStorage", "UserDownload");
		startActivity(intent);
	}

	protected void removeAttachmentCommand() {
		// The position is copied before the dialog opens, so a later change to the field cannot
		// change which attachment Yes deletes.
		final int pos = m_contextMenuPosition;
		if (pos < 0) {
			return;
		}

		int resTitle = R.string.confirm_delete_attachment_data_title;
		int resMessage = R.string.confirm_delete_attachment_data_message_param;
		// A positive lockTime switches to the wording for locked data; the delete itself is the
		// same.
		if( m_mailData.header.lockTime > 0 ) {
			resTitle = R.string.confirm_delete_locked_attachment_data_title;
			resMessage = R.string.confirm_delete_locked_attachment_data_message_param;
		}
		String strTitle =  this.getText(resTitle).toString();
		String strMessage = this.getText(resMessage).toString();
		String fileName = m_mailData.header.getAttachment(pos).filename;
		// The message resource takes the file name as its format argument.
		strMessage = String.format(strMessage, fileName);

		BmsAlertDialog alertDlg = new BmsAlertDialog(this);
		alertDlg.bmsSetTitle(strTitle).bmsSetMessage(strMessage).bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeAttachment(pos);
			}
		}).bmsSetNoCancelDeleteButton(null).bmsShow();
	}

	protected void removeAttachment(int pos) {
		m_mailData.header.removeAttachmentFile(pos);
		// The list is redrawn but the group is not hidden, so it stays visible even when the last
		// attachment is removed.
		viewAttachments(m_mailData);
	}

	protected void removeAllAttachmentCommand() {
		int resTitle = R.string.confirm_delete_attachment_data_title;
		int resMessage = R.string.confirm_delete_all_attachment_data_message;
		// Same choice of locked wording as for a single removal, but with no file name in the
		// message.
		if( m_mailData.header.lockTime > 0 ) {
			resTitle = R.string.confirm_delete_locked_attachment_data_title;
			resMessage = R.string.confirm_delete_all_locked_attachment_data_message;
		}
		BmsAlertDialog alertDlg = new BmsAlertDialog(this);
		alertDlg.bmsSetTitle(resTitle).bmsSetMessage(resMessage).bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeAllAttachment();
			}
		}).bmsSetNoCancelDeleteButton(null).bmsShow();
	}

	protected void removeAllAttachment() {
		// Same redraw as removeAttachment; the empty group stays on screen.
		m_mailData.header.removeAllAttachmentFiles();
		viewAttachments(m_mailData);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press unconsumed, so the context menu registered on the
		// attachments list can still open.
		return false;
	}
}
