/*
 * Composes and sends one mail from a form made of a recipient list, subject, body and attachment
 * list, first filled from intent extras through MailData.getFromBundle. Recipients live in
 * m_recipients while the form is open and are copied back into m_mailData only by composeMailData,
 * which runs before every save and send. Attachments, by contrast, are changed directly on
 * m_mailData's header. Taps, hardware keys, menus and BMS key requests all reach list commands
 * that read the shared row index m_contextMenuPosition, so each entry path sets that index before
 * calling a command. Sending goes through SendMail, which reports back to m_handler with a
 * MSG_SEND_RESULT message.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements speech input, BMS key and character callbacks, list click handling and file dialog
 * results, so all of these land back on this one activity.
 */
public class SendMailActivity extends BmsActivity implements
		SpeechInputHandler,
		BMSKeyEventHandlerInterface,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		FilerUtilCallback{
	public static final int REQUEST_EDIT_MAIL_ADDRESS = 100;
	public static final int REQUEST_SELECT_FROM_ADDRESS_BOOK = 101;
	/**
	 * Handler message code, a separate namespace from the activity request codes, so sharing the
	 * value 100 with REQUEST_EDIT_MAIL_ADDRESS does not clash.
	 */
	public static final int MSG_SEND_RESULT = 100;	
	protected EditText m_editText_Subject;
	protected EditText m_editText_MessageBody;
	protected FilerUtil m_filerUtil;
	protected ListView m_addressesListView;
	protected AddressesListUI m_addressesListUi;
	protected Button m_appendNewRecipientButton;
	protected ListView m_attachmentsListView;
    protected AttachmentsListUI m_attachmentsListUi;
    protected Button m_sendButton;
	protected SpeechInputUtil m_speechInputUtil;
	protected EditText m_speechInputField;
	/**
	 * Flat To, Cc and Bcc list in that order as loaded; each entry's recipientType decides which
	 * header list it goes to in composeMailData.
	 */
	protected List<MailAddress> m_recipients = new ArrayList<MailAddress>();
	/**
	 * Entry currently open in EditMailAddressActivity, or null when a new address is being added;
	 * onActivityResult uses this to choose between replacing an entry and appending.
	 */
	protected MailAddress m_editingAddress;
	/**
	 * Never null once onCreate ends, because a fresh MailData is made when none can be read from
	 * the extras.
	 */
	public MailData m_mailData;
	protected SendMail m_sender;
	/**
	 * True from the start of a send until m_handler receives the result; it blocks a second send
	 * and makes onFinishActivity refuse to close.
	 */
	protected boolean m_sending;
	protected String m_strKeyword;
	/**
	 * Makes the empty-recipient prompt in onResume run on the first resume only, not each time a
	 * child activity returns.
	 */
	protected boolean m_initialCheckDone;

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // Dialog results from this helper come back through onFilerResult with "OpenFile" or
        // "SaveFile".
        m_filerUtil = new FilerUtil(this,this);
        setContentView( R.layout.mail_activity_send_mail );
        // The screen is kept on only if Bluetooth was connected at creation; onDestroy clears the
        // flag either way.
        if ( m_gbl.BTConnected() ) {
            final Window window = getWindow();
            window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
        // Any exception while reading the extras is swallowed and leaves the keyword null.
        try {
            Bundle intentExtras = getIntent().getExtras();
            if ( intentExtras != null ) {
				m_strKeyword = intentExtras.getString("Keyword");
            }
        } catch (Exception e){
		}
		m_sendButton = (Button)findViewById( R.id.button_send );
        if ( m_sendButton != null ) {
            m_sendButton.setOnClickListener(new View.OnClickListener(){
				public void onClick( View view ){
					performSendMail();
				}
			});
		}
		final Button cancelButton = (Button)findViewById( R.id.windows_idcancel );
        if ( cancelButton != null ) {
            cancelButton.setOnClickListener(new View.OnClickListener(){
		        public void onClick( View view ) {
					finishActivity();
				}
	        });
		}
        // If recognition cannot be set up, the helper is destroyed and nulled; the label click
        // handlers check for null, so speech input is then simply unavailable.
        m_speechInputUtil = new SpeechInputUtil(this, this, false, 100);
        if (!m_speechInputUtil.setupRecognition()) {
			m_speechInputUtil.destroyMe();
			m_speechInputUtil = null;
		}
		m_addressesListView = (ListView)findViewById(R.id.list_view_addresses);
		m_addressesListUi = new AddressesListUI(this,m_addressesListView);
		// Both lists share this activity's context menu; onCreateContextMenu tells them apart by
		// view id.
		registerForContextMenu( m_addressesListView );
		m_addressesListView.setOnItemClickListener(this);
		m_addressesListView.setOnItemLongClickListener(this);
		m_appendNewRecipientButton = (Button)findViewById(R.id.button_append_new_recipient);
		if ( m_appendNewRecipientButton != null ){
			m_appendNewRecipientButton.setOnClickListener(new View.OnClickListener(){
				public void onClick( View view ) {
					callMailAddressEditorCommand();
				}
			});
		}
		m_editText_Subject = (EditText)findViewById(R.id.edit_text_subject);
		m_editText_Subject.addTextChangedListener( new TextWatcherForWL(this,m_editText_Subject));
		TextView speechInputLabel1 = (TextView)findViewById(R.id.label_subject_field);
		if ( speechInputLabel1 != null ) {
			// Tapping a field's label picks that field as the target of the next recognition
			// result via m_speechInputField.
			speechInputLabel1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (m_speechInputUtil != null) {
						m_speechInputField = m_editText_Subject;
						m_speechInputUtil.Recognize();
					}
				}
			});
		}
		m_editText_MessageBody = (EditText)findViewById(R.id.edit_text_messagebody);
		m_editText_MessageBody.addTextChangedListener( new TextWatcherForWL(this,m_editText_MessageBody));
		TextView speechInoutLabel2 = (TextView)findViewById(R.id.label_messagebody_field);
		if ( speechInoutLabel2 != null ) {
			speechInoutLabel2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (m_speechInputUtil != null) {
						m_speechInputField = m_editText_MessageBody;
						m_speechInputUtil.Recognize();
					}
				}
			});
		}
		m_attachmentsListView = (ListView)findViewById(R.id.list_view_attachments);
		m_attachmentsListUi = new AttachmentsListUI(this,m_attachmentsListView);
		registerForContextMenu( m_attachmentsListView );
		m_attachmentsListView.setOnItemClickListener(this);
		m_attachmentsListView.setOnItemLongClickListener(this);
		// The extras are read again to build the mail; any exception leaves m_mailData null so the
		// fallback below creates an empty one.
		try {
			Bundle intentExtras = getIntent().getExtras();
			if ( intentExtras != null ) {
				m_mailData = MailData.getFromBundle( this, intentExtras );
				if ( m_mailData != null ) {
					setAddresses(m_mailData);
					if (m_mailData.header.subject != null) {
						m_editText_Subject.setText(m_mailData.header.subject);
					}
					if ( m_mailData.mainText != null ) {
						m_editText_MessageBody.setText(m_mailData.mainText.text);
						Linkify.addLinks(m_editText_MessageBody, Linkify.ALL);
					}
					viewAttachments(m_mailData);
					// When a subject is already filled in, focus goes to the body so the user can
					// start typing the message.
					if ( m_mailData.header.subject != null && m_mailData.header.subject.length() > 0) {
						m_editText_MessageBody.requestFocus(View.FOCUS_UP);
					}

				}
			}
		} catch ( Exception e ){
		}
		if ( m_mailData == null ) {
			m_mailData = new MailData();
			// A fresh draft is flagged as temporary; composeMailData clears the flag once the mail
			// holds content.
			m_mailData.header.tempData = true;
		}
		// Each request pairs a command method of this class with a key code, a meta state and the
		// list view it applies to. INSERT and DELETE appear twice, once for each list, and the
		// view id keeps the two uses apart.
		setBmsRequestKeys(new BmsKeyReq[]{
				new BmsKeyReq("callMailAddressEditorCommand", 45, 0, m_addressesListView.getId()), //INSERT
				new BmsKeyReq("removeRecipientCommand", 46, 0, m_addressesListView.getId()), //DELETE
				new BmsKeyReq("editRecipientCommand", 69, KeyEvent.META_ALT_ON, m_addressesListView.getId()), //ALT+e
				new BmsKeyReq("addAttachmentCommand", 45, 0, m_attachmentsListView.getId()), //INSERT
				new BmsKeyReq("removeAttachmentCommand", 46, 0, m_attachmentsListView.getId()) //DELETE
		});
		startBmsLink();
	}

	/**
	 * The chosen entry comes back in onActivityResult under REQUEST_SELECT_FROM_ADDRESS_BOOK.
	 */
	protected void openAddressBook( String keyword ){
		Intent intent = new Intent( this, AddressBookActivity.class );
		Bundle bundle = new Bundle();
		bundle.putString( "Keyword", m_strKeyword );
		intent.putExtras(bundle);
		startActivityForResult( intent, REQUEST_SELECT_FROM_ADDRESS_BOOK);
	}

	/**
	 * Replaces any earlier content with To, then Cc, then Bcc addresses, and refreshes the list.
	 */
	protected void setAddresses( MailData mailData ){
		m_recipients.clear();
		for( MailAddress ma : mailData.header.addrToList){
			m_recipients.add(ma);
		}
		for( MailAddress ma : mailData.header.addrCcList){
			m_recipients.add(ma);
		}
		for( MailAddress ma : mailData.header.addrBccList){
			m_recipients.add(ma);
		}
		viewAddresses();
	}
	
	protected void viewAddresses(){
		m_addressesListUi.viewList(m_recipients);
	}
	
	/**
	 * Shows the header's attachment list directly, so each add or remove on the header is followed
	 * by this call.
	 */
	protected void viewAttachments( MailData mailData ){
		m_attachmentsListUi.viewList(mailData.header.attachmentFileList);
	}
	
   
    @Override
	public void onResume(){
		super.onResume();
		// On the first resume with no recipients, a keyword opens the address book; otherwise a
		// blank address editor opens. The keyword is cleared so it is used only once.
		if ( !m_initialCheckDone){
			m_initialCheckDone = true;
			if ( m_recipients.size() == 0 ) {
				if (m_strKeyword != null) {
					openAddressBook(m_strKeyword);
					m_strKeyword = null;
				} else {
					callMailAddressEditorCommand();
				}
			}
		}
	}

    @Override
	public void onDestroy(){
		if ( m_filerUtil != null ){
			m_filerUtil.clear();
		}
		// An unfinished send is cancelled and the sender dropped before the activity goes away.
		if ( m_sender != null ){
			m_sender.cancel();
			m_sender = null;
		}
		endBmsLink();
		final Window window = getWindow();
		window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		if ( m_speechInputUtil != null ){
			m_speechInputUtil.destroyMe();
		}
		super.onDestroy();
	}
	
    @Override
	protected boolean onFinishActivity(){
		if ( !m_sending ) {
			composeMailData();
			final String signature = m_gbl.m_mailerSettings.general.signatureText;
			if ( !m_mailData.isEmpty( signature ) ) {
				m_mailData.saveData();
			} 
			return true;
		}
		return false;
	}

	@Override
	public void onBmsKeyAtPos( final View view, final int keyCode, final int x, final int y ) {
		// Forwards the BMS key code and x position to the base class's command dispatch for this
		// class.
		execCmd( getClass(), keyCode, x );
	}

	@Override
    public void onPartialResult( List<String> recognitionResults ) {
    }

    @Override
	public void onInputSuccess( List<String> recognitionResults ){
        // Only the first recognition result is used. It fills the chosen field, is spoken aloud,
        // and then clears the target, so a later result without a new label tap is ignored.
        if ( recognitionResults != null && recognitionResults.size() > 0 ) {
            String recognitionResult = recognitionResults.get(0);
			if ( recognitionResult != null && m_speechInputField != null ){
				m_speechInputField.setText(recognitionResult);
				m_gbl.m_ttsUtil.speakText( recognitionResult );
				m_speechInputField = null;
			}
        }
    }

    @Override
	public void onInputFailed( int inputError ){
		// Clearing the target on failure stops a stale field from taking a later result.
		m_speechInputField = null;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long i){
		// A tap on an address row opens its editor; taps on attachment rows do nothing.
		if ( parent == m_addressesListView ){
			if ( position >= 0 ){
				editRecipient( position );
			}
		}
		return;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long i){
		// Returning false leaves the long press unconsumed, so the list can go on to open the
		// registered context menu.
		return false;
	}

	/**
	 * Row index read by every command method; a negative value means no row, and those commands
	 * then do nothing.
	 */
	int m_contextMenuPosition;
	@Override
	public boolean dispatchKeyEvent( KeyEvent event ){
		// True when either the left or the right Ctrl key is held.
		boolean ctrlPressed = (event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON))!=0;
		// Back closes through finishActivity on key down, and the key up is consumed as well, so
		// the default back handling never runs.
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
			if ( event.getAction() == KeyEvent.ACTION_DOWN ){
				finishActivity();
			}
			return true;
		}
		// The address list is checked before the attachment list. Handled keys act on ACTION_DOWN,
		// but both down and up events are consumed.
		int pos = getAccessibilityListSelection( m_addressesListView );
		if ( pos >= ListView.INVALID_POSITION ){
			m_contextMenuPosition = pos;
			switch ( event.getKeyCode() ){
				case KeyEvent.KEYCODE_E: {
					// E without Ctrl falls out of the switch and goes to the default dispatch, so
					// plain typing is not blocked.
					if (ctrlPressed){
						if (event.getAction() == KeyEvent.ACTION_DOWN ){
							editRecipientCommand();
						}
						return true;
					}
					break;
				}
				case KeyEvent.KEYCODE_FORWARD_DEL: {
					if (event.getAction() == KeyEvent.ACTION_DOWN ){
						removeRecipientCommand();
					}
					return true;
				}
				case KeyEvent.KEYCODE_INSERT: {
					if (event.getAction() == KeyEvent.ACTION_DOWN ){
						callMailAddressEditorCommand();
					}
					return true;
				}
			}
			return super.dispatchKeyEvent( event );
		}
		// For the attachment list, forward delete asks to remove the row and Insert opens the file
		// dialog.
		pos = getAccessibilityListSelection( m_attachmentsListView );
		if ( pos >= ListView.INVALID_POSITION ){
			m_contextMenuPosition = pos;
			switch ( event.getKeyCode() ){
				case KeyEvent.KEYCODE_FORWARD_DEL: {
					if (event.getAction() == KeyEvent.ACTION_DOWN ){
						removeAttachmentCommand();
					}
					return true;
				}
				case KeyEvent.KEYCODE_INSERT:{
					if (event.getAction() == KeyEvent.ACTION_DOWN ){
						addAttachmentCommand();
					}
					return true;
				}
			}
			return super.dispatchKeyEvent( event );
		}
		return super.dispatchKeyEvent( event );
	}

	@Override
	protected void beforeExecCmd(){
		// Before a BMS command runs, the row index is taken from whichever list was selected last.
		final int viewId = getLastSelectedListViewId();
		ListView listView = null;
		if ( viewId == R.id.list_view_addresses){
			listView = m_addressesListView;
		} else if ( viewId == R.id.list_view_attachments){
			listView = m_attachmentsListView;
		}
		m_contextMenuPosition = this.getListSelection( listView );
	}

	@Override
    public boolean onCreateOptionsMenu( Menu menu ){
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.mail_send_mail_menu, menu );
		// Groups named after the two list view ids are hidden in the options menu; those items are
		// only offered through the lists' own context menus.
		menu.setGroupVisible( R.id.list_view_addresses, false );
		menu.setGroupVisible( R.id.list_view_attachments, false );
		setBmsOptionMenu( menu );
		return true;
    }

    @Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		ListView listView = null;
		final int viewId = getLastMenuViewId();
		if ( viewId == R.id.list_view_addresses){
			listView = m_addressesListView;
		} else if ( viewId == R.id.list_view_attachments){
			listView = m_attachmentsListView;
		}
		// With no list tied to the menu, row 0 is used; for example, Edit then acts on the first
		// recipient.
		if ( listView == null ) {
			m_contextMenuPosition = 0;
		} else {
			m_contextMenuPosition = getContextMenuViewItemPosition( listView );
		}
		if (onItemSelected( item )){
			return true;
		} else {
			return super.onOptionsItemSelected( item );
		}
    }

	@Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Reset to -1 so that missing menu info, or a view that is neither list, leaves the
        // commands inert.
        m_contextMenuPosition = -1;
 		final int id = v.getId();
        if ( id == R.id.list_view_addresses ) {
			if ( menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo ) {
				m_contextMenuPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			}
			getMenuInflater().inflate( R.menu.mail_send_mail_addresses_contextmenu, menu);
			menu.setHeaderTitle(R.string.send_mail_addresses_contextmenu);
        } else if ( id == R.id.list_view_attachments ) {
			if ( menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo ) {
				m_contextMenuPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			}
			getMenuInflater().inflate( R.menu.mail_send_mail_attachment_contextmenu, menu );
			menu.setHeaderTitle( R.string.send_mail_attachments_contextmenu );
		}
		startBmsContextMenuLink( menu, v, menuInfo );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ){
		if (onItemSelected( item )){
			return true;
		} else {
			return super.onContextItemSelected( item );
		}
	}

	/**
	 * Shared by the options and context menus. It returns false for unknown ids so callers fall
	 * back to the superclass. Deleting the draft marks it temporary before finish().
	 */
	public boolean onItemSelected( MenuItem item ) {
		switch (item.getItemId()) {
			case R.id.menu_send_mail:
				performSendMail();
				break;
			case R.id.menu_add_attachment:
				addAttachmentCommand();
				break;
			case R.id.menu_context_new_item:
				callMailAddressEditorCommand();
				break;
			case R.id.menu_context_edit_item:
				editRecipientCommand();
				break;
			case R.id.menu_context_delete_item:
				removeRecipientCommand();
				break;
			case R.id.menu_open_attachment:
				openAttachmentCommand();
				break;
			case R.id.menu_save_attachment:
				saveAttachmentCommand();
				break;
			case R.id.menu_remove_attachment:
				removeAttachmentCommand();
				break;
			case R.id.menu_remove_all_attachments:
				removeAllAttachmentCommand();
				break;
			case R.id.menu_delete_editing_mail:
				m_mailData.header.tempData = true;
				finish();
				break;
			default:
				return false;
		}
		return true;

	}

	public void editRecipientCommand() {
		int pos = m_contextMenuPosition;
		if (pos >= 0) {
			editRecipient(pos);
		}
	}

	/**
	 * The entry is kept in m_editingAddress so the editor's result replaces it in place rather
	 * than being appended.
	 */
	public void editRecipient(int position) {
		if ( position < 0 ){
			return;
		}
		m_editingAddress = m_recipients.get(position);
		Intent intent = new Intent( this, EditMailAddressActivity.class );
		Bundle bundle = new Bundle();
		m_editingAddress.setToBundle( bundle );
		intent.putExtras( bundle );
		startActivityForResult( intent, REQUEST_EDIT_MAIL_ADDRESS );
	}
	
	protected void removeRecipientCommand(){
		int pos = m_contextMenuPosition;
		if (pos >= 0){
			RemoveRecipient( pos );
		}
	}

	/**
	 * Removes the row at once, with no confirmation, and refreshes the list.
	 */
	public void RemoveRecipient( int position ){
		m_recipients.remove( position );
		viewAddresses();
	}

	/**
	 * Clearing m_editingAddress makes the editor's result be appended as new recipients.
	 */
	public void callMailAddressEditorCommand(){
		m_editingAddress = null;
		startActivityForResult( new Intent(this, EditMailAddressActivity.class), REQUEST_EDIT_MAIL_ADDRESS );
	}
	
   	public void addAttachmentCommand(){
		if ( m_filerUtil != null ){
			m_filerUtil.openDialog(null);
		}
	}

	public void openAttachmentCommand() {
		int pos = m_contextMenuPosition;
		if (pos >= 0) {
			showAttachment( pos );
		}
	}

	/**
	 * Only text attachments are shown, in TextViewActivity; other attachment types do nothing.
	 */
	protected void showAttachment( int position ){
		MailAttachment attachment = m_mailData.header.getAttachment(position);
		if ( attachment != null ){
			if ( attachment.isText ) {
				showTextData(attachment.filename, attachment.loadTextData());
			}
		}
	}

	protected void showTextData( String title, final String textMessage ){
		Intent intent = new Intent( this, TextViewActivity.class );
		Bundle bundle = new Bundle();
		bundle.putString( "Title", title );
		bundle.putString( "TextMessage", textMessage );
		intent.putExtras( bundle );
		startActivity( intent );
	}

	public void saveAttachmentCommand() {
		int pos = m_contextMenuPosition;
		if (pos >= 0) {
			saveAttachment(pos);
		}
	}
	
	public void saveAttachment( int position ) {
		// Saving needs API level 24 (Android N); older systems get a toast instead. The attachment
		// travels as extraData and returns in onFilerResult under "SaveFile".
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
			MailAttachment attachment = m_mailData.header.getAttachment(position);
			if (attachment != null) {
				if ( m_filerUtil != null ){
					m_filerUtil.saveDialog(attachment.filename, attachment);
				}
			}
		} else {
            BmsToast.makeText( this, getText(R.string.require_version_24_or_more_message).toString(), Toast.LENGTH_LONG ).show();
		}
	}

	@Override
	public void onFilerResult(String param, String fileName, Uri uri, Object extraData){
		// For "OpenFile", both a uri and a file name are required; if loading returns null,
		// nothing is added.
		if ( param.equals("OpenFile" )) {
			if (uri == null) {
				return;
			}
			if (fileName == null) {
				return;
			}
			MailAttachment a = MailAttachment.loadFromDoc(this, fileName, uri);
			if (a != null) {
				m_mailData.header.addAttachmentFile(a);
				viewAttachments(m_mailData);
			}
		} else if ( param.equals("SaveFile" )) {
			if (uri == null) {
				return;
			}
			if (extraData instanceof MailAttachment) {
				((MailAttachment) extraData).saveToFile(this, uri);
			}
		}
	}

	protected void removeAttachmentCommand(){
		int pos = m_contextMenuPosition;
		if (pos < 0) {
			return;
		}
        int confirmStringId = R.string.confirm_delete_attachment_data_title;
        int confirmMessageId = R.string.confirm_delete_attachment_data_message_param;
        // A positive lockTime switches to the locked-attachment wording. The message is formatted
        // with the attachment's file name, and filePos holds a final copy of the index for the
        // listener.
        if ( m_mailData.header.lockTime > 0 ){
            confirmStringId = R.string.confirm_delete_locked_attachment_data_title;
            confirmMessageId = R.string.confirm_delete_locked_attachment_data_message_param;
        }
        String title = getText(confirmStringId).toString();
        String message = String.format( getText(confirmMessageId).toString(), m_mailData.header.getAttachment(pos).filename);
        final int filePos = pos;
        new BmsAlertDialog( this ).bmsSetTitle( title ).bmsSetMessage( message )
                .bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeAttachment( filePos );
                    }
                })
                .bmsSetNoCancelDeleteButton(null)
                .bmsShow();
	}

	protected void removeAttachment( int position ){
		m_mailData.header.removeAttachmentFile(position);
		viewAttachments(m_mailData);
	}
	
	protected void removeAllAttachmentCommand(){
		int confirmStringId;
		int confirmMessageId;
		// Same locked or unlocked choice as for one attachment, but every attachment is removed
		// once the user confirms.
		if ( m_mailData.header.lockTime > 0 ){
			confirmStringId = R.string.confirm_delete_locked_attachment_data_title;
			confirmMessageId = R.string.confirm_delete_all_locked_attachment_data_message;
		} else {
			confirmStringId = R.string.confirm_delete_attachment_data_title;
			confirmMessageId = R.string.confirm_delete_all_attachment_data_message;
		}
		new BmsAlertDialog( this ).bmsSetTitle( confirmStringId ).bmsSetMessage( confirmMessageId )
				 .bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
						 public void onClick( DialogInterface dialog, int which ) {
						 	removeAllAttachment();
						 }
				 })
				 .bmsSetNoCancelDeleteButton(null)
				 .bmsShow();
	}

	protected void removeAllAttachment(){
		m_mailData.header.removeAllAttachmentFiles();
		viewAttachments( m_mailData );
	}

	@Override
	public void onBmsCharAtPos( final View v, final int ascii, final int jis, final int unicode ) {
	}

	@Override
	public void onBmsClickAtPos(final View v, final int x, final int y) {
	}

	@Override
	public void debugOut(final String message) {
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent resultData ){
		// The edit case has no body and falls through, so both requests share the handling below.
		// Any result other than RESULT_OK is ignored.
		switch ( requestCode){
			case REQUEST_EDIT_MAIL_ADDRESS:{
			} 
			case REQUEST_SELECT_FROM_ADDRESS_BOOK:{
				if ( resultCode != RESULT_OK ){
					return;
				}
				Bundle bundle = resultData.getExtras();
				if ( bundle != null ){
					// The address book answers with "UserName" and "MailAddress"; its choice becomes a To address.
					if ( requestCode == REQUEST_SELECT_FROM_ADDRESS_BOOK ){
						new MailAddress(MailAddress.TO, bundle.getString("UserName"), bundle.getString("MailAddress")).setToBundle(bundle);
					}
					// The returned bundle may hold several addresses.
					MailAddress[] addressArray = MailAddress.parseBundle(bundle);
					if ( addressArray != null ) {
						// when editing, the first returned address replaces the edited one
						int ofs = 0;
						if (m_editingAddress != null){
							m_editingAddress.copyFrom(addressArray[0]);
							ofs ++;
						}
						// With three addresses returned while editing, ofs is 1, so entries 1 and
						// 2 are appended; when adding, ofs stays 0 and all three are appended.
						for(int i=ofs;i < addressArray.length;i++){
							m_recipients.add(addressArray[i]);
						}
						viewAddresses();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the header's address lists from m_recipients: type 1 goes to To, 2 to Cc and 3 to
	 * Bcc, and any other type is dropped. It then sets the subject and body. It only clears
	 * tempData, never sets it.
	 */
	protected void composeMailData(){
		String subject = m_editText_Subject.getText().toString();
		String messageBody = m_editText_MessageBody.getText().toString();

		m_mailData.header.clearAddrs();

		for( MailAddress recipient : m_recipients){
			if ( recipient.recipientType == 1){
				m_mailData.header.addAddrTo( recipient );
			} else if ( recipient.recipientType == 2){
				m_mailData.header.addAddrCc( recipient );
			} else if ( recipient.recipientType == 3){
				m_mailData.header.addAddrBcc( recipient );
			}
		}
		m_mailData.header.setSubject(subject);
		m_mailData.setMainText(new MailText(messageBody));
		final String signature = m_gbl.m_mailerSettings.general.signatureText;
		if ( !m_mailData.isEmpty(signature )){
			m_mailData.header.tempData = false;
		}
	}
	
	/**
	 * The form is composed first so the To count reflects the current list; at least one To
	 * address is required. The mail is saved and m_sending set before the send starts.
	 */
	protected void performSendMail(){
		if ( m_sending ){
			return;
		}
		composeMailData();
		if ( m_mailData.header.addrToList.size() == 0 ){
			BmsToast.makeText(this, R.string.no_to_address_specified,Toast.LENGTH_SHORT).show();
			return;
		}
		if ( m_sending ){
			return;
		}
		m_sending = true;
		m_mailData.saveData();
		BmsToast.makeText(this, R.string.now_sending_mail,Toast.LENGTH_SHORT).show();
		m_sender = new SendMail(this, m_gbl.m_mailerSettings);
		m_sender.setHandler(m_handler);
		m_sender.sendMail( m_mailData );
	}

	/**
	 * On any result, m_sending is cleared. A negative result shows the failure text with the
	 * sender's message on the next line and leaves the form open for another try; otherwise
	 * confirming the dialog closes the activity.
	 */
	private final Handler m_handler =  new Handler(){
        @Override
        public void  handleMessage( Message msg ) {
			if ( msg.what == MSG_SEND_RESULT) {
				m_sending = false;
				int result = msg.getData().getInt( "result");
				String resultMessage = msg.getData().getString( "resultMessage");
				if ( result < 0 ) {
					String failedMessage = String.format( "%s\n%s", getText(R.string.failed_in_sending_mail).toString(), resultMessage );
					BmsAlertDialog dlg = new BmsAlertDialog(SendMailActivity.this);
					dlg.bmsSetTitle(R.string.dlg_mail_sending_title);
					dlg.bmsSetMessage(failedMessage);
					dlg.bmsSetConfirmButton(null);
					dlg.bmsShow();
				} else {
					BmsAlertDialog dlg = new BmsAlertDialog(SendMailActivity.this);
					dlg.bmsSetTitle(R.string.dlg_mail_sending_title);
					dlg.bmsSetMessage(resultMessage);
					dlg.bmsSetConfirmButton(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					dlg.bmsShow();
				}
			}
        }
    };
}
