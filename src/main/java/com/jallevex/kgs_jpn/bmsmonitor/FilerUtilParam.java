/*
 * Holds one dialog session's caller id, command and save filename, and reports its result once by
 * broadcast. m_state goes from 0 (waiting) to 1 when a result is sent. It becomes 2 after a
 * cancel, or when refreshView runs.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

public class FilerUtilParam {
    protected int m_callerId;
    protected String m_command;
    protected String m_filename;
    public int m_state;
    protected Handler m_handler;
    protected Runnable m_updater;

    protected FilerUtilParam(int callerId, String cmd) {
        m_callerId = callerId;
        m_command = cmd;
    }

    public static FilerUtilParam createOpenParam(int callerId) {
        return new FilerUtilParam(callerId, "OpenFile");
    }

    public static FilerUtilParam createSaveParam(int callerId, String filename) {
        FilerUtilParam p = new FilerUtilParam(callerId, "SaveFile");
        p.m_filename = filename;
        return p;
    }

    public boolean isSaveFileSession() {
        return (m_command.equals("SaveFile"));
    }

    public String getFilename() {
        return m_filename;
    }

    public void returnFilerResult(Context c, String filename, Uri uri) {
        // Only the first result or cancel of a session is broadcast; later calls return here.
        if (m_state != 0) {
            return;
        }
        m_state = 1;
        Intent intent = new Intent(FilerUtil.ACTION_FILER_RESULT);
        intent.putExtra("CallerId", m_callerId);
        intent.putExtra("Command", m_command);
        if (filename != null) {
            intent.putExtra("Filename", filename);
        }
        if (uri != null) {
            intent.putExtra("Uri", uri.toString());
        }
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage("com.jallevex.kgs_jpn.bmsmonitor");
        c.sendBroadcast(intent);
    }

    public void cancel(Context context) {
        if (m_state == 0) {
            returnFilerResult(context, null, null);
            // Setting 2 after the broadcast stops refreshView, which acts only in state 1, from
            // running the updater for a canceled session.
            m_state = 2; // ヤメ
        }
    }

    public void setUiUpdater(Handler handler, Runnable upd) {
        m_handler = handler;
        m_updater = upd;
    }

    public void refreshView() {
        if (m_state == 1) {
            m_state = 2; // もどった
            // The updater runs on the handler's thread, so it may touch views if that handler uses
            // the main looper.
            if (m_handler != null && m_updater != null) {
                m_handler.post(m_updater);
            }
        }
    }
}
