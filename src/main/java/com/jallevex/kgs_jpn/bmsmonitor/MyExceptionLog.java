/*
 * Turns a throwable into stack-trace text headed by the app version name, then sends it through
 * the command manager when it is connected or writes it to the state.log data file otherwise. Only
 * the first exception passed to an instance is reported.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class MyExceptionLog {
    /**
     * Set on the first report and never cleared, so later calls on the same instance return at
     * once.
     */
    protected boolean mCrashing;


    protected Context m_context;
    protected BMCommandManager m_bmCmdMgr;

    public MyExceptionLog(Context context) {
        m_context = context;
        m_bmCmdMgr = BMCommandManager.getInstance();
    }

    public void onException(Throwable tr) {
        if (mCrashing) return;
        mCrashing = true;

        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        tr.printStackTrace(printWriter);
        String msg = writer.toString();

        String header = "";
        // If the version lookup fails, the header stays empty and the trace is still reported.
        try {
            header = String.format("*** Exception on Ver %s ***\n", m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName);
        }
        catch (Exception e2) {
        }

        if (m_bmCmdMgr != null && m_bmCmdMgr.isConnected())
            m_bmCmdMgr.sendLogText_Command(header + msg);
        else
            save(header + msg);
    }


    protected void save(String logMessage) {
        DataIOUtil dataIO = new DataIOUtil(m_context, false);
        File file = dataIO.setDataFile("Debug", null, "state.log");
        if (file != null)
            dataIO.saveString(file, logMessage);
    }

}
