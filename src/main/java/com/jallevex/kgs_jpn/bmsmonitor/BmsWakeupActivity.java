/*
 * A short-lived screen that turns on showing over the lock screen when created, closes itself
 * about a second after each resume, and turns that setting off again when destroyed.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class BmsWakeupActivity extends AppCompatActivity {
    protected Handler m_handler = new Handler();
    public BmsWakeupActivity() {
        super();
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bms_wakeup);

        Globals.setShowLockedStateWindow(this, true, true);
    }
    @Override
    public void onResume() {
        // Every resume posts a new finish() 1000 ms later on the handler created with the
        // activity.
        super.onResume();
        // 表示から1秒後に閉じる
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }
    @Override
    public void onDestroy() {
        Globals.setShowLockedStateWindow(this, false, false);

        super.onDestroy();
    }
}
