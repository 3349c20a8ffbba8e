/*
 * Lists the app's open screens so one can be chosen: setWindowNames builds numbered labels from
 * MainActivity's title and status text plus each activity in m_gbl.m_btActivityList ahead of this
 * one, an ArrayAdapter shows them in a ListView, and a tap posts message 6 with the tapped
 * position to m_gbl.m_handler. startBmsLink at the end of onCreate is paired with endBmsLink in
 * onDestroy.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WindowListActivity extends BmsActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

    //------------------------------------------------------------------------
    // 画面生成時初期化処理
    //------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // アクセス画面の開始状態をリンク抑止フラグに設定
        m_gbl.m_noLink = MainActivity.getAccessViewStarted();

        setContentView(R.layout.activity_window_list);
        // The screen is kept on only when m_gbl.BTConnected() returns true at creation; onDestroy
        // clears the flag either way.
        if (m_gbl.BTConnected())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 開いている画面の名称リストを設定
        setWindowNames();

        // リストビューを取得
        m_windowListView = findViewById(R.id.list_view_windows);
        // アダプタを作成
        m_windowArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_windowNameList);
        // setWindowNames has already filled m_windowNameList, so the adapter shows the whole list
        // as soon as it is attached.
        m_windowListView.setAdapter(m_windowArrayAdapter);

        m_windowListView.setOnItemClickListener(this);
        m_windowListView.setOnItemLongClickListener(this);

        startBmsLink();
    }

    //------------------------------------------------------------------------
    // 開いている画面の名称リストを設定
    //------------------------------------------------------------------------
    protected  void setWindowNames()
    {
        // 現在開いている画面の名称を取得
        String              strWindowFormat = getText(R.string.window_item_format).toString();
        // MainActivity.m_curInstance and its status_view are used without null checks, so a main
        // screen with that view must exist when this runs.
        MainActivity        curMain = MainActivity.m_curInstance;
        String              strWindowName;
        String              strEntryName;
        TextView            entryTextView;

        strWindowName = curMain.getTitle().toString();
        entryTextView = curMain.findViewById(R.id.status_view);
        strEntryName = entryTextView.getText().toString();
        // The main screen is always entry 1, with its status_view text as the second detail.
        m_windowNameList.add(String.format(strWindowFormat, 1, strWindowName, strEntryName));
        // BTActivityList内の画面-名称リストを取得
        for (int ind = 0; ind < m_gbl.m_btActivityList.size(); ind++)
        {
            Activity curActivity = m_gbl.m_btActivityList.get(ind);
            // The walk stops at this activity, so only screens ahead of it in the list appear;
            // with list A, B, this, A and B become entries 2 and 3 through ind + 2.
            if (this == curActivity)
                break;

            strWindowName = curActivity.getTitle().toString();
            strEntryName = "";

            // Screens without an mx_purpose_message view get an empty detail string.
            entryTextView = curActivity.findViewById(R.id.mx_purpose_message);
            if (entryTextView != null)
                strEntryName = entryTextView.getText().toString();

            m_windowNameList.add(String.format(strWindowFormat, ind + 2, strWindowName, strEntryName));
        }
    }

    //============================================================================
    // 破棄時の処理
    //============================================================================
    @Override
    public  void onDestroy()
    {
        endBmsLink();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
    //============================================================================
    // ListView項目クリック時の処理
    //============================================================================
    @Override
    public  void    onItemClick(AdapterView<?> adapaerView, View view, int index, long id)
    {
        // Positions follow the order setWindowNames added them: position 0 is the main screen and
        // position k is m_btActivityList entry k - 1.
        if (index >= 0)
        {
            // 選択された画面のアクティブ化を要求
            Message msg = m_gbl.m_handler.obtainMessage(6, index ,-1);
            m_gbl.m_handler.sendMessage(msg);
        }
    }
    //============================================================================
    // ListView項目長押しクリック時の処理
    //============================================================================
    @Override
    public  boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Returning false leaves long presses unconsumed, and no action is taken.
        return false;
    }

    /**
     * Labels in display order; the adapter reads from this same list.
     */
    protected
    List<String>        m_windowNameList = new ArrayList<>();
    protected
    ArrayAdapter<String>    m_windowArrayAdapter;

    protected
    ListView                m_windowListView;
}
