package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * フォーカスの状態についての情報を提供する
 */
interface FocusSuggestionInfo {
    /**
     * フォーカスを変更すべき任意のビューを設定する
     */
    void setFocusSuggestion(long localExpiration, int windowId, int vtAccId);

    /**
     * 任意のビューの設定を解除する
     */
    void clearFocusSuggestion();

    /**
     * 期限内ならば設定されているフォーカスを復元する
     */
    boolean RecoverAccessibilityFocus();

    /**
     * 現在のフォーカスのノードを返す
     */
    AccessibilityNodeInfo getAccessibilityFocus();

    /**
     * 入力フォーカスを持つ最前面ウィンドウのルートノードを返す
     */
    AccessibilityNodeInfo getWindowRoot();

    /**
     * 最前面ウィンドウのルートノードを返す
     */
    AccessibilityNodeInfo getActiveWindowRoot();
}
