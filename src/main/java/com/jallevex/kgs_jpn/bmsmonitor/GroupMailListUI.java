/*
 * Shows one summary line per MailRef of a MailDir in a ListView. The ArrayAdapter is built over
 * m_summaries itself, so viewList refills that same list and notifies the adapter instead of
 * replacing it. The constructor also attaches a DataSetObserverForWL to the adapter.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class GroupMailListUI {
	protected Activity		m_activity;
	protected ListView		m_listView;
	protected MailGeneralSettings	m_generalSet;
	
	protected List<String>	m_summaries;
	protected ArrayAdapter<String>	m_arrayAdapter;
	
	public GroupMailListUI(Activity activity, ListView listView, MailGeneralSettings generalSet) {
		m_activity = activity;
		m_listView = listView;
		m_generalSet = generalSet;
		
		m_summaries = new ArrayList<String>();
		
		m_arrayAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_list_item_1, m_summaries);
		m_listView.setAdapter(m_arrayAdapter);
		
		m_arrayAdapter.registerDataSetObserver(new DataSetObserverForWL(m_activity, m_listView));
	}
	
	public void viewList(MailDir mailDir) {
		m_summaries.clear();;
		for (MailRef ref : mailDir.m_list) {
			String str = getRefSummary(ref);
			m_summaries.add(str);
		}
		
		if ( m_arrayAdapter!=null ) {
			m_arrayAdapter.notifyDataSetChanged();
		}
	}
	
	public String getRefSummary(MailRef ref) {
		MailHeader h = ref.header;
		String lockedMark = m_activity.getText(h.lockTime > 0 ? R.string.mail_locked : R.string.mail_not_locked).toString();
		String numberStr = String.format("%d", ref.mailNumber);
		String subject = m_activity.getText(R.string.mail_no_subject).toString();
		if (h.subject.length() > 0) {
			subject = h.subject;
		}
		String dateTime = "";
		if (h.sentDate != 0) {
			dateTime = h.getDispDateTime(m_activity);
		}
		String sender = h.getDispSender(m_activity);
		
		String str;
		// Each line starts with the mail number followed at once by the lock mark; then
		// summaryFields picks the order. 1 gives sender, subject, date; 2 gives date, sender,
		// subject; any other value gives subject, date, sender. Every field ends with a tab and
		// the date is empty when sentDate is 0, so the tab count never changes.
		if (m_generalSet.summaryFields == 1) {
			str = String.format("%s%s\t%s\t%s\t%s\t", numberStr, lockedMark, sender, subject, dateTime);
		} else {
			if (m_generalSet.summaryFields == 2) {
				str = String.format("%s%s\t%s\t%s\t%s\t", numberStr, lockedMark, dateTime, sender, subject);
			} else { // summaryFields==0 (default)
				str = String.format("%s%s\t%s\t%s\t%s\t", numberStr, lockedMark, subject, dateTime, sender);
			}
		}
		
		return str;
	}
}
