/*
 * Shows the phone entries built from the contacts as a list and returns the tapped entry's name
 * and number to the calling activity as its result. The list is filtered by an optional "Keyword"
 * extra, and the filter falls back to every entry when nothing matches. Contacts are created,
 * edited and deleted from buttons, menus and keys, and three quick-dial shortcuts can be set or
 * cleared. Menu, key and link commands share m_contextMenuPosition: each entry point stores the
 * row it acts on there, then calls the matching *Command method, which does nothing when the
 * stored value is negative. Edits run in a separate settings screen, and onActivityResult saves or
 * discards them.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PhoneBookActivity extends BmsActivity implements AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener
{
	/**
	 * Request code passed to settings.editSettings; onActivityResult handles only results that
	 * carry this code.
	 */
	public final int REQUEST_EDIT_SETTINGS = 100;

	protected ListView			m_settingsListView = null;
	protected ArrayAdapter<String> m_settingsArrayAdapter = null;
	protected List<String>		m_entryNameList = null;
	protected ContactInfo		m_contactInfo = null;
	protected int				m_currentIndex;
	/**
	 * Number that editSettings returns when it launches the editor; onActivityResult passes it to
	 * AppSettingItem.unregisterInstance to get the edited settings back.
	 */
	protected int				m_lastRegisterNo = 0;
	int							m_listItemViewResId = 0;
	BmsListProperty				m_bmsListProperty = null;
	/**
	 * Row the next *Command call acts on, or -1 when there is none; every *Command method except
	 * the shortcut-clearing one ignores negative values.
	 */
	int							m_contextMenuPosition;
	protected List<PhonePickup>	m_phoneList = null;
	protected String			m_strKeyword = null;

    @Override
    public void onCreate( Bundle savedInstanceState )
	{
        super.onCreate( savedInstanceState );
        setContentView( R.layout.phone_activity_phone_book );

        m_contactInfo = new ContactInfo( this );
        // The keep-screen-on flag depends only on the connection state at creation; onDestroy
        // clears it unconditionally.
        if ( m_gbl.BTConnected() )
        {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
        // Any failure while reading the extras leaves m_strKeyword null, so the unfiltered list is
        // shown.
        try
        {
	    	Bundle extras = getIntent().getExtras();
	    	if ( extras != null )
	    	{
				m_strKeyword = extras.getString( "Keyword" );
	    	}
        }
        catch ( Exception e )
        {
        }

		m_listItemViewResId = R.layout.layout_name_phonenumber;
		// Declares three columns, with widths 40, 30 and 30, in the same order as the name, label
		// and phone number views that getView fills.
		m_bmsListProperty = new BmsListProperty(
				this,
				"LV",
				-1,
				new BmsLVHdr[]{
						new BmsLVHdr( 0, getText( R.string.name_fieldname ).toString(), 40 ),
						new BmsLVHdr( 1, getText( R.string.label_fieldname ).toString(), 30 ),
						new BmsLVHdr( 2, getText( R.string.phone_fieldname ).toString(), 30 ),
						} );

        // Must run before the adapter is built, because the adapter is bound to the
        // m_entryNameList object that loadSettings creates.
        loadSettings();
        m_settingsListView = (ListView)findViewById( R.id.list_view_settings );
        m_settingsArrayAdapter = new ArrayAdapter<String>( this, m_listItemViewResId, m_entryNameList )
        {
			public View getView( int position, View convertView, ViewGroup parent )
			{
				if ( convertView == null )
				{ 
					// レイアウトを作成
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( LAYOUT_INFLATER_SERVICE );
					convertView = inflater.inflate( m_listItemViewResId, null );
				}
				
				// The adapter's row count comes from m_entryNameList, but each row is drawn from
				// m_phoneList at the same position, so the two lists must stay the same length.
				PhonePickup phonePickup = m_phoneList.get( position );
				// 項目表示のTextViewを取得
				if ( phonePickup != null )
				{
					// ユーザ名を設定
					TextView txtList1 = (TextView)convertView.findViewById( R.id.name );
					if ( txtList1 != null )
					{
						txtList1.setText( phonePickup.userName );
					}
	
					// ラベル名を設定
					txtList1 = (TextView)convertView.findViewById( R.id.label );
					if ( txtList1 != null )
					{
						txtList1.setText( phonePickup.label );
					}
	
					// 電話番号を設定
					txtList1 = (TextView)convertView.findViewById( R.id.phoneNumber );
					if ( txtList1 != null )
					{
						txtList1.setText( phonePickup.phoneNumber );
					}
				}
				return convertView;
			}
        };
        m_settingsListView.setAdapter( m_settingsArrayAdapter );
        registerForContextMenu( m_settingsListView );
        m_bmsListProperties.put( m_settingsListView, m_bmsListProperty );
        m_settingsArrayAdapter.registerDataSetObserver( new DataSetObserverForWL( this, m_settingsListView ) );

        m_settingsListView.setOnItemClickListener( this );
        m_settingsListView.setOnItemLongClickListener( this );

        // Editボタン
        Button editButton = (Button)findViewById( R.id.button_edit_address );
        if ( editButton != null )
        {
	        editButton.setOnClickListener(
	        	new View.OnClickListener()
	        	{
	        		public void onClick( View v )
	        		{
	        			// A negative index means no row is selected; the button then creates a new
	        			// contact instead of editing one.
	        			int listItemIdx = getListSelection( m_settingsListView );
	        			if ( listItemIdx >= 0 )
	        			{
	        				editSettings( listItemIdx );
	        			}
	        			else
	        			{
		        			editNewSettingsCommand();
	        			}
	        		}
	        	} );
        }

        Button cancelButton = (Button)findViewById( R.id.windows_idcancel );
        if ( cancelButton != null )
        {
	        cancelButton.setOnClickListener(
	        	new View.OnClickListener()
	        	{
	        		public void onClick( View v )
	        		{
        				finish();
	        		}
	        	} );
        }

        // Each string matches the name of a command method in this class, and the third request is
        // tied to the list view through its id.
        setBmsRequestKeys( new BmsKeyReq[]{
			    new BmsKeyReq( "editNewSettingsCommand", 45, 0, 0 ),
			    new BmsKeyReq( "editSettingsCommand", 69, 2, m_settingsListView.getId() ),
			    new BmsKeyReq( "removeSettingItemCommand", 46, 0, m_settingsListView.getId() ),
        } );

        startBmsLink();
    }

    /**
     * Reloads the contacts, then builds the rows into a new name list; the return value is the row
     * count.
     */
    protected int loadSettings()
    {
    	m_contactInfo.loadData();
    	m_entryNameList = new ArrayList<String>();
    	m_phoneList = PhonePickup.makeList( m_contactInfo, m_entryNameList, m_strKeyword );
    	// Once a keyword has matched nothing it is dropped for good. For example, a keyword with
    	// zero matches gives the full list here, and later refreshes through reviewSettings also
    	// stay unfiltered.
    	if ( m_strKeyword != null && m_phoneList.size() == 0 )
    	{
    		// 該当無い場合は、キーワード無しにして再度呼出し
        	m_strKeyword = null;
        	m_phoneList = PhonePickup.makeList( m_contactInfo, m_entryNameList, m_strKeyword );
    	}
        return m_entryNameList.size();
    }

    /**
     * Rebuilds the rows from the contacts already in memory, without calling loadData. It reuses
     * the same m_entryNameList object, because the adapter holds that reference. firstPosition is
     * handed to the window link so it can place the list.
     */
    protected void reviewSettings( int firstPosition )
    {
    	m_phoneList = PhonePickup.makeList( m_contactInfo, m_entryNameList, m_strKeyword );
    	if ( m_strKeyword != null && m_phoneList.size() == 0 )
    	{
    		// 該当無い場合は、キーワード無しにして再度呼出し
        	m_strKeyword = null;
        	m_phoneList = PhonePickup.makeList( m_contactInfo, m_entryNameList, m_strKeyword );
    	}
		if ( m_settingsArrayAdapter != null )
		{
			m_settingsArrayAdapter.notifyDataSetChanged();
		}

        BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
    	if ( bmsWindowLink != null )
    	{
            bmsWindowLink.UpdateListLink( this, m_settingsListView, firstPosition );
    	}
	}

    @Override
    public void onDestroy()
    {
    	endBmsLink();
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        super.onDestroy();
    }

	@Override
	protected void beforeExecCmd()
	{
		// Hook that runs before a command: it stores the current list selection so the *Command
		// methods act on the selected row.
		m_contextMenuPosition = getListSelection( m_settingsListView );
	}
	
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
		super.onCreateContextMenu( menu, v, menuInfo );
		// Reset first, so that a menu opened on another view, or one without adapter info, leaves
		// every row command with nothing to act on.
		m_contextMenuPosition = -1;
		if ( v.getId() == R.id.list_view_settings )
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate( R.menu.phonebook_contextmenu, menu );
			menu.setHeaderTitle( R.string.phone_book_menu );
			if (( menuInfo != null )&&( menuInfo instanceof AdapterView.AdapterContextMenuInfo ))
			{
				m_contextMenuPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			}
		}
		startBmsContextMenuLink( menu, v, menuInfo );
	}
	
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
		if ( onItemSelected( item ) )
		{
	        return true;
		}
        return super.onContextItemSelected( item );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
	{
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.phonebook_menu, menu );
		// The list-operation group starts hidden in the options menu.
		menu.setGroupVisible( R.id.group_list_operation, false );
		setBmsOptionMenu( menu );
    	return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Options-menu commands act on the list item found for the context menu, not on the row
		// stored earlier.
		m_contextMenuPosition = getContextMenuViewItemPosition( m_settingsListView );
		if ( onItemSelected( item ) )
		{
	        return true;
		}
        return super.onOptionsItemSelected( item );
	}

    /**
     * Shared dispatcher for the context and options menus; it returns false for unknown ids so the
     * caller can pass them to the superclass.
     */
    public boolean onItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
		case R.id.menu_context_select_item:
			applySettingsCommand();
			return true;
		case R.id.menu_context_new_item:
			editNewSettingsCommand();
			return true;
		case R.id.menu_context_edit_item:
			editSettingsCommand();
			return true;
		case R.id.menu_context_delete_item:
			removeSettingItemCommand();
			return true;
		case R.id.menu_set_shortcut_1:
			setQuickDialCommand( "Shortcut1", 1 );
			return true;
		case R.id.menu_set_shortcut_2:
			setQuickDialCommand( "Shortcut2", 2 );
			return true;
		case R.id.menu_set_shortcut_3:
			setQuickDialCommand( "Shortcut3", 3 );
			return true;
		case R.id.menu_clear_shortcut_1:
			clearQuickDialCommand( "Shortcut1", 1 );
			return true;
		case R.id.menu_clear_shortcut_2:
			clearQuickDialCommand( "Shortcut2", 2 );
			return true;
		case R.id.menu_clear_shortcut_3:
			clearQuickDialCommand( "Shortcut3", 3 );
			return true;
		default:
			return false;
		}
	}

    @Override
	public void onItemClick( AdapterView<?> adapterView, View view, int position, long id )
	{
		if ( position >= 0 )
		{
			applySettings( position );
		}
	}

    @Override
	public boolean onItemLongClick( AdapterView<?> adapterView, View view, int position, long id )
	{
		// Returning false leaves the long press unconsumed, so the context menu registered on the
		// list can still open.
		return false;
	}

    @Override
	public boolean dispatchKeyEvent( KeyEvent event )
    {
    	boolean ctrl = ( event.getMetaState() & ( KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON ) ) != 0;
    	// Insert is handled whatever the selection is. The key-down and key-up events are both
    	// consumed, but only key-down acts, so one press creates one contact.
    	if ( event.getKeyCode() == KeyEvent.KEYCODE_INSERT )
    	{
    		if ( event.getAction() == KeyEvent.ACTION_DOWN )
    		{
    			editNewSettingsCommand();
    		}
			return true;
    	}
    	int listSelItemIdx = getAccessibilityListSelection( m_settingsListView );
    	// Values below -1 pass the key on unchanged. A value of -1 still runs the switch: Ctrl+E
    	// and Forward Delete are then consumed, but their commands do nothing because the stored
    	// position is negative.
    	if ( listSelItemIdx < -1 )
    	{
    		return super.dispatchKeyEvent( event );
    	}
    	m_contextMenuPosition = listSelItemIdx;
		switch ( event.getKeyCode() )
		{
		case KeyEvent.KEYCODE_E:
			if ( ctrl )
			{
				if ( event.getAction() == KeyEvent.ACTION_DOWN )
				{
					editSettingsCommand();
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			if ( event.getAction() == KeyEvent.ACTION_DOWN )
    		{
				removeSettingItemCommand();
    		}
			return true;
		}
		return super.dispatchKeyEvent( event );
    }

	protected void applySettingsCommand()
    {
		if ( m_contextMenuPosition >= 0 )
		{
	        applySettings( m_contextMenuPosition );
		}
    }

    protected void applySettings( int position )
    {
    	if ( position < 0 )
    	{
    		return;
    	}
    	// Sends back only the user name and phone number of the row, with RESULT_OK, and then
    	// closes the activity.
    	PhonePickup phonePickup = m_phoneList.get( position );

    	Intent result = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString( "UserName", phonePickup.userName );
		bundle.putString( "PhoneNumber", phonePickup.phoneNumber );
		result.putExtras( bundle );
		setResult( Activity.RESULT_OK, result );
		finish();
    }

    protected void editNewSettingsCommand()
	{
		// The empty contact is added to m_contactInfo before the editor opens, so indexOf can find
		// its index. onActivityResult later keeps it or removes it.
		ContactItem contactItem = new ContactItem();
		m_contactInfo.add( contactItem );

		AppSettingItem settings = contactItem.toSettings( this );
		if ( settings != null )
		{
			m_currentIndex = m_contactInfo.indexOf( contactItem );
	        m_lastRegisterNo = settings.editSettings( this, REQUEST_EDIT_SETTINGS );
		}
	}

	protected void editSettingsCommand()
    {
		if ( m_contextMenuPosition >= 0 )
		{
	        editSettings( m_contextMenuPosition );
		}
    }

    protected void editSettings( int position )
	{
	    PhonePickup phonePickup = m_phoneList.get( position );
		AppSettingItem settings = phonePickup.item.toSettings( this );
		if ( settings != null )
		{
			// The contact's index is looked up separately, because the row position indexes
			// m_phoneList and not m_contactInfo.
			m_currentIndex = m_contactInfo.indexOf( phonePickup.item );
	        m_lastRegisterNo = settings.editSettings( this, REQUEST_EDIT_SETTINGS );
		}
    }

    protected void setQuickDialCommand( String shortcutKey ,int shortcut )
    {
    	if ( m_contextMenuPosition >= 0 )
    	{
    		setQuickDial( m_contextMenuPosition, shortcutKey, shortcut );
    	}
	}

    protected void setQuickDial( int position, String shortcutKey, int shortcut )
    {
	    PhonePickup phonePickup = m_phoneList.get( position );
		// The shortcut is stored under the key given (for example "Shortcut2"), and the number is
		// used only for the message.
		m_gbl.m_phoneSettings.quickDialData.setData( shortcutKey, phonePickup.userName, phonePickup.phoneNumber );
		Toast.makeText(
				this,
				String.format(
						getText( R.string.set_dial_shortcut_param_username_number ).toString(),
						shortcut,
						phonePickup.userName,
						phonePickup.phoneNumber ),
				Toast.LENGTH_LONG )
			.show();
    }

    protected void clearQuickDialCommand( String shortcutKey, int shortcut )
    {
		// Clearing stores empty strings under the key and needs no selected row.
		m_gbl.m_phoneSettings.quickDialData.setData( shortcutKey, "", "" );
		Toast.makeText( this, String.format( getText( R.string.clear_dial_shortcut ).toString(), shortcut ), Toast.LENGTH_LONG ).show();
	}

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
		if ( requestCode == REQUEST_EDIT_SETTINGS )
		{
			// m_lastRegisterNo and m_currentIndex were set when the editor was launched; they
			// identify which settings object and which contact this result belongs to. A contact
			// not stored yet, a new one, is saved only when the editor returns OK, and is dropped
			// otherwise.
			AppSettingItem settings = AppSettingItem.unregisterInstance( m_lastRegisterNo );
			if ( settings != null )
			{
				ContactItem contactItem = m_contactInfo.get( m_currentIndex )	;
				// A contact that already has a raw contact id is copied and saved whatever result
				// code the editor returned.
				if ( resultCode == RESULT_OK || contactItem.rawContactId.length() > 0 )
				{
					contactItem.copySettings( this, settings );
					m_contactInfo.saveItem( m_currentIndex );
					// The list is refreshed at the first row of the edited contact.
					reviewSettings( PhonePickup.indexOfFirstPickup( m_phoneList, contactItem ) );
				}
				else
				{
					m_contactInfo.remove( contactItem );
				}
			}
		}
    }

    public void removeSettingItemCommand()
    {
		// The position is copied now, so confirming deletes the row that was selected when the
		// dialog opened, even if m_contextMenuPosition changes before the user answers.
		final int finalPosition = m_contextMenuPosition;

		if ( finalPosition >= 0 )
		{
			new BmsAlertDialog( this )
				.bmsSetTitle( R.string.confirm_delete_address_settings_title )
				.bmsSetMessage( R.string.confirm_delete_person_settings_message )
				.bmsSetYesDeleteButton( new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int id )
						{
							RemoveSettingItem( finalPosition );
						}
					} )
				.bmsSetNoCancelDeleteButton( null )
				.bmsShow();
		}
    }

	public void RemoveSettingItem( int position )
	{
	    PhonePickup phonePickup = m_phoneList.get( position );
	    // Found before removal, while the contact is still in m_phoneList; afterwards
	    // reviewSettings uses it to position the rebuilt list.
	    int firstPosition = PhonePickup.indexOfFirstPickup( m_phoneList, phonePickup.item );

        int index = m_contactInfo.indexOf( phonePickup.item );
		m_contactInfo.removeItem( index );
		reviewSettings( firstPosition );
    }
}
