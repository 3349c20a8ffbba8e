package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Developer screen: lists the page scripts in assets/scripts and shows the chosen one as text.
 */
public class ScriptSelectionActivity extends BmsActivity implements AdapterView.OnItemClickListener {
	protected List<String> m_scriptNameList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the favorites page layout; its edit button is hidden below.
		setContentView(R.layout.web_activity_select_page);
		setTitle(R.string.script_sel_title);

		try {
			// On IOException the list stays empty and the screen shows no rows.
			for (String name : getAssets().list("scripts")) {
				m_scriptNameList.add(name);
			}
		} catch (IOException e) {
		}

		ListView listView = (ListView) findViewById(R.id.list_view_pages);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_scriptNameList));
		listView.setOnItemClickListener(this);

		Button btn = (Button) findViewById(R.id.button_edit_page);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		btn = (Button) findViewById(R.id.windows_idcancel);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		startBmsLink();
	}

	@Override
	public void onDestroy() {
		endBmsLink();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter shows m_scriptNameList unfiltered, so the position indexes it directly.
		String name = m_scriptNameList.get(position);
		Intent intent = new Intent(this, TextViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Title", name);
		// AssetManager.list returns names relative to "scripts", so the folder is added back for
		// the asset path.
		bundle.putString("AssetsName", "scripts/" + name);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
