/*
 * Runs a screen that records an audio memo with a text note. It is driven by on-screen buttons, by
 * Ctrl+W and Ctrl+S, and by BMS key requests. It shares the AudioRecorderUtil singleton, so a
 * recording in progress outlives the screen being recreated, and onCreate restores the button
 * label and visibility from that state. The start button cycles through recording, pausing and
 * resuming. The stop button ends the recording, writes the memo beside the audio file and returns
 * the path, file name and memo text in the result Intent. Tapping the memo label starts speech
 * recognition, whose first result fills the memo and is read aloud.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class AudioRecorderActivity extends BmsActivity implements SpeechInputHandler {
    protected Button m_startButton;
    protected Button m_stopButton;
    protected EditText m_editText_Memo;
    protected AudioRecorderUtil m_audioUtil;
    protected SpeechInputUtil m_speechInputUtil;

    /** Called when the activity is first created. */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_recorder_activity);

        // 画面のスリープを抑制
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Raises the shared recorder's link count; onDestroy gives it back with destroyMe.
        m_audioUtil = AudioRecorderUtil.getInstance(this);

        m_speechInputUtil = new SpeechInputUtil(this, this, false, 100);
        // If recognition cannot be set up, the helper is dropped and tapping the memo label does
        // nothing.
        if (!m_speechInputUtil.setupRecognition()) {
            m_speechInputUtil.destroyMe();
            m_speechInputUtil = null;
        }

        m_editText_Memo = (EditText)findViewById(R.id.edit_text_memo);
        m_editText_Memo.addTextChangedListener(new TextWatcherForWL(this, m_editText_Memo));

        // EditTextを示すテキストにクリックイベントを設定
        TextView v = (TextView)findViewById(R.id.label_memo_field);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (m_speechInputUtil != null) {
                        m_speechInputUtil.Recognize();
                    }
                }
            });
        }

        m_startButton = (Button)findViewById(R.id.button_start_recording);
        if (m_startButton != null) {
            m_startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onStartButtonPressed();
                }
            });
        }

        m_stopButton = (Button)findViewById(R.id.button_stop_recording);
        if (m_stopButton != null) {
            // The stop button stays hidden until a recording exists; onStopButtonPressed checks
            // this visibility, so the Ctrl+S path is gated the same way.
            if (!m_audioUtil.recording()) {
                m_stopButton.setVisibility(View.INVISIBLE);
            }
            m_stopButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onStopButtonPressed();
                }
            });
        }

        // Restores the start button label when the screen is rebuilt while the shared recorder is
        // still active.
        if (m_audioUtil.recording()) {
            if (m_audioUtil.paused()) {
                m_startButton.setText(R.string.button_restart_recording_audio);
            } else {
                m_startButton.setText(R.string.button_pause_recording_audio);
            }
        }

        // ＢＭＳキー設定
        BmsKeyReq[] bmsKeyReq = {
                // 録音・一時停止ボタン：W
                new BmsKeyReq("onStartButtonPressed", 87, 2, 0),
                // 保存ボタン：S
                new BmsKeyReq("onStopButtonPressed", 83, 2, 0),
        };
        // 87 and 83 are the character codes of W and S, the same letters handled with Ctrl in
        // dispatchKeyEvent.
        setBmsRequestKeys(bmsKeyReq);

        startBmsLink();
    }

    /**
     * Cycles the recorder's state: idle starts a new recording, recording pauses it and announces
     * the pause, and paused resumes it. The label always shows the next action.
     */
    protected void onStartButtonPressed () {
        if (m_stopButton != null) {
            m_stopButton.setVisibility(View.VISIBLE);
            // Shows the stop button as soon as recording is touched and tells the BMS link that
            // the layout changed.
            sendBmsLayoutChangedCommand(m_stopButton);
        }
        if (!m_audioUtil.recording()) {
            m_audioUtil.startRecording();
            m_startButton.setText(R.string.button_pause_recording_audio);
        } else if (!m_audioUtil.paused()) {
            m_audioUtil.pauseRecording();
            m_startButton.setText(R.string.button_restart_recording_audio);
            accessibilitySpeech(getText(R.string.recording_paused).toString(), null);
        } else {
            m_audioUtil.restartRecording();
            m_startButton.setText(R.string.button_pause_recording_audio);
        }
        // Sent after every branch because each branch changes the button text.
        sendBmsTextChangedCommand(m_startButton);
    }

    /**
     * dataRecorded only reports whether startRecording assigned a file path, so pressing stop
     * before any recording returns without closing the screen.
     */
    protected void onStopButtonPressed () {
        if ((m_stopButton != null) && (m_stopButton.getVisibility() == View.VISIBLE)) {
            if (m_audioUtil.recording()) {
                m_audioUtil.stopRecording();
            }
            if (!m_audioUtil.dataRecorded()) {
                return;
            } else {
                Intent intent = new Intent();
                Bundle b = new Bundle();
                // saveFile always returns true, so once data exists the screen always finishes
                // with RESULT_OK.
                if (saveFile(b)) {
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Puts the absolute path and bare file name of the recording into the bundle under "path" and
     * "filename", after the memo has been saved.
     */
    protected boolean saveFile (Bundle b) {
        String fName = m_audioUtil.getDataPath();
        File file = new File(fName);
        saveMemoFile (file, b);
        b.putString("path", file.getAbsolutePath());
        b.putString("filename", file.getName());
        return (true);
    }

    protected boolean saveMemoFile (File reffile, Bundle b) {
        String memo = m_editText_Memo.getText().toString();
        String path = reffile.getAbsolutePath();
        // The memo file is named after the audio file with ".memo" appended, so "/dir/a.3gp" gets
        // "/dir/a.3gp.memo".
        File file = new File(path + ".memo");
        DataIOUtil ioutil = new DataIOUtil(this, false);
        ioutil.saveString(file, memo);
        // The memo text also goes back to the caller under "MemoText", so it can be read without
        // opening the file.
        b.putString("MemoText", memo);
        return (true);
    }

    @Override
    public void onDestroy() {
        endBmsLink();
        // 画面のスリープ抑制をクリア
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (m_speechInputUtil != null) {
            m_speechInputUtil.destroyMe();
        }
        // Drops this screen's link; the recording is stopped only when no other holder of the
        // shared recorder remains.
        m_audioUtil.destroyMe();
        super.onDestroy();
    }

    public boolean dispatchKeyEvent (KeyEvent e) {
        boolean modified = false;
        // Either Ctrl key counts as the modifier; without it, W and S fall through to normal
        // handling.
        if ((e.getMetaState() & (KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_LEFT_ON)) != 0) {
            modified = true;
        }
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_S:  // 保存ボタン
                if (modified) {
                    if (e.getAction() == KeyEvent.ACTION_DOWN) {
                        onStopButtonPressed();
                    }
                    // Both key down and key up are consumed, but only key down acts, so one press
                    // triggers the action once.
                    return (true);
                }
                break;
            case KeyEvent.KEYCODE_W: // 録音／一時停止
                if (modified) {
                    if (e.getAction() == KeyEvent.ACTION_DOWN) {
                        onStartButtonPressed();
                    }
                    return (true);
                }
                break;
        }
        return super.dispatchKeyEvent(e);
    }

    //
    // スピーチアプリからの結果受け取り処理
    public void onInputSuccess(List<String> info) {
        // Only the first, most likely candidate is used, and it replaces any memo text already
        // typed.
        if ((info != null) && (info.size() > 0)) {
            String text = info.get(0);
            if (text != null) {
                m_editText_Memo.setText(text);
                m_gbl.m_ttsUtil.speakText(text); // 音声出力
            }
        }
    }

    /**
     * Recognition errors, partial results and debug text are ignored.
     */
    public void onInputFailed(int error) {
    }

    public void onPartialResult(List<String> info) {
    }

    public void debugOut(String text) {
    }
}
