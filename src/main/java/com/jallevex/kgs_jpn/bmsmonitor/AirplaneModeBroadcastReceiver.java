package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes airplane mode changes to the UI; the "state" extra is true when the mode was turned on.
 */
public final class AirplaneModeBroadcastReceiver extends BroadcastReceiver
{
    AirplaneModeUI m_ui;

    public AirplaneModeBroadcastReceiver(AirplaneModeUI ui) {
        m_ui = ui;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;

        if ( action.equals( Intent.ACTION_AIRPLANE_MODE_CHANGED ) ) {
            // A missing "state" extra is read as the mode being off.
            m_ui.onAirplaneModeChanged(intent.getBooleanExtra("state", false));
        }
    }
}
