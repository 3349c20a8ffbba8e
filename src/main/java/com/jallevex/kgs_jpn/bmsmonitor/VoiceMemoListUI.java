/*
 * Fills the memo ListView and keeps it in step with MemoData. The constructor registers a
 * three-column BMS list layout, with number, clock and text widths 10, 25 and 65, under the list
 * view in the activity's property map. It then attaches an adapter backed by m_summaries and an
 * observer that follows adapter changes. viewList rebuilds one summary per memo and notifies the
 * adapter. getView draws each row from memoList itself, so the summaries set the row count and
 * hold the tab-separated row text.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VoiceMemoListUI {

    protected Context         m_context;
    protected ListView        m_listView;
    protected MemoData        m_memoData;
    protected List<String>    m_summaries;
    protected ArrayAdapter<String> m_arrayAdapter;

    public VoiceMemoListUI(BmsActivity context, ListView listView, MemoData memoData) {
        m_context = context;
        m_listView = listView;
        m_memoData = memoData;
        m_summaries = new ArrayList<String>();
        BmsListProperty bmsListProperty = new BmsListProperty(
                m_context,
                "LV",
                -1,
                new BmsLVHdr[]{
                        new BmsLVHdr(0, m_context.getText(R.string.vm_number_fieldname).toString(), 10),
                        new BmsLVHdr(1, m_context.getText(R.string.vm_clock_fieldname).toString(), 25),
                        new BmsLVHdr(2, m_context.getText(R.string.vm_text_fieldname).toString(), 65)
                });
        context.m_bmsListProperties.put(m_listView, bmsListProperty);
        // Row count follows m_summaries, but getView reads memoList at the same position, so
        // viewList must run after every change to MemoData.
        m_arrayAdapter = new ArrayAdapter<String>(m_context, R.layout.layout_memo_data, m_summaries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    // layout_memo_data.xmlを引っ張ってくる
                    LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.layout_memo_data, null);
                } else {
                    view = convertView;
                }

                MemoItem memo = m_memoData.memoList.get(position);
                if( memo != null ) {
                    TextView textView = (TextView)view.findViewById(R.id.number);
                    if( textView != null ){
                        // Numbers are one-based: position 0 shows "1".
                        textView.setText(String.format("%d", position + 1));
                    }

                    textView = (TextView)view.findViewById(R.id.text);
                    if( textView != null ){
                        textView.setText(memo.getDispTitle());
                    }

                    textView = (TextView)view.findViewById(R.id.clock);
                    if( textView != null ){
                        textView.setText(memo.getDispClock(m_context));
                    }
                }
                return view;
            }
        };
        m_listView.setAdapter(m_arrayAdapter);
        // Each notifyDataSetChanged from viewList also reaches this observer for the BMS window
        // link.
        m_arrayAdapter.registerDataSetObserver(new DataSetObserverForWL(context, listView));
    }

    public void viewList() {
        m_summaries.clear();
        for( int i = 0; i < m_memoData.size(); i++ ) {
            MemoItem memo = m_memoData.memoList.get(i);
            // For the first memo this gives "1", a tab, its clock text, a tab and its title,
            // matching the three declared columns.
            String summary = String.format("%d\t%s\t%s",
                    i + 1,
                    memo.getDispClock(m_context),
                    memo.getDispTitle()
            );
            m_summaries.add(summary);
        }
        // Notifies only when the adapter exists; the constructor always creates it, so this guard
        // normally passes.
        if (m_arrayAdapter != null) {
            m_arrayAdapter.notifyDataSetChanged();
        }
    }
}
