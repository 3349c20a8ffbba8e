/*
 * Drives NotificationSupport's notification scan from screen-on and screen-off broadcasts,
 * following the alwaysSupportNotification setting. onReceive wraps onReceiveSub so that any
 * exception is logged through MyExceptionLog rather than thrown. With the setting on, screen-on
 * only confirms the scan is running and screen-off leaves it alone; with it off, the scan starts
 * on screen-on and stops on screen-off.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WakeLockBroadcastReceiver extends BroadcastReceiver
{
    protected ApplicationSettings m_apps;
    NotificationSupport m_sup;

    public WakeLockBroadcastReceiver(Context context, NotificationSupport support) {
        m_apps = ApplicationSettings.getInstance(context);
        m_sup = support;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        try {
            onReceiveSub( context, intent );
        }
        catch (Exception e)  {
            MyExceptionLog exceptionLog = new MyExceptionLog(context);
            exceptionLog.onException(e);
        }
    }

    public void onReceiveSub(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;

        if ( action.equals( Intent.ACTION_SCREEN_ON ) ) {
            // onScreenOn is called before the scan is started or confirmed.
            m_sup.onScreenOn();

            if (m_apps.alwaysSupportNotification) {
                m_sup.confirmNotificationScanRunning();
            }
            else {
                m_sup.startNotificationScan();
            }
        }
        else if ( action.equals( Intent.ACTION_SCREEN_OFF ) ) {
            if (m_apps.alwaysSupportNotification == false) {
                m_sup.stopNotificationScan();
            }
        }
    }
}
