/*
 * Activity that lists every e-mail address of the stored contacts, one row per address, and lets
 * the user pick one, edit or add a contact, or delete one. Optional NameFilter, AddressFilter or
 * Keyword extras narrow the rows through AddressPickup.makeList, which fills both m_addressList
 * and the parallel string list that the adapter holds. Picking a row returns its name and address
 * to the caller as the activity result and finishes. Edits go through AppSettingItem.editSettings;
 * m_currentIndex and m_lastRegisterNo hold the pending edit until onActivityResult saves or drops
 * it and rebuilds the rows. Row-targeting commands read m_contextMenuPosition, which menus, keys
 * or the list selection set.
 */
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

public class AddressBookActivity extends BmsActivity implements AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener{
	/**
	 * Request code for the contact editor; onActivityResult acts only on this code.
	 */
	public
	final int REQUEST_EDIT_SETTINGS = 100;

	protected ListView m_settingsListView;
	protected ArrayAdapter<String> m_settingsArrayAdapter;

	protected ContactInfo m_contactInfo;
	/**
	 * Tab-separated name, label and address strings backing the adapter. They must stay parallel
	 * to m_addressList, since getView looks rows up by position in m_addressList. makeList clears
	 * and refills this same instance, so the adapter keeps seeing current data.
	 */
	protected List<String> m_entryNameList;

	/**
	 * One entry per shown address; every rebuild replaces it with a new list.
	 */
	protected List<AddressPickup> m_addressList;

	protected BmsListProperty m_bmsListProperty;
	protected int m_listItemViewResId;

