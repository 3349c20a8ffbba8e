package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Passes ringer mode changes and headset plug events to the UI. One instance may be registered
 * for both actions.
 */
public final class SilentModeBroadcastReceiver extends BroadcastReceiver
{
    SilentModeUI m_ui;

    public SilentModeBroadcastReceiver(SilentModeUI ui) {
        m_ui = ui;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) return;

        if ( action.equals( AudioManager.RINGER_MODE_CHANGED_ACTION ) ) {
            // A missing ringer extra counts as normal mode; a missing headset state counts as
            // unplugged.
            m_ui.onSilentModeChanged(
                intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        }
        else if ( action.equals( Intent.ACTION_HEADSET_PLUG ) ) {
            // state: 0 unplugged, 1 plugged
            m_ui.onHeadsetStateChanged(intent.getIntExtra("state", 0));
        }
    }
}
