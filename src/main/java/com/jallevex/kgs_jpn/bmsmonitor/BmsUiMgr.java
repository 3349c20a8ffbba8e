/*
 * Keeps one shared list of pending UI requests such as confirm dialogs, edit boxes and list boxes,
 * and routes incoming actions to them by object id. register adds an entry and creates the
 * singleton if needed. onAction finds the entry and passes it to its type's handler, removing it
 * once the handler reports a final result. cancel closes and removes every entry owned by a given
 * activity. The static methods other than register do nothing before the first register or
 * GetInstance call.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

// BMS UI オブジェクトマネージャー
// シングルトン・インスタンス集中管理にて実装

public class BmsUiMgr {
    // ListBoxなどの実体を管理する
    protected List<BmsUiInterface> entries;

    /**
     * Protected so that instances come from GetInstance or register.
     */
    protected BmsUiMgr() {
        entries = new ArrayList<BmsUiInterface>();

    }

    // インスタンス取得
    public static BmsUiMgr GetInstance() {
        if(instance == null) {
            instance = new BmsUiMgr();
        }

        return instance;
    }

    // 選択問い合わせ処理の取り出し
    protected BmsUiInterface getObjById(int objId) {
        for(BmsUiInterface obj : entries) {
            if(BmsHashCode.get(obj) == objId) {
                return obj;
            }
        }

        return null;
    }

    // インスタンス管理オブジェクト
    private static BmsUiMgr instance;

    // 該当UIか否か
    public static boolean isBmsUi(int objId) {
        if(instance == null) {
            return false;
        }

        BmsUiInterface obj = instance.getObjById(objId);
        return obj != null;
    }

    // UIアクション処理
    public static void onAction(BmsAction action) {
        if(instance == null) {
            return;
        }

        instance.onActionUI(action);
    }

    // 新規から要求を追加
    public static void register(BmsUiInterface o) {
        if(instance == null) {
            instance = new BmsUiMgr();
        }

        instance.registerUI(o);
    }

    // 要求のキャンセル処理
    public static void cancel(Activity owner) {
        if(instance == null) {
            return;
        }

        instance.cancelUI(owner);
    }

    // 新規登録
    protected void registerUI(BmsUiInterface o) {
        entries.add(o);
    }

    // UIアクション処理
    protected void onActionUI(BmsAction action) {
        // Actions for ids not registered here are ignored.
        BmsUiInterface o = getObjById(action.objId);
        if(o == null) {
            return;
        }

        boolean entryRem = false;
        // The entry is removed only when its handler's parseAction returns true. Entries of other
        // types stay registered, since entryRem stays false.
        if(o instanceof BmsConfirmDlgParams) {
            // ConfirmDialog処理
            BmsConfirmDlgParams cp = (BmsConfirmDlgParams)o;
            if(BmsConfirmDlgHandler.parseAction(cp, action)) {
                // 選択処理が最終結果となった場合
                entryRem = true;
            }

        } else if(o instanceof BmsEditBoxParams) {
            // EditBox処理
            BmsEditBoxParams ep = (BmsEditBoxParams)o;
            if(BmsEditBoxHandler.parseAction(ep, action)) {
                // 選択処理が最終結果となった場合
                entryRem = true;
            }

        } else if(o instanceof BmsListBoxParams) {
            // ListBox処理
            BmsListBoxParams p = (BmsListBoxParams)o;
            if(BmsListBoxHandler.parseAction(p, action)) {
                // 選択処理が最終結果となった場合
                entryRem = true;
            }

        }

        // 含まれていれば削除
        if(entryRem) {
            // indexOf relies on equals to find the entry, and removal is by position.
            int cpos = entries.indexOf(o);
            if (cpos >= 0) {
                entries.remove(cpos);
            }
        }
    }

    // UIをキャンセル状態へ移行
    public void cancelUI(Activity owner) {
        // 破棄処理を指示
        for(int ix = entries.size() - 1; ix >= 0; ix--) {
            BmsUiInterface obj = entries.get(ix);
            // Owners are compared by reference. A CloseDlg action is sent for each matching entry
            // when a BmsWindowLink exists, and the entry is removed either way.
            if(obj.getOwner() == owner) {
                // キャンセルへの指示処理
                BmsAction action = new BmsAction("CloseDlg", obj, null);

                BmsWindowLink bwl = BmsWindowLink.getInstance();
                if(bwl != null)
                    bwl.sendCommand(action.toString());

                // 配列から削除
                entries.remove(ix);
            }
        }
    }

}