	/**
	 * Null means no filter. When either the name or the address filter is set, m_strKeyword is
	 * ignored. When filtering leaves no rows, all three are cleared.
	 */
	protected String m_nameFilter;
	protected String m_addressFilter;
	protected String m_strKeyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mail_activity_address_book);

		// Any missing extra stays null, which makeList treats as no filtering.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				m_nameFilter =  extras.getString("NameFilter");
				m_addressFilter =  extras.getString("AddressFilter");
				m_strKeyword =  extras.getString("Keyword");
			}
		} catch (Exception ex) {
		}

		m_contactInfo = new ContactInfo(this);

		// The screen is kept on only if a connection is reported at creation; onDestroy clears the
		// flag.
		if (m_gbl.BTConnected()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		m_listItemViewResId = R.layout.layout_name_label_mailaddress;

		// Three columns, name, label and address, in the same order as the tab-separated fields of
		// each entry string.
		m_bmsListProperty = new BmsListProperty(this,"LV",-1,
				new BmsLVHdr[] {
						new BmsLVHdr(0,getText(R.string.name_fieldname).toString(),30),
						new BmsLVHdr(1,getText(R.string.label_fieldname).toString(),20),
						new BmsLVHdr(2, getText(R.string.address_fieldname).toString(), 50),
				});

		// Must run before the adapter is built, because it creates the m_entryNameList instance
		// that the adapter wraps.
		loadSettings();

		m_settingsListView = (ListView) findViewById(R.id.list_view_settings);

		m_settingsArrayAdapter
				= new ArrayAdapter<String>(this, m_listItemViewResId, m_entryNameList) {
			@Override
		 	public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				// A recycled view is reused; a new one is inflated only when none is supplied.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(m_listItemViewResId, null);
				}

				// Row data comes from m_addressList, not from the adapter's strings, so both lists
				// must match in order. Any text view missing from the layout is left unset.
				AddressPickup addrPickup = m_addressList.get(position);

				if (addrPickup != null) {
					TextView txtView;

					txtView = (TextView)view.findViewById(R.id.name);
					if (txtView != null) {
						txtView.setText(addrPickup.displayName);
					}

					txtView = (TextView)view.findViewById(R.id.label);
					if (txtView != null) {
						txtView.setText(addrPickup.label);
					}

					txtView = (TextView)view.findViewById(R.id.mailAddress);
					if (txtView != null) {
						txtView.setText(addrPickup.mailAddress);
					}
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

		btn = (Button) findViewById(R.id.button_edit_address);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Edits the selected row's contact, or starts a new contact when no row is
					// selected (negative index).
					ListView lv = m_settingsListView;
					int index = getListSelection(lv);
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
					// Finishes without setting a result, so the caller gets the default canceled
					// result.
					finish();
				}
			});
		}

		// Each entry pairs the name of one of this activity's command methods with a key code.
		setBmsRequestKeys(new BmsKeyReq[]{
				new BmsKeyReq("editNewSettingsCommand",KeyEvent.KEYCODE_Q,0,0),
				new BmsKeyReq("editSettingsCommand",KeyEvent.KEYCODE_MINUS,2,m_settingsListView.getId()),
				new BmsKeyReq("removeSettingItemCommand",KeyEvent.KEYCODE_R,0,m_settingsListView.getId()),
		});

		startBmsLink();
	}

	protected int loadSettings() {
		m_contactInfo.loadData();

		m_entryNameList = new ArrayList<String>();

		// Name and address filters take precedence over the keyword. Example: NameFilter "Ann"
		// together with Keyword "x" filters by name only.
		if (m_nameFilter != null || m_addressFilter != null ){
			m_addressList = AddressPickup.makeList(m_contactInfo, m_entryNameList, m_nameFilter, m_addressFilter);
		} else if (m_strKeyword != null) {
			m_addressList = AddressPickup.makeList(m_contactInfo, m_entryNameList, m_strKeyword);
		} else {
			m_addressList = AddressPickup.makeList(m_contactInfo, m_entryNameList, null);
		}

		// If the filters match nothing, they are dropped for good and the full list is shown, so
		// later rebuilds are unfiltered too.
		if ((m_nameFilter != null || m_addressFilter != null || m_strKeyword != null)
				&& m_addressList.size() == 0) {
			m_nameFilter = null;
			m_addressFilter = null;
			m_strKeyword = null;
			m_addressList = AddressPickup.makeList(m_contactInfo, m_entryNameList, null);
		}

		// Number of rows, equal to the size of m_addressList.
		return m_entryNameList.size();
	}

	/**
	 * Rebuilds the rows from the contact data already in memory, using the same filter rules as
	 * loadSettings, then tells the adapter to redraw.
	 */
	protected void reviewSettings(int index) {
		if (m_nameFilter != null || m_addressFilter != null ){
			m_addressList = AddressPickup.makeList(m_contactInfo, m_entryNameList, m_nameFilter, m_addressFilter);
		} else if (m_strKeyword != null) {
			m_addressList = AddressPickup.makeList(m_contactInfo, m_entryNameList, m_strKeyword);
		} else {
			m_addressList = AddressPickup.makeList(m_contactInfo, m_entryNameList, null);
		}

		if ((m_nameFilter != null || m_addressFilter != null || m_strKeyword != null)
				&& m_addressList.size() == 0) {
			m_nameFilter = null;
			m_addressFilter = null;
			m_strKeyword = null;
			m_addressList = AddressPickup.makeList(m_contactInfo, m_entryNameList, null);
		}

		if (m_settingsArrayAdapter != null) {
			m_settingsArrayAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// Ends the link before the base teardown and clears the keep-screen flag set in onCreate.
		endBmsLink();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void beforeExecCmd() {
		// Copies the list selection into m_contextMenuPosition, the row that the command methods
		// act on.
		m_contextMenuPosition = getListSelection(m_settingsListView);
	}

	/**
	 * Target row for the command methods; a negative value means none, and each command then does
	 * nothing.
	 */
	int m_contextMenuPosition;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Reset first, so a menu opened from another view never carries an old row.
		m_contextMenuPosition = -1;

		if (v.getId() == R.id.list_view_settings) {
			if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				m_contextMenuPosition = info.position;
			}

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.mail_addressbook_contextmenu, menu);
			menu.setHeaderTitle(R.string.address_book_menu);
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
		inflater.inflate(R.menu.mail_addressbook_menu, menu);

		// The list-operation group starts hidden.
		menu.setGroupVisible(R.id.group_list_operation,false);

		setBmsOptionMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Options items carry no adapter menu info, so the target row is read from the list view
		// before the item is handled.
		m_contextMenuPosition = getContextMenuViewItemPosition(m_settingsListView);

		if (onItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shared by the context and option menus. It returns false for ids it does not handle, so the
	 * caller passes those to the base class.
	 */
	public boolean onItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_context_select_item:
			applySettingsCommand();
			return true;
		case R.id.menu_context_edit_item:
			editSettingsCommand();
			return true;
		case R.id.menu_context_new_item:
			editNewSettingsCommand();
			return true;
		case R.id.menu_context_delete_item:
			removeSettingItemCommand();
			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= 0) {
			applySettings(position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press unhandled, so Android shows the context menu
		// registered for the list.
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Either Ctrl key counts.
		int metaMask = event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON|KeyEvent.META_CTRL_RIGHT_ON);
		boolean isCtrlDown = ( metaMask != 0 );

		// Insert is consumed on both down and up, so the base class never sees it; only the down
		// event starts a new contact.
		if (event.getKeyCode() == KeyEvent.KEYCODE_INSERT) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				editNewSettingsCommand();
			}
			return true;
		}

		int pvsMode = getAccessibilityListSelection(m_settingsListView);

		// For values below -1, all remaining keys go to the base class untouched.
		if (pvsMode < -1) {
			return super.dispatchKeyEvent(event);
		}

		m_contextMenuPosition = pvsMode;

		// Ctrl+E edits and Forward Delete asks to delete the row taken from pvsMode. Both are
		// consumed on down and up alike, but act only on down.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_E:
			if (isCtrlDown) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					editSettingsCommand();
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				removeSettingItemCommand();
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	protected void applySettingsCommand() {
		int index = m_contextMenuPosition;
		if (index >= 0) {
			applySettings(index);
		}
	}

	protected void applySettings(int index) {
		if (index < 0) {
			return;
		}

		// index is a row in m_addressList. The result carries that row's display name and address
		// under UserName and MailAddress.
		AddressPickup item = m_addressList.get(index);

		Intent data = new Intent();

		Bundle extras = new Bundle();
		extras.putString("UserName",item.displayName);
		extras.putString("MailAddress",item.mailAddress);

		data.putExtras(extras);
		setResult(RESULT_OK,data);

		finish();
	}

	/**
	 * Position in m_contactInfo of the contact being edited, and the number that editSettings
	 * returned for it. Together they describe the one pending edit that onActivityResult
	 * completes.
	 */
	protected int m_currentIndex;
	protected int m_lastRegisterNo;

	protected void editNewSettingsCommand() {
		// The blank contact is stored in m_contactInfo before editing, so it has an index for
		// m_currentIndex.
		ContactItem item = new ContactItem();

		m_contactInfo.add(item);

		AppSettingItem settings = item.toSettings(this);

		if (settings != null) {
			m_currentIndex = m_contactInfo.indexOf(item);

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
		// index is a list row. Several rows can share one contact, one per address, and the edit
		// applies to that whole contact.
		AddressPickup item = m_addressList.get(index);

		AppSettingItem settings = item.item.toSettings(this);

		if (settings != null) {
			m_currentIndex = m_contactInfo.indexOf(item.item);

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
					m_contactInfo.saveItem(m_currentIndex);
					int index = AddressPickup.indexOfFirstPickup(m_addressList,item);
					reviewSettings(index);
				} else {
					m_contactInfo.remove(item);
				}
			}
			break;
		}
	}

	public void removeSettingItemCommand() {
		// The row is copied to a final local because the dialog callback runs later, when
		// m_contextMenuPosition may have changed.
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
		// Deleting removes the whole contact behind the row, so the rows for its other addresses
		// disappear too. Example: a contact with two addresses shows as rows 3 and 4, and deleting
		// row 4 removes both. firstIndex is looked up before removal, while the contact still has
		// rows.
		AddressPickup pickup = m_addressList.get(index);

		int firstIndex = AddressPickup.indexOfFirstPickup(m_addressList,pickup.item);

		int contactIndex = m_contactInfo.indexOf(pickup.item);
		m_contactInfo.removeItem(contactIndex);

		reviewSettings(firstIndex);
	}

}
