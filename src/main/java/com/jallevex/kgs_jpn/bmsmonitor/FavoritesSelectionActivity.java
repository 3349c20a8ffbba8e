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
//お気に入りページの選択画面
///////////////////////////////////////////////////////////////////////////////
/**
 * Lists the favorite pages. With the "Command" extra "SelectUrl" the chosen URL is returned as
 * "url"; otherwise the page is opened in the browser. Entries are edited through the settings
 * entry screens and saved at once.
 */
public class FavoritesSelectionActivity extends BmsActivity implements
																BMSKeyEventHandlerInterface, 
																OnItemClickListener, 
																OnItemLongClickListener
{
	protected ListView							m_pagesListView;
	protected ArrayAdapter<String> 				m_pagesArrayAdapter;
	/**
	 * Backs the adapter. reviewList rebuilds it in the order of m_favorites.getList(), so a list
	 * position is also an index into m_favorites.
	 */
	protected List<String>				m_entryNameList = new ArrayList<String>();
	/**
	 * Row the next command acts on, or -1 for none. It is set by the context menu, the options
	 * menu, key dispatch and beforeExecCmd.
	 */
	int									m_contextMenuPosition;

	protected WebData							m_webData;
	protected WebData_Favorites					m_favorites;
	protected String							m_strCommand;
	protected String							m_currentUrl;

	/**
	 * Kept while the settings screen is open and read back in onActivityResult. For an existing
	 * entry this is the stored object itself.
	 */
	protected WebData_PageInfo					m_editingPage;
	protected boolean							m_editingNewPage;
	/**
	 * Number returned by editSettings, needed to unregister the same AppSettingItem when the
	 * result comes back.
	 */
	protected int								m_lastRegisterNo;

	/** お気に入りの編集画面を開く時の要求コード */
	public final int						REQUEST_EDIT_SETTINGS 		= 100;

	////////////////////////////////////////////////////////////
	// Lifecycle
	////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity_select_page);
        setTitle(R.string.favorites_sel_title);

        try {
        	Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		m_strCommand = extras.getString("Command");
        		m_currentUrl = extras.getString("current_url");
        	}
        } catch (Exception e) {
        }

        // The browser's data is shared while it is open; otherwise the saved data is loaded here.
        m_webData = m_gbl.m_webData;
        if (m_webData == null) {
        	m_webData = WebData.loadData(this);
        }
        m_favorites = m_webData.favorites;

        //ＢＴ接続中は画面消去しない
        if (m_gbl.BTConnected()) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        m_pagesListView = (ListView)findViewById(R.id.list_view_pages);
        m_pagesArrayAdapter 
			= new ArrayAdapter<String>(this
					, android.R.layout.simple_list_item_1
					, m_entryNameList);
        m_pagesListView.setAdapter(m_pagesArrayAdapter);
        // Must follow the adapter setup, because reviewList notifies m_pagesArrayAdapter.
        reviewList();

        // The two headers match the two tab-separated fields that reviewList writes for each row.
        m_bmsListProperties.put(m_pagesListView, new BmsListProperty(this, "LV", -1, 
        		new BmsLVHdr[] {
        	new BmsLVHdr(0, "Title", 30),
        	new BmsLVHdr(1, "URL", 70),
        }));
        registerForContextMenu(m_pagesListView);
        m_pagesArrayAdapter.registerDataSetObserver(new DataSetObserverForWL(this, m_pagesListView));
		m_pagesListView.setOnItemClickListener(this);
		m_pagesListView.setOnItemLongClickListener(this);

        //ボタン「編集」　選択がなければ新規作成
        final Button btnEdit = (Button)findViewById(R.id.button_edit_page);
        if (btnEdit != null) {
        	btnEdit.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			int position = getListSelection(m_pagesListView);
        			if (position >= 0) {
        				editFavorite(position);
        			} else {
        				editNewFavoriteCommand();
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
        setBmsRequestKeys(new BmsKeyReq[] {
				new BmsKeyReq("removeFavoriteCommand",
						46, 0, 
						m_pagesListView.getId()),
				new BmsKeyReq("editNewFavoriteCommand",
						45, 0, 
						m_pagesListView.getId()),
				new BmsKeyReq("editFavoriteCommand",
						69, 2, 
						m_pagesListView.getId()),
		});
        startBmsLink();
    }

    // 一覧の表示を更新する（タイトル、URL）
    protected void reviewList()
    {
    	m_entryNameList.clear();
    	for (WebData_PageInfo page : m_favorites.getList()) {
    		// The tab separates the Title and URL columns named in the list properties.
    		m_entryNameList.add(page.title + "\t" + page.url);
    	}
        m_pagesArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
    	endBmsLink();
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////
	// Context Menu
	////////////////////////////////////////////////////////////
    
	protected void beforeExecCmd()
	{
		// Commands from the device act on the current list selection rather than on a context-menu
		// row.
		m_contextMenuPosition = getListSelection(m_pagesListView);
	}
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Reset first so that a menu opened for another view, or a menuInfo without an adapter
        // position, leaves no stale row.
        m_contextMenuPosition = -1;
        if (view.getId() == R.id.list_view_pages) {
	        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
	        	m_contextMenuPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
	        }
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.web_favorites_contextmenu, menu);
	        menu.setHeaderTitle(R.string.favorites_sel_title);
        }
        startBmsContextMenuLink(menu, view, menuInfo);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case R.id.menu_context_select_item:
    		// Selecting needs a row; edit and delete do their own checks.
    		if (m_contextMenuPosition >= 0) {
    			selectFavorite(m_contextMenuPosition);
    		}
    		return true;
    	case R.id.menu_context_edit_item:
    		editFavoriteCommand();
    		return true;
    	case R.id.menu_context_new_item:
    		editNewFavoriteCommand();
    		return true;
    	case R.id.menu_context_delete_item:
    		removeFavoriteCommand();
    		return true;
    	}
    	return super.onContextItemSelected(item);
    }

    // The list operations stay hidden on the phone; the device's MENU key on the list shows them
    // through BmsActivity.selectMenuGroup.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_favorites_menu, menu);
        menu.setGroupVisible(R.id.group_list_operation, false);
        setBmsOptionMenu(menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options menu has no menuInfo: its commands act on the row the device chose.
        m_contextMenuPosition = getContextMenuViewItemPosition(m_pagesListView);
        return onContextItemSelected(item) || super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////
	// Blue Tool Support Action
	////////////////////////////////////////////////////////////
    
    public void onBmsCharAtPos(View view, int x, int y, int code)
    {
    }
    public void onBmsKeyAtPos(View view, int x, int y, int code)
    {
    	execCmd(this.getClass(), x, y);
    }
	public void onBmsClickAtPos(View view, int x, int y)
	{
	}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	selectFavorite(position);
    }
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 0x6000 is META_CTRL_LEFT_ON | META_CTRL_RIGHT_ON, so either Ctrl key counts.
		boolean bControl = ((event.getMetaState() & 0x6000) != 0);
		int position = getAccessibilityListSelection(m_pagesListView);
		// Results below -1 pass the key on untouched. At -1 the keys are still handled with no
		// row, so Insert can still create an entry.
		if (position >= -1) {
			m_contextMenuPosition = position;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_E:
				if (bControl) {
					// Both down and up are consumed so the list never sees the up event. The
					// command runs only on down.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						editFavoriteCommand();
					}
					return true;
				}
				break;
			case KeyEvent.KEYCODE_FORWARD_DEL:
	    	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            	removeFavoriteCommand();
	            }
	    	    return true;
	    	case KeyEvent.KEYCODE_INSERT:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					editNewFavoriteCommand();
				}
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	////////////////////////////////////////////////////////////
	// Favorites
	////////////////////////////////////////////////////////////
	protected void selectFavorite(int position)
	{
		// Guards against -1 and positions left over from an older list.
		if (position < 0 || position >= m_favorites.size()) return;
		String url = m_favorites.getList().get(position).url;
		if ("SelectUrl".equals(m_strCommand)) {
			Intent data = new Intent();
			data.putExtra("url", url);
			setResult(RESULT_OK, data);
		} else {
			// The browser takes the URL as its initial command.
			Intent intent = new Intent(this, WebBrowserActivity.class);
			intent.putExtra("Command", url);
			startActivity(intent);
		}
		// The screen closes in both modes, whether the URL was returned or opened.
		finish();
	}
	protected void editNewFavoriteCommand()
	{
		// A new entry starts from the page the browser shows, if any.
		m_editingPage = new WebData_PageInfo("", (m_currentUrl != null) ? m_currentUrl : "");
		m_editingNewPage = true;
		editPage();
	}
	protected void editFavoriteCommand()
	{
		if (m_contextMenuPosition >= 0) {
			editFavorite(m_contextMenuPosition);
		}
	}
	protected void editFavorite(int position)
	{
		// Negative positions are not checked here; both callers pass only rows >= 0.
		if (position >= m_favorites.size()) return;
		// The stored entry is edited in place, so copySettings changes the favorite without
		// re-adding it.
		m_editingPage = m_favorites.getList().get(position);
		m_editingNewPage = false;
		editPage();
	}
	protected void editPage()
	{
		// When toSettings gives null, no editor opens and m_editingPage stays set until the next
		// edit.
		AppSettingItem item = m_editingPage.toSettings(this);
		if (item != null) {
			m_lastRegisterNo = item.editSettings(this, REQUEST_EDIT_SETTINGS);
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_EDIT_SETTINGS) {
			// Unregistered before the null checks, so the instance is released whatever the result
			// code.
			AppSettingItem item = AppSettingItem.unregisterInstance(m_lastRegisterNo);
			// As in the other settings editors, the edits are kept however the entry list was left;
			// a new entry is added only when it got a URL.
			if (item != null && m_editingPage != null) {
				m_editingPage.copySettings(item);
				// A new entry with an empty URL is dropped. An existing entry is saved even if its
				// URL was emptied.
				if (m_editingNewPage && m_editingPage.url.length() > 0) {
					m_favorites.add(m_editingPage);
				}
				m_webData.saveData(this);
				reviewList();
			}
			// Cleared so that a later result cannot apply to a stale entry.
			m_editingPage = null;
		}
	}
	
	public void removeFavoriteCommand()
	{
		// Captured now because m_contextMenuPosition may change before the dialog is answered.
		final int finalPosition = m_contextMenuPosition;
		if (finalPosition >= 0 && finalPosition < m_favorites.size()) {
			String message = String.format(getText(R.string.favorites_sel_delete_message_param).toString()
						, m_favorites.getList().get(finalPosition).title);
			new BmsAlertDialog(this)
			.bmsSetTitle(R.string.favorites_sel_delete_title)
			.bmsSetMessage(message)
			.bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_favorites.remove(finalPosition);
					m_webData.saveData(FavoritesSelectionActivity.this);
					reviewList();
				}
			})
			.bmsSetNoCancelDeleteButton(null)
			.bmsShow();
		}
	}
}
