/*
 * Text watcher that forwards each change callback to an overridable hook and, after every
 * completed edit, sends the field's full text to the Bms window link. The three TextWatcher
 * methods are final, so subclasses customize only through the ForApp hooks and cannot skip the
 * link notification.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class TextWatcherForWL implements TextWatcher {

    Activity m_activity;
    View m_view;
    public TextWatcherForWL( Activity act, View view ){
        m_activity = act;
        m_view = view;
    }

    @Override
    final public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        beforeTextChangedForApp( s, start, count, after);
    }

    @Override
    final public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChangedForApp( s, start, before, count );
    }

    @Override
    final public void afterTextChanged(Editable s) {
        afterTextChangedForApp( s);
        TextWatcherForBM( s );
    }

    /**
     * Does nothing when no BmsWindowLink instance exists; otherwise builds a text-changed command
     * from the activity, the watched view and the whole current text.
     */
    final public void TextWatcherForBM(Editable s) {
        BmsWindowLink bmsLink = BmsWindowLink.getInstance();
        if(bmsLink == null) return;
        bmsLink.sendCommand( bmsLink.getTextChangedCommandString(m_activity,m_view, s.toString()));
    }

    // ここに個々の操作を定義する
    public void beforeTextChangedForApp(CharSequence s, int start, int count, int after){};
    public void onTextChangedForApp(CharSequence s, int start, int before, int count){};
    public void afterTextChangedForApp(Editable s){};
}
