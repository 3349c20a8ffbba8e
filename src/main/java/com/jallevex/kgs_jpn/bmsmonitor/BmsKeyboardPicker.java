/*
 * Opens the system input-method picker and closes itself once the user comes back from it. A Timer
 * ticks every 500 ms. The first tick shows the picker, and later ticks watch the root layout's
 * window focus. The activity finishes when focus returns after it was lost. While focus stays
 * away, a spoken reminder goes through the application's TTS helper one minute after the loss and
 * every minute after that. onDestroy cancels the timer and clears the locked-state window setting
 * made in onCreate.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BmsKeyboardPicker extends AppCompatActivity {
    protected LinearLayout m_layoutRoot;
    /**
     * Created with the activity on the UI thread, so posted runnables run there; the timer thread
     * uses it to call finish.
     */
    protected Handler m_handler = new Handler();

    protected Timer timer;
    protected TimerTask timertask;
    /**
     * callTicker is true once the picker has been shown. startTick is the time focus was first
     * lost, or 0 before that. sayWarningTiming is the next reminder time, or 0 when none is
     * scheduled.
     */
    protected boolean callTicker;
    protected long startTick;
    protected long sayWarningTiming;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bms_keyboard_picker);
        m_layoutRoot = findViewById(R.id.layout_root);
        Globals.setShowLockedStateWindow(this, false, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // timer is reset only in onDestroy, so a later resume, such as when the picker closes,
        // does not start a second timer.
        if (timer == null)
            finishWhenFocusReturned();//フォーカスが戻ってきたらfinish
    }

    public void finishWhenFocusReturned() {
        callTicker = false;
        startTick = 0;
        sayWarningTiming = 0;

        timertask = new TimerTask() {
            @Override
            public void run() {
                if (!callTicker) {//初回のみキーボード一覧を表示
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showInputMethodPicker();
                    callTicker = true;
                }
                //フォーカスがもどるのをチェック
                boolean isFocus = false;
                // Focus is expected to leave when the picker opens. Only the first loss sets
                // startTick, so reminders count from that moment.
                if (!m_layoutRoot.hasWindowFocus()) {
                    if (startTick == 0) {//キーボード一覧などのために一端フォーカスを失う想定
                        startTick = System.currentTimeMillis();
                        sayWarningTiming = startTick + 60000;//１分後に注意喚起
                    }
                }
                else if (startTick > 0) {
                    // Focus counts as returned only after a loss was recorded. A tick that comes
                    // before the picker takes focus has startTick 0 and is ignored.
                    isFocus = true;
                }
                if (isFocus) {
                    // finish must run on the UI thread, so it is posted to m_handler. Ticks keep
                    // coming until onDestroy cancels the timer.
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
                else {
                    if (sayWarningTiming > 0) {
                        // Example: focus is lost at time T, so the first reminder is at T+60000 ms
                        // and the next at T+120000 ms.
                        if (System.currentTimeMillis() >= sayWarningTiming) {
                            sayWarningTiming += 60000;//１分後にもう一度
                            String pickerInTransitionMessage = getText(R.string.keyboard_picker_is_opened).toString();
                            Globals globals = (Globals)getApplication();
                            // Without a TTS helper nothing is spoken, but the next reminder time
                            // has already moved forward.
                            if (globals.m_ttsUtil != null)
                                globals.m_ttsUtil.speakText(pickerInTransitionMessage);
                        }
                    }
                }
            }
        };
        timer = new Timer();
        timer.schedule(timertask, 500, 500);//0.5秒後から0.5秒ごとにタイマー処理を実行
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks. Nulling the timer matches the null check in onResume.
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        Globals.setShowLockedStateWindow(this, false, false);

        super.onDestroy();
    }
}
