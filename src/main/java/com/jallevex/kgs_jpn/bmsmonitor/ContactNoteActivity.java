package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact manager: lists the contacts one row per person, optionally narrowed by the name keyword
 * of the "Command" extra, and creates, edits and deletes them.
 */
public class ContactNoteActivity extends BmsActivity implements AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener{
	/**
	 * onActivityResult matches this code to take back the registered settings.
	 */
	public
	final int REQUEST_EDIT_SETTINGS = 100;

	/**
	 * Columns of a row in the order of the list headers; the names are those of
	 * ContactInfo.setSelectedColumnList.
	 */
	protected static final String[] LIST_COLUMNS = { "DisplayName", "PhoneNumber1", "MailAddress1" };

	protected ListView m_settingsListView;
	protected ArrayAdapter<String> m_settingsArrayAdapter;
	protected TextView m_purposeTextView;

	/** Every contact. */
	protected ContactInfo m_contactInfo;
	/** The contacts shown: all of them, or those whose names contain m_strKeyword. */
	protected ContactInfo m_listInfo;
	/**
	 * The adapter holds this instance, so after the adapter is built the list is refilled in
	 * place, never replaced.
	 */
	protected List<String> m_entryNameList;

	protected BmsListProperty m_bmsListProperty;
	protected int m_listItemViewResId;

