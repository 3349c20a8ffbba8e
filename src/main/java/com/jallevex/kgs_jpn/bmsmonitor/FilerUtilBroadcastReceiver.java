/*
 * Waits for the filer result broadcast of one dialog and passes the command, filename and parsed
 * URI to the callback. It then unregisters itself, so it fires at most once.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FilerUtilBroadcastReceiver extends BroadcastReceiver {
    protected FilerUtil m_owner;
    protected int m_callerId;
    protected FilerUtilCallback m_callback;
    protected Object m_userData;

    public FilerUtilBroadcastReceiver(FilerUtil owner, int callerId, FilerUtilCallback callback, Object userData) {
        m_owner = owner;
        m_callerId = callerId;
        m_callback = callback;
        m_userData = userData;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every pending dialog's receiver hears each result broadcast, so results for other caller
        // ids are ignored.
        if (intent.getIntExtra("CallerId", 0) != m_callerId) {
            return;
        }

        // コマンドを取得
        String cmd = intent.getStringExtra("Command");
        String filename = intent.getStringExtra("Filename");

        // コールバックを呼ぶ
        String uri = intent.getStringExtra("Uri");
        if (uri != null) {
            Uri uri2 = Uri.parse(uri);
            m_callback.onFilerResult(cmd, filename, uri2, m_userData);
            // A save that returned a URI also lets the param mark itself done and post its UI
            // updater.
            if (cmd.equals("SaveFile")) {
                m_owner.refreshView(m_callerId);
            }
        } else {
            m_callback.onFilerResult(cmd, filename, null, m_userData);
        }
        m_owner.unregister(this);
    }
}
