package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the count of notifications from supported apps to the UI. A count of -1 means that only
 * a setting changed.
 */
public final class NotificationInfoBroadcastReceiver extends BroadcastReceiver
{
    NotificationInfoUI m_ui;

    public NotificationInfoBroadcastReceiver(NotificationInfoUI ui) {
        m_ui = ui;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) return;

        if ( action.equals( NotificationService.ACTION_NOTIFICATION_COUNT_CHANGED ) ) {
            // A missing "count" extra also arrives as -1, the same as a settings-only change.
            m_ui.onInterestedNotificationCountChanged(intent.getIntExtra("count", -1));
        }
    }
}
