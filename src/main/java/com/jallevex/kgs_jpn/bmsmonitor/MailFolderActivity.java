/*
 * Shows the mails of one folder, picked from the "SendingFlag" and "FolderName" intent extras, as
 * a list, and turns taps, keys, option items and context items into commands on its MailDir. Most
 * commands act on the row in m_contextMenuPosition. That field is set by context menu creation,
 * option selection, key dispatch and beforeExecCmd, and a negative value makes a command do
 * nothing. Reading, editing and sending run in other activities; onActivityResult then finishes
 * the work using m_selectedMailData or m_tempMailData. Any change that leaves the folder empty
 * closes the activity.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class MailFolderActivity
	extends BmsActivity
	implements BMSKeyEventHandlerInterface,
	AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {

	/**
	 * Open contents of m_mailFolder. It is never null after the folder opens, because an empty
	 * MailDir replaces a null result. It is closed in onDestroy.
	 */
	protected MailDir m_mailDir;
	protected ListView m_mailDataListView;
	protected TextView m_purposeTextView;
	protected MailFolderListUI m_mailFolderListUi;
	/**
	 * Request codes let onActivityResult tell results apart; read and edit results share one
	 * branch.
	 */
	protected final int  REQUEST_READ_MAIL=101;
	protected final int  REQUEST_EDIT_MAIL=102;
	protected final int  REQUEST_SEND_MAIL=103;
	protected final int  REQUEST_SHOW_TRASHCAN=104;
	/**
	 * New mail built by copy, reply or forward. It is added to the edit box before
	 * SendMailActivity starts and released when the REQUEST_SEND_MAIL result arrives.
	 */
	protected MailData m_tempMailData;
	protected MailFolder m_mailFolder;
	/**
	 * Mail opened from the list for reading or editing; closed and set to null when the result
	 * returns.
	 */
	protected MailData m_selectedMailData;
	/**
	 * Row index that the commands act on; -1 means no row, and each position-based command then
	 * returns early.
	 */
	int m_contextMenuPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity_folder);

		// The keep-screen-on flag is set only while the link reports connected; onDestroy clears
		// it.
		if( m_gbl.BTConnected() ){
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		}

		// Any exception here is swallowed. For example, Intent.getExtras returns null when no
		// extras were sent, so the getBoolean call throws, m_mailFolder stays null and the check
		// below finishes the activity.
		try{
			Intent intent=getIntent();
			Bundle extras=intent.getExtras();
			boolean sendingFlag=extras.getBoolean("SendingFlag");
			String folderName=extras.getString("FolderName");
			if( folderName != null ){
				m_mailFolder = m_gbl.m_mailerSettings.folders.getFolder(sendingFlag,folderName );
			} 
		}catch( Exception e){}

		// Finishes before any view is wired, so the later code can rely on m_mailFolder.
		if( m_mailFolder == null ){
			finish();
			return;
		}
		// The finally block always leaves m_mailDir non-null. If openFolder throws, the exception
		// still leaves onCreate after the finally block runs.
		try{
			m_mailDir = m_mailFolder.openFolder(this);
		} finally {
			if( m_mailDir == null ){
				m_mailDir=new MailDir(this);
			}
		}
		m_purposeTextView=(TextView)findViewById(R.id.mx_purpose_message);
		m_mailDataListView=(ListView)findViewById(R.id.list_view_mail_data);
		m_mailFolderListUi = new MailFolderListUI(this, m_mailDataListView, m_gbl.m_mailerSettings.general );
		// Long presses on the list open the menu built in onCreateContextMenu; onItemLongClick
		// returns false so the press is not used up first.
		registerForContextMenu(m_mailDataListView);
		m_mailDataListView.setOnItemClickListener(this);
		m_mailDataListView.setOnItemLongClickListener(this);
		// The layout may lack this button, hence the null check; it just closes the activity.
		Button dlgBtn=(Button)findViewById(R.id.windows_idcancel);
		if( dlgBtn != null ){
			dlgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		if( m_mailFolder != null ) {
			viewList();
		}
		// Pairs the command names removeMailCommand and toggleLockMailCommand with the numeric
		// values given, bound to the list view's id.
		setBmsRequestKeys(new BmsKeyReq[]{
				new BmsKeyReq("removeMailCommand",46,0,m_mailDataListView.getId()),
				new BmsKeyReq("toggleLockMailCommand",76,2,m_mailDataListView.getId())
		});
		// Started only after the list and the key requests exist; onDestroy ends the link.
		startBmsLink();
    }

	/**
	 * Redraws the rows, then fills the heading from a template with the folder title and entry
	 * count, for example title and 5. Every command that changes entries calls this.
	 */
	protected void viewList(){
		m_mailFolderListUi.viewList(m_mailDir);
		String template=getText(R.string.folder_contents_message_param).toString();
		m_purposeTextView.setText(String.format(template,m_mailFolder.getTitle(this),m_mailDir.getSize()));
		// Reports the new heading text over the link after it changes.
		sendBmsTextChangedCommand(m_purposeTextView);
	}
	@Override
	public void onDestroy(){
		if( m_mailDir != null )m_mailDir.closeDir();
		endBmsLink();
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		super.onDestroy();
	}

	/**
	 * Passes the key on to execCmd along with this class.
	 */
	public void onBmsKeyAtPos(View view,int keyCode,int type,int pos){
		execCmd(getClass(),keyCode,type);
	}
	public void onBmsCharAtPos(View view,int code,int type,int pos){}
	public void onBmsClickAtPos(View view,int left,int top){}

	/**
	 * Opens the tapped entry; if openData returns null nothing happens. In a sending folder, a
	 * mail outside "EditBox" is copied into a new mail and sent, and one inside it is edited in
	 * place. In a receiving folder the mail is shown.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if( position >= 0 ){
			m_selectedMailData=m_mailDir.openData(position);
			if( m_selectedMailData != null ){
				if( m_mailFolder.sendingFlag ){
						if( !m_selectedMailData.header.isMemberOf( "EditBox") ){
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
	 * Handles Forward Delete and Ctrl+L itself. Both key down and key up are consumed, but only
	 * key down runs the command, so one press acts once. An L without Ctrl falls through to the
	 * default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// left or right Ctrl key held
		boolean metaOn=(event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON|KeyEvent.META_CTRL_RIGHT_ON))!=0;
		int selectedPosition;
		// The returned selection becomes the command position. Any value from -1 up passes, and
		// with -1 the commands return early.
		if( (selectedPosition=getAccessibilityListSelection(m_mailDataListView)) >= -1 ){
			m_contextMenuPosition=selectedPosition;
			int keyCode=event.getKeyCode();
			switch(keyCode){
				case KeyEvent.KEYCODE_FORWARD_DEL:
					if( event.getAction() == KeyEvent.ACTION_DOWN )removeMailCommand();
					return true;
				case KeyEvent.KEYCODE_L:
					if( !metaOn )break;
					if( event.getAction() == KeyEvent.ACTION_DOWN )toggleLockMailCommand();
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Takes the command position from the list selection, so a command run through execCmd acts on
	 * the highlighted row.
	 */
	protected void beforeExecCmd(){
		m_contextMenuPosition=getListSelection(m_mailDataListView);
	}
	/**
	 * Chooses the sending or receiving menu by folder type and hides the list operation group.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if( m_mailFolder != null ) {
			if( m_mailFolder.sendingFlag ){
				getMenuInflater().inflate(R.menu.mail_sending_mail_folder_menu, menu);
			} else {
				getMenuInflater().inflate(R.menu.mail_receiving_mail_folder_menu, menu);
			}
			menu.setGroupVisible(R.id.group_list_operation,false);
			setBmsOptionMenu(menu);
		}
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Settings 0 to 2 select one of the three order items. For example, 1 checks
		// address-subject-date. A setting of 3 or more leaves none checked.
		if( m_gbl.m_mailerSettings.general.summaryFields < 3 ){
			int[] itemIds={
					R.id.menu_mail_list_subject_date_address,
					R.id.menu_mail_list_address_subject_date,
					R.id.menu_mail_list_date_address_subject
			};
			MenuItem item=menu.findItem(itemIds[m_gbl.m_mailerSettings.general.summaryFields]);
			item.setChecked(true);
		}
		menu.findItem(R.id.menu_settings_confirm_on_delete_mail).setChecked(
				m_gbl.m_mailerSettings.general.confirmOnDeleteMessage!=0
		);
		// Puts the trash count into the undelete title, for example 3 deleted mails.
		String template=getText(R.string.menu_undelete_all_mails_param).toString();
		MenuItem item=menu.findItem(R.id.menu_undelete_all_mails);
		item.setTitle(String.format(template,m_mailDir.m_trashCan.size()));
		setupMoveToMenu(menu, m_mailFolder,true );
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	/**
	 * Hides the undelete and empty-trash items when the trash is empty. It refreshes move-to
	 * visibility without retitling the items.
	 */
	protected void afterPrepareOptionsMenu(Menu menu, int position){
		boolean enable=( m_mailDir.m_trashCan.size() > 0 );
		menu.findItem(R.id.menu_undelete_all_mails).setVisible(enable);
		menu.findItem(R.id.menu_empty_trashcan).setVisible(enable);
		setupMoveToMenu(menu, m_mailFolder,false );
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reads the position before dispatch so commands launched from the options menu know their
		// row.
		m_contextMenuPosition=getContextMenuViewItemPosition(m_mailDataListView);
		if( onItemSelected(item) )return true;
		return super.onOptionsItemSelected(item);
	}
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Reset first so a menu without adapter info leaves commands with no row.
		m_contextMenuPosition=-1;
		switch( v.getId() ){
			case R.id.list_view_mail_data:
			if( menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo){
				m_contextMenuPosition=((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			}
			if( m_mailFolder.sendingFlag ){
				getMenuInflater().inflate(R.menu.mail_sending_mail_folder_contextmenu, menu);
				menu.setHeaderTitle(R.string.sending_mail_folder_contextmenu);
			} else {
				getMenuInflater().inflate(R.menu.mail_receiving_mail_folder_contextmenu, menu);
				menu.setHeaderTitle(R.string.receiving_mail_folder_contextmenu);
			}
			// Checks the lock item to match the row's current lock state.
			setMenuItemState(menu,m_contextMenuPosition);
			if( m_gbl.m_mailerSettings.general.summaryFields < 3 ){
				int[] itemIds={
						R.id.menu_mail_list_subject_date_address,
						R.id.menu_mail_list_address_subject_date,
						R.id.menu_mail_list_date_address_subject
				};
				MenuItem item=menu.findItem(itemIds[m_gbl.m_mailerSettings.general.summaryFields]);
				item.setChecked(true);
			}
			menu.findItem(R.id.menu_settings_confirm_on_delete_mail).setChecked(
					m_gbl.m_mailerSettings.general.confirmOnDeleteMessage!=0
			);
			setupMoveToMenu(menu, m_mailFolder,true );
			// An empty trash hides both trash items; otherwise the undelete title shows the count.
			if( m_mailDir.m_trashCan.size() == 0 ){
				MenuItem item=menu.findItem(R.id.menu_undelete_all_mails);
				item.setVisible(false);
				item=menu.findItem(R.id.menu_empty_trashcan);
				item.setVisible(false);
			} else {
				String template=getText(R.string.menu_undelete_all_mails_param).toString();
				MenuItem item=menu.findItem(R.id.menu_undelete_all_mails);
				item.setTitle(String.format(template,m_mailDir.m_trashCan.size()));
			}
			break;
		}
		// Runs for every view, not only the mail list.
		startBmsContextMenuLink(menu,v,menuInfo);
	}
	/**
	 * Fills both the single-mail (0) and multi-mail (1) move-to slots from the same folder list.
	 */
	protected void setupMoveToMenu(Menu menu, MailFolder folder, boolean changeText ){
		setupMoveToMenuSub(0, menu,  folder, changeText );
		setupMoveToMenuSub(1, menu,  folder, changeText );
	}
	/**
	 * Shows one slot for each same-type folder except the current one, in list order, up to 18,
	 * and hides the rest. For example, with receiving folders [A, current, B, C], slots 0 to 2
	 * become A, B and C, and slots 3 to 17 are hidden. moveToFolderCommand relies on this exact
	 * ordering.
	 */
	protected void setupMoveToMenuSub(int move, Menu menu, MailFolder folder, boolean changeText ){
		int[] itemId=null;
		if( move==0 ){
			itemId= new int[]{
					R.id.menu_mail_moveto_folder1,
					R.id.menu_mail_moveto_folder2,
					R.id.menu_mail_moveto_folder3,
					R.id.menu_mail_moveto_folder4,
					R.id.menu_mail_moveto_folder5,
					R.id.menu_mail_moveto_folder6,
					R.id.menu_mail_moveto_folder7,
					R.id.menu_mail_moveto_folder8,
					R.id.menu_mail_moveto_folder9,
					R.id.menu_mail_moveto_folder10,
					R.id.menu_mail_moveto_folder11,
					R.id.menu_mail_moveto_folder12,
					R.id.menu_mail_moveto_folder13,
					R.id.menu_mail_moveto_folder14,
					R.id.menu_mail_moveto_folder15,
					R.id.menu_mail_moveto_folder16,
					R.id.menu_mail_moveto_folder17,
					R.id.menu_mail_moveto_folder18
			};
		} else {
			itemId= new int[]{
					R.id.menu_mails_moveto_folder1,
					R.id.menu_mails_moveto_folder2,
					R.id.menu_mails_moveto_folder3,
					R.id.menu_mails_moveto_folder4,
					R.id.menu_mails_moveto_folder5,
					R.id.menu_mails_moveto_folder6,
					R.id.menu_mails_moveto_folder7,
					R.id.menu_mails_moveto_folder8,
					R.id.menu_mails_moveto_folder9,
					R.id.menu_mails_moveto_folder10,
					R.id.menu_mails_moveto_folder11,
					R.id.menu_mails_moveto_folder12,
					R.id.menu_mails_moveto_folder13,
					R.id.menu_mails_moveto_folder14,
					R.id.menu_mails_moveto_folder15,
					R.id.menu_mails_moveto_folder16,
					R.id.menu_mails_moveto_folder17,
					R.id.menu_mails_moveto_folder18
			};
		}
		List<MailFolder> folders=( folder.sendingFlag )?m_gbl.m_mailerSettings.folders.sentFolders():m_gbl.m_mailerSettings.folders.receivingFolders();
		MenuItem item;
		int cntr;
		int index=0;
		for(MailFolder  mf : folders ){
			// Compares by reference, so the skip works only for this same folder object.
			if( mf == folder )continue;
			item=menu.findItem(itemId[index]);
			if( item != null ){
				item.setVisible(true);
				if(changeText)item.setTitle(mf.folderName);
			}
			// Stops after the 18th slot, so later folders get no item.
			if( ++index >= itemId.length )break;
		}
		for(cntr=index;cntr < itemId.length;++cntr){
			item=menu.findItem(itemId[cntr]);
			if( item != null ) {
				item.setVisible(false);
			}
		}
	}

	/**
	 * Maps a move-to item id to its slot 0 to 17, searching single-mail ids first and then
	 * multi-mail ids. For example, menu_mails_moveto_folder3 gives 2. An unknown id gives 0.
	 */
	protected int folderCommandIndex(int itemId ){
		int cntr,idx;
		int []itemId1= new int[]{
				R.id.menu_mail_moveto_folder1,
				R.id.menu_mail_moveto_folder2,
				R.id.menu_mail_moveto_folder3,
				R.id.menu_mail_moveto_folder4,
				R.id.menu_mail_moveto_folder5,
				R.id.menu_mail_moveto_folder6,
				R.id.menu_mail_moveto_folder7,
				R.id.menu_mail_moveto_folder8,
				R.id.menu_mail_moveto_folder9,
				R.id.menu_mail_moveto_folder10,
				R.id.menu_mail_moveto_folder11,
				R.id.menu_mail_moveto_folder12,
				R.id.menu_mail_moveto_folder13,
				R.id.menu_mail_moveto_folder14,
				R.id.menu_mail_moveto_folder15,
				R.id.menu_mail_moveto_folder16,
				R.id.menu_mail_moveto_folder17,
				R.id.menu_mail_moveto_folder18
		};
		int[] itemId2= new int[]{
				R.id.menu_mails_moveto_folder1,
				R.id.menu_mails_moveto_folder2,
				R.id.menu_mails_moveto_folder3,
				R.id.menu_mails_moveto_folder4,
				R.id.menu_mails_moveto_folder5,
				R.id.menu_mails_moveto_folder6,
				R.id.menu_mails_moveto_folder7,
				R.id.menu_mails_moveto_folder8,
				R.id.menu_mails_moveto_folder9,
				R.id.menu_mails_moveto_folder10,
				R.id.menu_mails_moveto_folder11,
				R.id.menu_mails_moveto_folder12,
				R.id.menu_mails_moveto_folder13,
				R.id.menu_mails_moveto_folder14,
				R.id.menu_mails_moveto_folder15,
				R.id.menu_mails_moveto_folder16,
				R.id.menu_mails_moveto_folder17,
				R.id.menu_mails_moveto_folder18
		};
		for(cntr=0;cntr < itemId1.length;++cntr){
			if( itemId == itemId1[cntr] ){
				idx=cntr;
				return idx;
			}
		}
		for(cntr=0;cntr < itemId2.length;++cntr){
			if( itemId == itemId2[cntr] ){
				idx=cntr;
				return idx;
			}
		}
		return 0;
	}

	public boolean onContextItemSelected(MenuItem item) {
		// Context items use the same dispatcher as option items.
		if( onItemSelected(item) )return true;
		return super.onContextItemSelected(item);
	}
	protected void setMenuItemState(Menu menu ,int position){
		MenuItem item;
		// Lock state is only shown for a real row and only if the menu has the lock item.
		if( position >= 0 ){
			item=menu.findItem(R.id.menu_lock_mail);
			if( item != null ){
				boolean check=m_mailDir.isEntryLocked(position);
				item.setChecked(check);
			}
		}
	}
	/**
	 * Central dispatcher for both menus. It returns false for unknown ids so the caller hands them
	 * to the superclass.
	 */
	public boolean onItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_send_reply:
				sendReplyCommand();
				return true;
			case R.id.menu_send_reply_all:
				sendReplyAllCommand();
				return true;
			case R.id.menu_send_forwarding:
				sendForwardingCommand();
				return true;
			case R.id.menu_remove_mail:
				removeMailCommand();
				return true;
			case R.id.menu_remove_mails:
				removeMailsCommand();
				return true;
			case R.id.menu_empty_trashcan:
				emptyTrashCanCommand();
				return true;
			case R.id.menu_set_mails_read_state:
				setMailsReadStateCommand();
				return true;
			case R.id.menu_lock_mail:
				toggleLockMailCommand();
				return true;
			case R.id.menu_lock_mails:
				lockMailsCommand();
				return true;
			case R.id.menu_unlock_mails:
				unlockMailsCommand();
				return true;
			case R.id.menu_mail_moveto_folder1:
			case R.id.menu_mail_moveto_folder2:
			case R.id.menu_mail_moveto_folder3:
			case R.id.menu_mail_moveto_folder4:
			case R.id.menu_mail_moveto_folder5:
			case R.id.menu_mail_moveto_folder6:
			case R.id.menu_mail_moveto_folder7:
			case R.id.menu_mail_moveto_folder8:
			case R.id.menu_mail_moveto_folder9:
			case R.id.menu_mail_moveto_folder10:
			case R.id.menu_mail_moveto_folder11:
			case R.id.menu_mail_moveto_folder12:
			case R.id.menu_mail_moveto_folder13:
			case R.id.menu_mail_moveto_folder14:
			case R.id.menu_mail_moveto_folder15:
			case R.id.menu_mail_moveto_folder16:
			case R.id.menu_mail_moveto_folder17:
			case R.id.menu_mail_moveto_folder18: {
				// The slot index is turned back into a folder by moveToFolderCommand, which walks
				// the list in the same order used to build the slots.
				moveToFolderCommand(folderCommandIndex(item.getItemId()));
				return true;
			}

			case R.id.menu_mails_moveto_folder1:
			case R.id.menu_mails_moveto_folder2:
			case R.id.menu_mails_moveto_folder3:
			case R.id.menu_mails_moveto_folder4:
			case R.id.menu_mails_moveto_folder5:
			case R.id.menu_mails_moveto_folder6:
			case R.id.menu_mails_moveto_folder7:
			case R.id.menu_mails_moveto_folder8:
			case R.id.menu_mails_moveto_folder9:
			case R.id.menu_mails_moveto_folder10:
			case R.id.menu_mails_moveto_folder11:
			case R.id.menu_mails_moveto_folder12:
			case R.id.menu_mails_moveto_folder13:
			case R.id.menu_mails_moveto_folder14:
			case R.id.menu_mails_moveto_folder15:
			case R.id.menu_mails_moveto_folder16:
			case R.id.menu_mails_moveto_folder17:
			case R.id.menu_mails_moveto_folder18: {
				moveMailsToFolderCommand(folderCommandIndex(item.getItemId()));
				return true;
			}

			case R.id.menu_unlock_all_mails:
				unlockAllMailsCommand();
				return true;
			case R.id.menu_set_all_mails_read_state:
				setAllMailsReadStateCommand();
				return true;
			case R.id.menu_remove_all_mails:
				removeAllMailsCommand();
				return true;
			case R.id.menu_undelete_all_mails:
				showTrashcanCommand();
				return true;
			case R.id.menu_settings_confirm_on_delete_mail:
				// Flips 0 and 1 (1 - 1 gives 0). The check mark is refreshed from this value the
				// next time the menu is prepared.
				m_gbl.m_mailerSettings.general.confirmOnDeleteMessage=1 - m_gbl.m_mailerSettings.general.confirmOnDeleteMessage;
				return true;
			case R.id.menu_reset_mail_numbers:
				resetMailNumbersCommand();
				return true;
			// Stores the column order, checks the item and redraws the rows in the new order.
			case R.id.menu_mail_list_subject_date_address:
				m_gbl.m_mailerSettings.general.summaryFields=0;
				item.setChecked(true);
				viewList();
				return true;
			case R.id.menu_mail_list_address_subject_date:
				m_gbl.m_mailerSettings.general.summaryFields=1;
				item.setChecked(true);
				viewList();
				return true;
			case R.id.menu_mail_list_date_address_subject:
				m_gbl.m_mailerSettings.general.summaryFields=2;
				item.setChecked(true);
				viewList();
				return true;
			default:
				return false;
		}
	}
	/**
	 * Same choice as the sending branch of onItemClick, but for the context-menu row.
	 */
	protected void sendMailCommand(){
		if( m_contextMenuPosition < 0 )return;
		m_selectedMailData=m_mailDir.openData(m_contextMenuPosition);
		if( m_selectedMailData != null ){
			if( !m_selectedMailData.header.isMemberOf( "EditBox") ){
				copyAndSendMail();
			} else {
				editMail();
			}
		}
	}
	/**
	 * Edits the stored mail itself. The result arrives as REQUEST_EDIT_MAIL and is handled through
	 * m_selectedMailData.
	 */
	protected void editMail(){
		Intent intent=new Intent(this, SendMailActivity.class);
		Bundle bundle=new Bundle();

		m_selectedMailData.putToBundle(bundle);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_EDIT_MAIL);
	}
	/**
	 * The new mail is added to the edit box before the editor starts, so onActivityResult can
	 * close it there with closeEntry.
	 */
	protected void sendMail(){
		m_gbl.m_mailerSettings.folders.editBox.addEntry(this,m_tempMailData);
		Intent intent=new Intent(this, SendMailActivity.class);
		Bundle bundle=new Bundle();

		m_tempMailData.putToBundle(bundle);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_SEND_MAIL);
	}
	/**
	 * The original is closed right after copying; only the copy goes on to the editor.
	 */
	protected void copyAndSendMail(){
		m_tempMailData=m_selectedMailData.copyMail(this);
		m_selectedMailData.closeData();
		sendMail();
	}

	protected void sendReplyCommand(){
		if( m_contextMenuPosition < 0 )return;
		MailData mailData=m_mailDir.openData(m_contextMenuPosition);
		if( mailData == null )return;
		// The false argument builds a reply; sendReplyAllCommand passes true. The source mail is
		// closed before the editor starts.
		m_tempMailData=mailData.setupReplyMail(this,m_gbl.m_mailerSettings,false);
		mailData.closeData();
		sendMail();
	}

	protected void sendReplyAllCommand(){
		if( m_contextMenuPosition < 0 )return;
		MailData mailData=m_mailDir.openData(m_contextMenuPosition);
		if( mailData == null )return;
		m_tempMailData=mailData.setupReplyMail(this,m_gbl.m_mailerSettings,true);
		mailData.closeData();
		sendMail();
	}

	protected void sendForwardingCommand(){
		if( m_contextMenuPosition < 0 )return;
		MailData mailData=m_mailDir.openData(m_contextMenuPosition);
		if( mailData == null )return;
		// Builds a forwarded mail from the row, then closes the source before starting the editor.
		m_tempMailData=mailData.setupForwardingMail(this,m_gbl.m_mailerSettings);
		mailData.closeData();
		sendMail();
	}

	/**
	 * Counts down through the same-type folders, skipping the current one, and moves the row to
	 * the folder in that slot. For example, index 1 with [A, current, B, C]: A brings the count to
	 * 0, current is skipped, and B is chosen. An index past the end moves nothing.
	 */
	protected void moveToFolderCommand(int folderIndex){
		int idx;
		idx=folderIndex;
		List<MailFolder> folders=( m_mailFolder.sendingFlag )?m_gbl.m_mailerSettings.folders.sentFolders():m_gbl.m_mailerSettings.folders.receivingFolders();
		for(MailFolder folder:folders){
			if( folder == m_mailFolder )continue;
			if( idx-- <= 0 ){
				moveToFolder(folder);
				return;
			}
		}
	}
	/**
	 * Closes the activity if the move emptied the folder; otherwise it redraws.
	 */
	protected void moveToFolder(MailFolder folder){
		if( m_contextMenuPosition < 0 )return;
		m_mailDir.moveTo(m_contextMenuPosition,folder);
		if( m_mailDir.getSize() == 0 ){
			finish();
		} else {
			viewList();
		}
	}
	/**
	 * Same slot walk as moveToFolderCommand, but it calls moveMailsTo with the row position.
	 */
	protected void moveMailsToFolderCommand(int folderIndex){
		int idx;
		idx=folderIndex;
		List<MailFolder> folders=( m_mailFolder.sendingFlag )?m_gbl.m_mailerSettings.folders.sentFolders():m_gbl.m_mailerSettings.folders.receivingFolders();
		for(MailFolder folder:folders){
			if( folder == m_mailFolder )continue;
			if( idx-- <= 0 ){
				moveMailsToFolder(folder);
				return;
			}
		}
	}

	protected void moveMailsToFolder(MailFolder folder){
		if( m_contextMenuPosition < 0 )return;
		m_mailDir.moveMailsTo(m_contextMenuPosition,folder);
		if( m_mailDir.getSize() == 0 ){
			finish();
		} else {
			viewList();
		}
	}

	protected void setMailsReadStateCommand(){
		if( m_contextMenuPosition < 0 )return;
		setMailsReadState(m_contextMenuPosition);

	}
	/**
	 * Sets the read state starting from the row's position and then redraws.
	 */
	protected void setMailsReadState(int position){
		m_mailDir.setReadState(position);
		viewList();
	}
	protected void setAllMailsReadStateCommand(){
		m_mailDir.setAllReadState();
		viewList();
	}
	protected void toggleLockMailCommand(){
		if( m_contextMenuPosition < 0 )return;
		toggleLockMail(m_contextMenuPosition);
	}
	/**
	 * Flips the lock on one row and redraws so the lock shows in the list.
	 */
	protected void toggleLockMail(int position){
		m_mailDir.toggleLockEntry(position);
		viewList();
	}
	protected void lockMailsCommand(){
		if( m_contextMenuPosition < 0 )return;
		lockMails(m_contextMenuPosition);
	}
	/**
	 * Locks entries for the given position through the MailDir and redraws.
	 */
	protected void lockMails(int position){
		m_mailDir.lockEntries(position);
		viewList();
	}

	protected void unlockMailsCommand(){
		if( m_contextMenuPosition < 0 )return;
		unlockMails(m_contextMenuPosition);
	}
	/**
	 * Unlocks entries for the given position; unlockAllMailsCommand uses the no-argument form
	 * instead.
	 */
	protected void unlockMails(int position){
		m_mailDir.unlockEntries(position);
		viewList();
	}

	protected void removeMailCommand(){
		// The position is copied into a final local so the dialog callback deletes the row chosen
		// now, even if m_contextMenuPosition changes before the user answers.
		final int finalPosition=m_contextMenuPosition;
		if( finalPosition < 0 )return;
		MailRef mailRef=m_mailDir.getRef(finalPosition);
		// Deletes at once only when confirmation is off and the mail is unlocked (lockTime 0). A
		// locked mail always asks first, with the locked title and message.
		if( m_gbl.m_mailerSettings.general.confirmOnDeleteMessage==0 && mailRef.header.lockTime == 0L ){
			removeMailData(finalPosition);
		} else {
			int msgId= R.string.confirm_delete_mail_data_message;
			int titleId;
			if( mailRef.header.lockTime > 0L ){
				titleId=R.string.confirm_delete_locked_mail_data_title;
				msgId=R.string.confirm_delete_locked_mail_data_message;
			} else {
				titleId=R.string.confirm_delete_mail_data_title;
			}
			String title  =getText(titleId).toString();
			// The message template gets the row's mail number.
			String msg=String.format(getText(msgId).toString(),mailRef.mailNumber);
			(new BmsAlertDialog(this))
					.bmsSetTitle( title ).bmsSetMessage(msg)
					.bmsSetYesDeleteButton( new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg,int which){
							removeMailData(finalPosition);
						}
					}).bmsSetNoCancelDeleteButton(null).bmsShow();
		}
	}
	/**
	 * Asks first only when the confirm setting is on; unlike single delete, lock state is not
	 * checked here.
	 */
	protected void removeMailsCommand(){
		final int finalPosition=m_contextMenuPosition;
		if( finalPosition < 0 )return;
		if( m_gbl.m_mailerSettings.general.confirmOnDeleteMessage==0 ){
			removeMails(finalPosition);
		} else {
			MailRef mailRef=m_mailDir.getRef(finalPosition);
			String title  =getText(R.string.confirm_delete_mail_data_title).toString();
			String msg=String.format(getText(R.string.confirm_delete_mails_message).toString(),mailRef.mailNumber);
			(new BmsAlertDialog(this))
					.bmsSetTitle( title ).bmsSetMessage(msg)
					.bmsSetYesDeleteButton( new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg,int which){
							removeMails(finalPosition);
						}
					}).bmsSetNoCancelDeleteButton(null).bmsShow();
		}
	}
	/**
	 * Always asks first, naming the folder title in the message.
	 */
	protected void removeAllMailsCommand(){
		String message=String.format(getText(R.string.confirm_delete_all_mail_data_message_param).toString(),m_mailFolder.getTitle(this));
		(new BmsAlertDialog(this))
				.bmsSetTitle( R.string.confirm_delete_mail_data_title ).bmsSetMessage(message)
				.bmsSetYesDeleteButton( new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						removeAllMails();
					}
				} ).bmsSetNoCancelDeleteButton( null ).bmsShow();
	}
	/**
	 * Closes the activity when the deletion emptied the folder; otherwise it redraws.
	 */
	protected void removeMailData(int position){
		m_mailDir.deleteEntry(position);
		if( m_mailDir.getSize() == 0 ){
			finish();
		} else {
			viewList();
		}
	}
	protected void removeMails(int position){
		m_mailDir.deleteEntries(position);
		if( m_mailDir.getSize() == 0 ){
			finish();
		} else {
			viewList();
		}
	}
	protected void removeAllMails(){
		// Entries still present after the call stay listed through viewList; only an empty folder
		// closes the activity.
		m_mailDir.deleteAllEntries(false);
		if( m_mailDir.getSize() == 0 ){
			finish();
		} else {
			viewList();
		}
	}
	protected void unlockAllMailsCommand(){
		m_mailDir.unlockEntries();
		viewList();
	}
	/**
	 * Hands this same MailDir to the trash activity through a shared slot id.
	 * REQUEST_SHOW_TRASHCAN then redraws the list to show entries that were restored or removed
	 * there.
	 */
	protected void showTrashcanCommand(){
		int sharedId=MailDir.pushSharedInstance(m_mailDir);
		Intent intent=new Intent( this, MailTrashcanActivity.class );
		Bundle bundle=new Bundle();
		bundle.putInt("SharedID", sharedId);
		intent.putExtras(bundle);
		startActivityForResult(intent,REQUEST_SHOW_TRASHCAN);
	}
	protected void undeleteAllMailsCommand(){
		m_mailDir.undeleteAll();
		viewList();
	}
	protected void emptyTrashCanCommand(){
		// The confirm message shows the current trash count.
		String msg=String.format(getText(R.string.confirm_empty_trashcan_data_message_param).toString(),m_mailDir.m_trashCan.size());
		(new BmsAlertDialog(this))
				.bmsSetTitle( R.string.confirm_clear_trashcan_data_title ).bmsSetMessage(msg)
				.bmsSetYesDeleteButton( new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dlg,int which){
						m_mailDir.clearTrashCanEntries(true);
					}
				}).bmsSetNoCancelDeleteButton(null).bmsShow();
	}
	/**
	 * Opens the context-menu row and shows it; a null open result does nothing.
	 */
	protected void showMailCommand(){
		if( m_contextMenuPosition < 0 )return;
		m_selectedMailData=m_mailDir.openData(m_contextMenuPosition);
		if( m_selectedMailData != null ){
			showMail();
		}
	}
	protected void showMail(){
		// Only receiving folders mark the mail READ when it is opened.
		if( !m_mailFolder.sendingFlag ){
			m_selectedMailData.header.setStatus("READ");
		}
		Intent intent=new Intent(this, ReadMailActivity.class);
		Bundle bundle=new Bundle();

		m_selectedMailData.putToBundle(bundle);
		intent.putExtras(bundle);
		startActivityForResult(intent,REQUEST_READ_MAIL);
	}

	protected void resetMailNumbersCommand(){
		m_mailDir.resetMailNumbers();
		viewList();
	}

	/**
	 * The result code is ignored; the mail header's status decides what happens.
	 */
	public void onActivityResult(int requestCode,int resultCode,Intent intent) {
		switch(requestCode) {
			case REQUEST_READ_MAIL:
			case REQUEST_EDIT_MAIL:
				if( m_selectedMailData != null ){
					// For a mail that was read or edited: a SENT mail is saved to the sent folder
					// and its entry removed with false. Otherwise a temporary mail is removed with
					// true. Either way the mail is closed, the list redrawn, and an empty folder
					// closes the activity.
					if( m_selectedMailData.header.status.equals("SENT") ){
						m_gbl.m_mailerSettings.folders.saveSentMail(this,m_selectedMailData);
						m_mailDir.removeEntry(m_selectedMailData.header,false);
					} else {
						if( m_selectedMailData.header.tempData ){
							m_mailDir.removeEntry(m_selectedMailData.header,true);
						}
					}
					m_selectedMailData.closeData();
					m_selectedMailData=null;
					viewList();
					if( m_mailDir.getSize() <= 0 ) {
						finish();
					}
				}
				break;
			case REQUEST_SEND_MAIL:
				// For a new mail: if it was sent, it is saved as sent and closed in the edit box
				// with true. Otherwise it is closed there with its own tempData flag.
				if( m_tempMailData != null ){
					MailFolder folder=m_gbl.m_mailerSettings.folders.editBox;
					if( m_tempMailData.header.status.equals("SENT") ){
						m_gbl.m_mailerSettings.folders.saveSentMail(this,m_tempMailData);
						folder.closeEntry(this,m_tempMailData,true);
					} else {
						folder.closeEntry(this,m_tempMailData,m_tempMailData.header.tempData);
					}
					m_tempMailData=null;
					viewList();
				}
				break;
			case REQUEST_SHOW_TRASHCAN:
				viewList();
				break;
		}
	}
	/**
	 * Returns false so the long press goes on to open the registered context menu.
	 */
	public boolean onItemLongClick(
			AdapterView<?> parent,
			View view,
			final int position,
			long id
	){
		return false;
	}
}
