/*
 * Fills a list view with one summary line per trash entry of a MailDir, using an ArrayAdapter over
 * a list this class owns. Each refresh rereads the summary layout from the general settings.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MailTrashcanListUI {
    protected Activity m_activity;
    protected ListView m_listView;

    protected ArrayAdapter<String> m_arrayAdapter;
    protected List<String> m_summaries;
    protected MailGeneralSettings m_generalSet;

    public MailTrashcanListUI(Activity activity, ListView listView,
                              MailGeneralSettings generalSet) {
        m_activity = activity;
        m_listView = listView;
        m_generalSet = generalSet;

        m_summaries = new ArrayList<String>();

        // The adapter is built on m_summaries, so viewList refills that same list and only needs
        // to notify the adapter afterwards.
        m_arrayAdapter  = new ArrayAdapter<String>(m_activity,
                android.R.layout.simple_list_item_1, m_summaries);
        m_listView.setAdapter(m_arrayAdapter);

        // list_view_items_updateが必要な時にコールされるインスタンスオブザーバ設定
        m_arrayAdapter.registerDataSetObserver(
                new DataSetObserverForWL(m_activity, m_listView));
    }

    public void viewList(MailDir mailDir) {
        // ゴミ箱のエントリからサマリ一覧を作成
        m_summaries.clear();
        // Rows follow the order of m_trashCan, so a row position equals the trash index the
        // activity passes to MailDir.
        for (MailRef mailRef : mailDir.m_trashCan) {
            String summary = mailRef.getSummary(m_activity, m_generalSet.summaryFields);
            m_summaries.add(summary);
        }
        if (m_arrayAdapter != null)
            m_arrayAdapter.notifyDataSetChanged();
    }

}
