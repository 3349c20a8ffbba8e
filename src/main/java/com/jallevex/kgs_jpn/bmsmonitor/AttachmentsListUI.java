/*
 * Shows a summary line for each mail attachment in a ListView. The adapter is built over the
 * summary list it owns, and viewList refills that list and tells the adapter to redraw.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsListUI {
	protected Activity				m_activity;			// 親アクティビティ
	protected ListView				m_listView;			// リスト
	protected List<String>			m_summaries;		// 添付ファイル概要のリスト
	protected ArrayAdapter<String>	m_arrayAdapter;		// 概要リストのアダプタ

	public AttachmentsListUI(Activity activity, ListView listView) {
		m_activity	= activity;
		m_listView	= listView;
		m_summaries	= new ArrayList<String>();
		// The adapter is backed by m_summaries itself, so viewList edits its data in place and
		// must notify afterwards.
		m_arrayAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_list_item_1, m_summaries);
		m_listView.setAdapter(m_arrayAdapter);

		m_arrayAdapter.registerDataSetObserver(new DataSetObserverForWL(m_activity, m_listView));
	}

	/*
	 * リスト表示
	 */
	public void viewList(List<MailAttachment> list)
	{
		// Cleared first so that each call replaces the shown list instead of appending to it. The
		// list argument must not be null.
		m_summaries.clear();

		for (MailAttachment attachment : list) {
			String summary = attachment.toString(m_activity);
			m_summaries.add(summary);
		}

		if (m_arrayAdapter != null) {
			m_arrayAdapter.notifyDataSetChanged();
		}
	}
}
