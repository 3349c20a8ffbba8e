/*
 * Lists the entries of one settings item as title and value rows and lets each be edited. The item
 * is found through the "RegisterNo" extra with AppSettingItem.referInstance; without it the list
 * stays empty, taps do nothing and finishing reports RESULT_CANCELED. A tap sends the definition
 * file name, the item's data as XML and the entry name to EditSettingEntryActivity. The value it
 * returns is written into the item and the rows are rebuilt by updateSettingsList.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/////////////////////////////////////////////////////////////
//設定エントリの項目一覧
/////////////////////////////////////////////////////////////
public class SettingsEntryListActivity extends BmsActivity implements 	OnItemClickListener, 
																		OnItemLongClickListener 
{
	protected ListView							m_settingsListView;
	protected ArrayAdapter<String> 				m_settingsArrayAdapter;
	/**
	 * Entry names, index-aligned with m_settingsDataList; the row view uses this list to find each
	 * entry's data and column.
	 */
	protected List<String>				m_entryNameList = new ArrayList<String>();
	/**
	 * Backs the adapter, so its size sets the row count; the text drawn comes from the lookups in
	 * getView instead.
	 */
	protected List<String>				m_settingsDataList = new ArrayList<String>();

	protected AppSettingItem			m_appSettingItem;
	
	protected String					m_settingTitle;

	/** 設定項目の編集画面を開く時の要求コード */
	public final int						REQUEST_EDIT_SETTING		= 100;

    ////////////////////////////////////////////////////////////
	// Activity Cycle 
	////////////////////////////////////////////////////////////

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //使用する画面のレイアウトの指定
        setContentView(R.layout.settings_activity_entry_list);
        
        //ＢＴ接続中は画面消去しない
        if (m_gbl.BTConnected()) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
  
        try {
        	Bundle extras = getIntent().getExtras();            
        	if (extras != null) {
        		// A missing or zero RegisterNo leaves m_appSettingItem null, as does any exception
        		// while reading the extras.
        		int registerNo = extras.getInt("RegisterNo", 0);
        		if (registerNo > 0) {
        			m_appSettingItem = AppSettingItem.referInstance(registerNo);
        		}
        	}
        } catch (Exception e) {
        }
        if (m_appSettingItem != null) {
            // The title becomes the item's data title followed by the screen's own title; without
            // an item the default title stays.
            String title = String.format("%s - %s",
            		m_appSettingItem.def.dataTitle,
            		getText(R.string.settings_entry_list_title).toString());
            setTitle(title);
        }
        m_settingsListView = (ListView)findViewById(R.id.list_view_settings);
        m_settingsArrayAdapter 
			= new ArrayAdapter<String>(this, R.layout.layout_name_value, m_settingsDataList) {
			//リスト表示の設定
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
            	View v = convertView;
            	   // Recycled rows are reused; only a missing view is inflated from the name/value
            	   // layout.
            	   if (v == null) {
            	       LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
            	              Context.LAYOUT_INFLATER_SERVICE);
            	       v = inflater.inflate(R.layout.layout_name_value, null);
            	   }
                	if (m_appSettingItem != null) {
                		// The row's position is looked up in m_entryNameList, which
                		// updateSettingsList fills in the same call as the adapter's list; a row
                		// whose entry lacks data or a column definition keeps the view's existing
                		// text.
                		final String entryName = m_entryNameList.get(position);
                		AppSettingSubItem data 
                			= m_appSettingItem.data.findSubItem(entryName);
                		AppSettingColumn col 
                			= m_appSettingItem.def.findColumn(entryName);
                		if (data != null && col != null) {
           	               TextView tvName = (TextView)v.findViewById(R.id.name);
           	               if (tvName != null) {
           	            	   	tvName.setText(col.entryTitle);
           	               }
           	               TextView tvValue = (TextView)v.findViewById(R.id.value);
           	               if (tvValue != null) {
           	            	   	tvValue.setText(data.displayValue);
           	               }
                		}
                	}
            	    return v;
            }
        };
        m_settingsListView.setAdapter(m_settingsArrayAdapter);
        //変更監視処理登録
        m_settingsArrayAdapter.registerDataSetObserver(new DataSetObserverForWL(this, m_settingsListView));

        //BlueTool特殊対応
        BmsListProperty listProp = new BmsListProperty(this, "LV", -1, 
        		new BmsLVHdr[] {
        	new BmsLVHdr(0, "Name", 30),
        	new BmsLVHdr(1, "URL", 70),
        });
        // Registers the list view with a two-column header set for the BMS list handling.
        m_bmsListProperties.put(m_settingsListView, listProp);
		//リストビューイベント登録
		m_settingsListView.setOnItemClickListener(this);
		m_settingsListView.setOnItemLongClickListener(this);
		//情報更新
		updateSettingsList();

		//ボタン　終了
        final Button btnFinish = (Button)findViewById(R.id.windows_idcancel);
        if (btnFinish != null) {
        	btnFinish.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// The finish button reports RESULT_OK only when an item was loaded; edits are
        			// already stored in the item, not passed in the intent.
        			returnOkResult();
        		}
        	});
        }
        startBmsLink();
    }
    
    protected void updateSettingsList()
    {
    	// Both lists are refilled by one call, keeping names and values in step, then the adapter
    	// redraws.
    	if (m_appSettingItem != null) {
    		m_appSettingItem.setTitleValueList(m_entryNameList, m_settingsDataList);
    	}
        if (m_settingsArrayAdapter != null) {
        	m_settingsArrayAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onDestroy() {
    	endBmsLink();
    	// The keep-screen-on flag is cleared whether or not onCreate set it.
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////
	// Main
	////////////////////////////////////////////////////////////
    
    /**
     * リスト項目クリックからの呼び出し
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	if (m_appSettingItem == null) return;
    	if (position >= 0) {
    		// Positions map straight to m_entryNameList, so the tapped row's entry name is what
    		// the editor receives.
    		editSettings(m_entryNameList.get(position));
    	}
    }
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		return false;
	}

    ////////////////////////////////////////////////////////////
	// Settings Entry
	////////////////////////////////////////////////////////////
	public void returnOkResult()
	{
		Intent intent = new Intent();
		if (m_appSettingItem != null) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}
	public void editSettings(String entryName)
	{
		if (m_appSettingItem == null) return;
		// The editor gets strings only: the definition file name, the whole data serialized by
		// toString, and the entry to edit.
		Intent intent = new Intent(this, EditSettingEntryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("defFileName", m_appSettingItem.def.m_defFileName);
        bundle.putString("dataXml", m_appSettingItem.data.toString());
        bundle.putString("entryName", entryName);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_EDIT_SETTING);
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_EDIT_SETTING) {
			// Only an OK result with extras changes anything; the returned value is stored under
			// the returned entry name, and the list is rebuilt to show it.
			if (resultCode == RESULT_OK) {
		        Bundle extras = data.getExtras();
		        if (extras != null) {
		        	final String entryName = extras.getString("entryName");
		        	final String value = extras.getString("value");
		        	// m_appSettingItem is not checked here; this request code is only started by
		        	// editSettings, which returns early when it is null.
		        	m_appSettingItem.setStringValue(this, entryName, value);
		        	updateSettingsList();
		        }
			}
		}
	}
}
