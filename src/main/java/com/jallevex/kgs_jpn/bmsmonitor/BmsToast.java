/*
 * Mimics an Android Toast: makeText stores the activity, text and duration, and show sends the
 * text on through BmsWindowLink before showing a regular Toast.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.widget.Toast;

// トーストフォーマット表示
// Android標準Toastを模したもの
public class BmsToast {
    public String message;
    public int duration;

    public Activity activity;

    public static BmsToast makeText(Activity activity, String text, int duration) {
        BmsToast tst = new BmsToast();
        tst.activity = activity;
        tst.message = text;
        tst.duration = duration;

        return tst;
    }

    /**
     * Resolves a string resource id through the activity, then builds the toast from the text.
     */
    public static BmsToast makeText(Activity activity, int id, int duration) {
        String text = activity.getText(id).toString();
        return makeText(activity, text, duration);
    }

    public void show() {
        // 表示要求処理
        if(message != null) {
            BmsWindowLink bwl = BmsWindowLink.getInstance();
            Globals globals = (Globals) activity.getApplication();
            // A version key of 8 or more sends the text through spotText; below that, or without
            // Globals, it goes to speakText. The regular Toast appears in both cases.
            if(globals != null && globals.m_bmsVersionKey >= 8) {
                // Version 0x08以降に対応(BMS画面の枠のスポット表示)
                bwl.spotText(activity, message);
            } else {
                // 音声メッセージ出力
                bwl.speakText(activity, message);
            }

            // 画面表示
            Toast.makeText(activity, message, duration).show();
        }

    }
}
