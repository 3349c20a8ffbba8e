/*
 * Shows one summary line per message of a MailDir in a ListView, using the platform's single-line
 * list row. The constructor wires a shared string list into an ArrayAdapter, and viewList refills
 * that same list and notifies the adapter.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MailFolderListUI {
    protected Activity m_activity;
    protected ListView m_listView;
    /**
     * Backing list owned by the adapter, so it is refilled in place and never reassigned.
     */
    protected List<String> m_summaries;
    protected ArrayAdapter<String> m_arrayAdapter;
    protected MailGeneralSettings m_generalSet;

    public MailFolderListUI(Activity activity, ListView listView, MailGeneralSettings generalSet) {
        m_activity = activity;
        m_listView = listView;
        m_generalSet = generalSet;
        m_summaries = new ArrayList<>();
        m_arrayAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_list_item_1,
                m_summaries);
        m_listView.setAdapter(m_arrayAdapter);
        m_arrayAdapter.registerDataSetObserver(new DataSetObserverForWL(m_activity, m_listView));
    }

    /**
     * Rebuilds every row in mailDir.m_list order, passing the settings' summaryFields to each
     * entry's getSummary, then signals the adapter.
     */
    public void viewList(MailDir mailDir) {

        m_summaries.clear();
        for (MailRef mailRef:mailDir.m_list) {
            String sum = mailRef.getSummary(m_activity, m_generalSet.summaryFields);
            m_summaries.add(sum);
        }
        if (null != m_arrayAdapter) {
            m_arrayAdapter.notifyDataSetChanged();
        }
    }
}
