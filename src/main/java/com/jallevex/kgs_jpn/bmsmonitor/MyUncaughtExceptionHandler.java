/*
 * Acts as an uncaught-exception handler that reports a crashing thread's stack trace, through the
 * command manager when connected or to the state.log data file otherwise. It then hands the
 * exception to the handler that was the default when this object was built, so the usual crash
 * handling still runs.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Volatile, so a second crashing thread sees that reporting has already begun and skips
     * logging.
     */
    private volatile boolean mCrashing = false;

    protected Thread.UncaughtExceptionHandler m_defaultUncaughtExceptionHandler;

    protected Context m_context;
    protected BMCommandManager m_bmCmdMgr;

    public MyUncaughtExceptionHandler(Context context, BMCommandManager manager) {
        m_context = context;
        m_bmCmdMgr = manager;
        m_defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            // A repeat call skips logging, but the finally block still forwards the exception.
            if (mCrashing) return;
            mCrashing = true;

            final Writer writer = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(writer);
            exception.printStackTrace(printWriter);
            String msg = writer.toString();

            String header = "";
            try {
                header = String.format("*** Exception on Ver %s ***\n", m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName);
            }
            catch (Exception e2) {
            }

            if (m_bmCmdMgr != null && m_bmCmdMgr.isConnected())
                m_bmCmdMgr.sendLogText_Command(msg);
            else
                save(msg);
        }
        finally {
            // Runs even when logging throws, so the chained handler still receives the exception.
            m_defaultUncaughtExceptionHandler.uncaughtException(thread, exception);
        }
    }

    protected void save(String logMessage) {
        DataIOUtil dataIO = new DataIOUtil(m_context, false);
        File file = dataIO.setDataFile("Debug", null, "state.log");
        if (file != null)
            dataIO.saveString(file, logMessage);
    }

}