	/**
	 * Null shows every contact; makeList sets it to null when nothing matches.
	 */
	protected String m_strKeyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phone_activity_contact_note);
		setTitle(R.string.contact_note_title);

		// The optional "Command" extra is a name keyword; null means the whole list.
		try {
			// Any exception here is swallowed, which leaves m_strKeyword null and shows the whole
			// list.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				m_strKeyword =  extras.getString("Command");
			}
		} catch (Exception ex) {
		}

		m_contactInfo = new ContactInfo(this);
		m_listInfo = new ContactInfo(this);

		// The screen is kept on only if m_gbl.BTConnected() is true at creation; onDestroy clears
		// the flag either way.
		if (m_gbl.BTConnected()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		m_listItemViewResId = R.layout.layout_contact_name_phone_mail;

		// The three headers line up with LIST_COLUMNS: name, first phone number, first mail
		// address.
		m_bmsListProperty = new BmsListProperty(this,"LV",-1,
				new BmsLVHdr[] {
						new BmsLVHdr(0,getText(R.string.name_fieldname).toString(),40),
						new BmsLVHdr(1,getText(R.string.phone_fieldname).toString(),30),
						new BmsLVHdr(2, getText(R.string.address_fieldname).toString(), 30),
				});

		m_purposeTextView = (TextView) findViewById(R.id.mx_purpose_message);

		// This must run before the adapter is built, because the adapter is bound to the
		// m_entryNameList instance created here.
		loadSettings();

		m_settingsListView = (ListView) findViewById(R.id.list_view_settings);

		m_settingsArrayAdapter
				= new ArrayAdapter<String>(this, m_listItemViewResId, m_entryNameList) {
			@Override
		 	public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				if (view == null) {
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(m_listItemViewResId, null);
				}

				// Rows are drawn from m_listInfo, which setSelectedColumnList keeps in step with
				// the adapter's strings.
				ContactItem item = m_listInfo.get(position);

				TextView txtView;

				txtView = (TextView)view.findViewById(R.id.name);
				if (txtView != null) {
					txtView.setText(item.displayName);
				}

				txtView = (TextView)view.findViewById(R.id.phoneNumber);
				if (txtView != null) {
					// phoneNumber1 and emailAddress1 return empty strings when absent, so such
					// rows show blank cells.
					txtView.setText(item.phoneNumber1());
				}

				txtView = (TextView)view.findViewById(R.id.mailAddress);
				if (txtView != null) {
					txtView.setText(item.emailAddress1());
				}

				return view;
		    }
		};

		m_settingsListView.setAdapter(m_settingsArrayAdapter);

		registerForContextMenu(m_settingsListView);

		m_bmsListProperties.put(m_settingsListView,m_bmsListProperty);

		m_settingsArrayAdapter.registerDataSetObserver(new DataSetObserverForWL(this,m_settingsListView));

		m_settingsListView.setOnItemClickListener(this);
		m_settingsListView.setOnItemLongClickListener(this);

		Button btn;

		btn = (Button) findViewById(R.id.button_edit_contact);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a row selected this edits it; with no selection it creates a new
					// contact instead.
					int index = getListSelection(m_settingsListView);
					if (index >= 0) {
						editSettings(index);
					} else {
						editNewSettingsCommand();
					}
				}
			});
		}

		btn = (Button) findViewById(R.id.windows_idcancel);
		if(btn != null){
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// These are the key bindings for the command methods named here, and each name must match
		// a method of this class.
		setBmsRequestKeys(new BmsKeyReq[]{
				new BmsKeyReq("editNewSettingsCommand",KeyEvent.KEYCODE_Q,0,0),
				new BmsKeyReq("editSettingsCommand",KeyEvent.KEYCODE_MINUS,2,m_settingsListView.getId()),
				new BmsKeyReq("removeSettingItemCommand",KeyEvent.KEYCODE_R,0,m_settingsListView.getId()),
		});

		// This is paired with endBmsLink in onDestroy.
		startBmsLink();
	}

	/**
	 * Returns the number of rows loaded.
	 */
	protected int loadSettings() {
		m_contactInfo.loadData();

		m_entryNameList = new ArrayList<String>();
		makeList();

		return m_entryNameList.size();
	}

	/**
	 * Fills m_listInfo and m_entryNameList. A keyword that matches nothing is dropped for good,
	 * so the whole list is shown instead of an empty one.
	 */
	protected void makeList() {
		m_listInfo.clear();
		if (m_strKeyword != null) {
			m_contactInfo.searchByName(m_strKeyword, m_listInfo);
			if (m_listInfo.size() == 0) {
				m_strKeyword = null;
			}
		}
		if (m_strKeyword == null) {
			m_listInfo.addAll(m_contactInfo);
		}
		m_listInfo.setSelectedColumnList(LIST_COLUMNS, m_entryNameList);

		if (m_purposeTextView != null) {
			// The count shown is the number of rows in the possibly narrowed list, not of all
			// contacts.
			m_purposeTextView.setText(String.format(getText(R.string.contact_note_count_param).toString(), m_listInfo.size()));
		}
	}

	/**
	 * Rebuilds the list in place, reusing the same m_entryNameList so the adapter keeps its backing
	 * list, and moves the linked selection to focusItem (the first row if it is not shown).
	 */
	protected void reviewSettings(ContactItem focusItem) {
		makeList();

		if (m_settingsArrayAdapter != null) {
			m_settingsArrayAdapter.notifyDataSetChanged();
		}
		sendBmsTextChangedCommand(m_purposeTextView);

		BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
		if (bmsWindowLink != null) {
			bmsWindowLink.UpdateListLink(this, m_settingsListView, m_listInfo.indexOf(focusItem));
		}
	}

	@Override
	public void onDestroy() {
		endBmsLink();
		// This clears the keep-screen-on flag whether or not onCreate set it.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void beforeExecCmd() {
		// Commands run from bound keys act on the current list selection.
		m_contextMenuPosition = getListSelection(m_settingsListView);
	}

	int m_contextMenuPosition;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// This resets to -1 so that a menu opened without adapter info leaves the item commands
		// with nothing to act on.
		m_contextMenuPosition = -1;

		if (v.getId() == R.id.list_view_settings) {
			if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// position is a row in m_listInfo, the shown list, not an index in m_contactInfo.
				m_contextMenuPosition = info.position;
			}

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.phone_contact_note_contextmenu, menu);
			menu.setHeaderTitle(R.string.contact_note_menu);
		}

		startBmsContextMenuLink(menu,v,menuInfo);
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
		inflater.inflate(R.menu.phone_contact_note_menu, menu);

		// The list-operation group starts hidden in the options menu.
		menu.setGroupVisible(R.id.group_list_operation,false);

		setBmsOptionMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options menu has no position of its own, so the command target is taken from the
		// list's current item.
		m_contextMenuPosition = getContextMenuViewItemPosition(m_settingsListView);

		if (onItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns false for ids it does not handle, so the callers pass them on to the superclass.
	 */
	public boolean onItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_context_edit_item:
			editSettingsCommand();
			return true;
		case R.id.menu_context_new_item:
			editNewSettingsCommand();
			return true;
		case R.id.menu_context_delete_item:
			removeSettingItemCommand();
			return true;
		case R.id.menu_show_all_contacts:
			showAllCommand();
			return true;
		case R.id.menu_clear_all_contacts:
			clearAllContactsCommand();
			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap opens the contact for editing; this screen returns nothing to its caller.
		if (position >= 0) {
			editSettings(position);
		}
	}

	/**
	 * Returning false leaves the long press unconsumed, so the context menu registered in onCreate
	 * can open.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Either the left or the right Ctrl key counts.
		int metaMask = event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON|KeyEvent.META_CTRL_RIGHT_ON);
		boolean isCtrlDown = ( metaMask != 0 );

		// Insert always creates a new entry, whatever the list selection; only the down event
		// acts, and the up event is consumed as well.
		if (event.getKeyCode() == KeyEvent.KEYCODE_INSERT) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				editNewSettingsCommand();
			}
			return true;
		}

		int pvsMode = getAccessibilityListSelection(m_settingsListView);

		// A value below -1 means no list context for these keys, so normal dispatch applies.
		if (pvsMode < -1) {
			return super.dispatchKeyEvent(event);
		}

		// Here pvsMode is -1 or more, so -1 leaves the commands below with nothing to act on.
		m_contextMenuPosition = pvsMode;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_E:
			if (isCtrlDown) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					editSettingsCommand();
				}
				return true;
			}
			// Without Ctrl, E falls through to normal dispatch.
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				removeSettingItemCommand();
			}
			// Forward delete is always consumed; with no selection removeSettingItemCommand does
			// nothing.
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * This is an index in m_contactInfo, not a row of the shown list.
	 */
	protected int m_currentIndex;
	protected int m_lastRegisterNo;

	protected void editNewSettingsCommand() {
		// The new blank contact is added before editing, so m_currentIndex can point at it when
		// the result comes back.
		ContactItem item = new ContactItem();

		m_contactInfo.add(item);

		AppSettingItem settings = item.toSettings(this);

		if (settings != null) {
			m_currentIndex = m_contactInfo.indexOf(item);

			// The editor's settings object is registered under this number and taken back in
			// onActivityResult.
			m_lastRegisterNo = settings.editSettings(this,REQUEST_EDIT_SETTINGS);
		}
	}

	protected void editSettingsCommand() {
		int index = m_contextMenuPosition;

		if (index >= 0) {
			editSettings(index);
		}
	}

	protected void editSettings(int index) {
		ContactItem item = m_listInfo.get(index);

		AppSettingItem settings = item.toSettings(this);

		if (settings != null) {
			// This stores the index in m_contactInfo, not the row index, because the rows may be
			// a filtered part of the contacts.
			m_currentIndex = m_contactInfo.indexOf(item);

			m_lastRegisterNo = settings.editSettings(this,REQUEST_EDIT_SETTINGS);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_EDIT_SETTINGS:
			// The registered settings are always taken back here, even when the edit is cancelled;
			// a null result means nothing is saved. A contact not stored yet, a new one, is saved
			// only when the editor returns OK, and is dropped otherwise.
			AppSettingItem settingItem = AppSettingItem.unregisterInstance(m_lastRegisterNo);
			if (settingItem != null) {
				ContactItem item = m_contactInfo.get(m_currentIndex);
				if (resultCode == RESULT_OK || item.rawContactId.length() > 0) {
					item.copySettings(this,settingItem);
					// After the contact is stored, the list is rebuilt with the edited contact
					// selected.
					m_contactInfo.saveItem(m_currentIndex);
					reviewSettings(item);
				} else {
					// This removes the contact from memory only; nothing was stored for it.
					m_contactInfo.remove(item);
				}
			}
			break;
		}
	}

	public void removeSettingItemCommand() {
		// The position is captured now because m_contextMenuPosition can change before the dialog
		// is confirmed.
		final int finalPosition = m_contextMenuPosition;

		if (finalPosition >= 0) {
			new BmsAlertDialog(this)
				.bmsSetTitle(R.string.confirm_delete_address_settings_title)
				.bmsSetMessage(R.string.confirm_delete_person_settings_message)
				.bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						removeSettingItem(finalPosition);
					}
				})
				.bmsSetNoCancelDeleteButton(null)
				.bmsShow();
		}
	}

	public void removeSettingItem(int index) {
		// index is a row in m_listInfo, so it is mapped to its m_contactInfo index before removal.
		ContactItem item = m_listInfo.get(index);
		// The row that follows takes the place of the removed one in the linked selection.
		ContactItem nextItem = (index + 1 < m_listInfo.size()) ? m_listInfo.get(index + 1) : null;

		int contactIndex = m_contactInfo.indexOf(item);
		// removeItem takes an index in m_contactInfo, not a row index.
		m_contactInfo.removeItem(contactIndex);

		reviewSettings(nextItem);
	}

	protected void showAllCommand() {
		// Clearing the keyword lasts; later rebuilds also show every contact.
		m_strKeyword = null;
		reviewSettings(null);
	}

	public void clearAllContactsCommand() {
		new BmsAlertDialog(this)
			.bmsSetTitle(R.string.confirm_clear_all_contacts_title)
			.bmsSetMessage(R.string.confirm_clear_all_contacts_message)
			.bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					clearAllContacts();
				}
			})
			.bmsSetNoCancelDeleteButton(null)
			.bmsShow();
	}

	/**
	 * Deletes every contact the provider lets this app remove, then reloads the list from the
	 * provider so it shows whatever is left.
	 */
	public void clearAllContacts() {
		new ContactNoteUtil(this).clearAllContacts();

		// This is cleared before reloading so that deleted contacts do not stay in memory.
		m_contactInfo.clear();
		m_contactInfo.loadData();

		reviewSettings(null);
	}
}
