/*
 * Starts the file browser activity for open or save and routes its answer back to a
 * FilerUtilCallback. Each dialog gets a caller id and a FilerUtilParam, stored in a static map
 * under that id so the browser activity can find it with getParam. Each dialog also gets its own
 * broadcast receiver listening for ACTION_FILER_RESULT. The receiver matches the id, calls the
 * callback and unregisters itself; clear() drops any receivers still waiting.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilerUtil {

    protected AppCompatActivity m_activity;
    protected FilerUtilCallback m_callback;
    protected List<FilerUtilBroadcastReceiver> m_receivers;

    public FilerUtil(AppCompatActivity activity, FilerUtilCallback callback) {
        m_activity = activity;
        m_callback = callback;
        m_receivers = new ArrayList<FilerUtilBroadcastReceiver>();

        // The map is static and shared by every instance, so it is created only while still null.
        if (m_mapParams == null) {
            m_mapParams = new HashMap<Integer, FilerUtilParam>();
        }
    }

    public boolean openDialog(Object userData) {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }

        // コールバック用パラメータを保存
        int callerId = m_nextCallerId++;
        FilerUtilParam p = FilerUtilParam.createOpenParam(callerId);
        m_mapParams.put(callerId, p);

        // ファイラを開く
        Intent i = new Intent(m_activity, ViewDownloadFolderActivity.class);
        Bundle b = new Bundle();
        b.putInt("CallerId", callerId);
        i.putExtras(b);
        m_activity.startActivity(i);

        // ダイアログからの戻りを受け取るブロードキャストリシーバーを設定
        FilerUtilBroadcastReceiver receiver = new FilerUtilBroadcastReceiver(this, callerId, m_callback, userData);
        // Kept in m_receivers so clear() can unregister it if no result ever arrives.
        m_receivers.add(receiver);
        registerResultReceiver(receiver);
        return true;
    }

    public boolean saveDialog(String filename, Object userData) {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }

        // コールバック用パラメータを保存
        int callerId = m_nextCallerId++;
        FilerUtilParam p = FilerUtilParam.createSaveParam(callerId, filename);
        m_mapParams.put(callerId, p);

        // ファイラを開く
        Intent i = new Intent(m_activity, ViewDownloadFolderActivity.class);
        Bundle b = new Bundle();
        b.putInt("CallerId", callerId);
        // Only the save dialog passes InitialStorage.
        b.putString("InitialStorage", "UserDownload");
        i.putExtras(b);
        m_activity.startActivity(i);

        // ダイアログからの戻りを受け取るブロードキャストリシーバーを設定
        FilerUtilBroadcastReceiver receiver = new FilerUtilBroadcastReceiver(this, callerId, m_callback, userData);
        m_receivers.add(receiver);
        registerResultReceiver(receiver);
        return true;
    }

    /**
     * From API level 33 on the receiver is not exported, so only this app's own broadcast reaches
     * it.
     */
    protected void registerResultReceiver(FilerUtilBroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_FILER_RESULT);
        if (Build.VERSION.SDK_INT >= 33) {
            m_activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_activity.registerReceiver(receiver, filter);
        }
    }

    public static FilerUtilParam getParam(Intent intent) {
        if (intent == null) {
            return null;
        }
        try {
            Bundle b = intent.getExtras();
            if (b == null) {
                return null;
            }
            // A missing "CallerId" reads as 0, which no dialog uses, so the lookup returns null.
            int callerId = b.getInt("CallerId");
            if (m_mapParams.containsKey(callerId)) {
                return m_mapParams.get(callerId);
            }
        }
        catch(Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Unregisters every receiver that has not yet received its result; the params stay in the map.
     */
    public void clear() {
        // リシーバーを除きます
        for(FilerUtilBroadcastReceiver r : m_receivers) {
            m_activity.unregisterReceiver(r);
        }
        m_receivers.clear();
    }

    /**
     * Called by a receiver after it handles its result. The contains check makes a second call, or
     * a call after clear(), do nothing instead of unregistering again, which would throw.
     */
    public void unregister(FilerUtilBroadcastReceiver receiver) {
        if (m_receivers.contains(receiver)) {
            m_receivers.remove(receiver);
            m_activity.unregisterReceiver(receiver);
        }
    }

    /**
     * Reached after a save result with a URI; the param then posts its UI updater.
     */
    public void refreshView(int id) {
        if (m_mapParams != null && m_mapParams.containsKey(id)) {
            m_mapParams.get(id).refreshView();
        }
    }

    public static final  String ACTION_FILER_RESULT = "com.jallevex.kgs_jpn.bmsmonitor.filerutil.receiver_action";

    protected static int m_nextCallerId = 1;
    protected static Map<Integer, FilerUtilParam> m_mapParams;
}
