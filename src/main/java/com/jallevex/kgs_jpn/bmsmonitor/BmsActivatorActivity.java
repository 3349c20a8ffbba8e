/*
 * Shows a short-lived screen that turns the locked-state window setting on in onCreate, starts the
 * link, and finishes itself after a delay. onDestroy turns the setting off and ends the link. When
 * the keyguard is locked, it shows and speaks a notice and lengthens the delay.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.KeyguardManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

// for start only from deviceLockedState
public class BmsActivatorActivity extends BmsActivity {
    protected Handler m_handler = new Handler();
    /**
     * Delay in milliseconds before finish; it is raised to 3000 when the keyguard is locked.
     */
    int m_duration = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_gbl.m_noLink = MainActivity.getAccessViewStarted();
        Globals.setShowLockedStateWindow(this, true, true);

        setContentView(R.layout.activity_bms_activator);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        if (km.isKeyguardLocked()) {
            String sb;
            TextView tv = (TextView) findViewById(R.id.bms_activator_purpose_message);
            if (tv != null)
                tv.setText(R.string.device_is_locked);
            if (m_gbl.m_ttsUtil != null) {
                sb = getText(R.string.device_display_is_off).toString();
                m_gbl.m_ttsUtil.speakText(sb);
            }
            m_duration = 3000;
        }

        startBmsLink();
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish leads to onDestroy, which undoes the window setting and calls endBmsLink.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, m_duration);
    }

    @Override
    public void onDestroy() {
        Globals.setShowLockedStateWindow(this, false, false);

        endBmsLink();
        super.onDestroy();
    }


}
