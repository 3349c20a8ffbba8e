/*
 * Shows MailAddress objects in a ListView as their toString text, using a one-line platform
 * layout. m_dataList is kept parallel to the adapter's m_summaries, so a row index maps back to
 * its address. viewList with a list replaces all rows and notifies the adapter; viewList with a
 * header appends the sender, then the To addresses, then the Cc addresses.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AddressesListUI {
	protected Activity m_activity;
	protected ListView m_listView;
	protected List<MailAddress> m_dataList;
	protected List<String> m_summaries;
	protected ArrayAdapter<String> m_arrayAdapter;

	public AddressesListUI(Activity activity,ListView listView) {
		m_activity = activity;
		m_listView = listView;
		m_dataList = new ArrayList<MailAddress>();
		m_summaries = new ArrayList<String>();

		m_arrayAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_list_item_1, m_summaries);
		m_listView.setAdapter(m_arrayAdapter);

		m_arrayAdapter.registerDataSetObserver(new DataSetObserverForWL(m_activity,m_listView));
	}

	public void viewList(List<MailAddress> addressList) {
		m_dataList.clear();
		m_summaries.clear();

		for (MailAddress address : addressList) {
			m_dataList.add(address);
			String subject = address.toString();
			m_summaries.add(subject);
		}

		if (m_arrayAdapter != null) {
			m_arrayAdapter.notifyDataSetChanged();
		}
	}

	public void viewList(MailHeader header) {
		if (header.addrFrom != null) {
			m_dataList.add(header.addrFrom);
			String subject = header.addrFrom.toString();
			m_summaries.add(subject);
		}

		for (MailAddress address : header.addrToList) {
			m_dataList.add(address);
			String subject = address.toString();
			m_summaries.add(subject);
		}

		for (MailAddress address : header.addrCcList) {
			m_dataList.add(address);
			String subject = address.toString();
			m_summaries.add(subject);
		}
	}

	/**
	 * Returns null for an index at or past the end.
	 */
	public MailAddress get(int index) {
		if (index >= m_dataList.size()) {
			return null;
		}
		return m_dataList.get(index);
	}
}
