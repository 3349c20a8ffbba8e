/*
 * Hooks listeners onto the view tree of an Activity or Dialog so that layout and check-state
 * changes can be reported. It also forwards command strings to the remote terminal through the
 * BMCommandManager given at construction. Both setup methods start from the window's content view.
 * They return without doing anything when the object is neither type or the content view is not a
 * ViewGroup. The walk is recursive, but ListView, GridView and WebView count as leaves, so the
 * walk never enters their children.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;

public class BmsLinkListeners {

    BMCommandManager m_bmCmdMgr;

    public BmsLinkListeners(BMCommandManager bmCmdMgr) {
        m_bmCmdMgr = bmCmdMgr;
    }

    //リモート端末へコマンドを送信
    // ここではリモート端末モードの状態は確認しない。
    public String sendCommand(String command)
    {
        // A null command is not forwarded, and the argument is returned unchanged in either case.
        if (command != null)
            m_bmCmdMgr.sendRemoteTerminalCommand_Command(command);
        return command;
    }

    public void setGlobalLayoutListeners(Object specified) {
        View root = null;
        if (specified instanceof Activity) {
            root = ((Activity) specified).findViewById(android.R.id.content);
        }
        else if (specified instanceof Dialog) {
            root = ((Dialog) specified).findViewById(android.R.id.content);
        }
        if (root instanceof ViewGroup == false)
            return;

        // The content root gets its own layout listener before its children are walked.
        OnGlobalLayoutListenerForWL globalLayoutListener = new OnGlobalLayoutListenerForWL(specified, root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        setGlobalLayoutListenersSub(specified, root);
    }
    protected void setGlobalLayoutListenersSub(Object specified, View view) {
        if (view instanceof ViewGroup == false)
            return;
        ViewGroup parent = (ViewGroup)view;
        // For each child: a plain view or a ListView, GridView or WebView gets its own
        // OnGlobalLayoutListenerForWL. Any other ViewGroup gets no listener itself and is walked
        // instead.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                //サブメニューやドロップダウンリストの中へは入らない
                if ((child instanceof ListView) | (child instanceof GridView)
                    | (child instanceof WebView)) {
                    OnGlobalLayoutListenerForWL globalLayoutListener = new OnGlobalLayoutListenerForWL(specified, child);
                    child.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                }
                else {
                    setGlobalLayoutListenersSub(specified, (ViewGroup) child);
                }
            } else {
                OnGlobalLayoutListenerForWL globalLayoutListener = new OnGlobalLayoutListenerForWL(specified, child);
                child.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    public void setCheckedChangeListeners(Object specified) {
        View root = null;
        if (specified instanceof Activity) {
            root = ((Activity) specified).findViewById(android.R.id.content);
        }
        else if (specified instanceof Dialog) {
            root = ((Dialog) specified).findViewById(android.R.id.content);
        }
        if (root instanceof ViewGroup == false)
            return;

        // One listener instance, tied to the owner, is shared by every CompoundButton found.
        OnCheckedChangeListenerForWL checkedchangeListener = new OnCheckedChangeListenerForWL(specified);
        setCheckedChangeListenersSub(root, checkedchangeListener);
    }
    protected void setCheckedChangeListenersSub(View view, OnCheckedChangeListenerForWL checkedchangeListener) {
        if (view instanceof ViewGroup == false)
            return;
        ViewGroup parent = (ViewGroup)view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // A ListView, GridView or WebView is skipped entirely, so compound buttons inside its
            // rows get no listener here. Other ViewGroups are walked recursively.
            if (child instanceof ViewGroup) {
                //サブメニューやドロップダウンリストはとりあえずパス
                if ((child instanceof ListView) | (child instanceof GridView)
                        | (child instanceof WebView)) {
                }
                else {
                    setCheckedChangeListenersSub(child, checkedchangeListener);
                }
            }
            else if (child instanceof CompoundButton) {
                ((CompoundButton)child).setOnCheckedChangeListener(checkedchangeListener);
            }
        }
    }
}
