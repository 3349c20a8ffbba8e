/*
 * Builds and runs a list-selection dialog shown on the remote side. sendShowCommand registers the
 * params with BmsUiMgr and lays out the dialog in pixels: an optional purpose label, an optional
 * side label, the list, and OK and Cancel buttons. It then sends two XML messages through
 * BmsWindowLink: the OpenDlg link, and an InitList message that fills the list. parseAction
 * handles actions coming back: it updates params.selection and params.result, closes the dialog
 * with CloseDlg and calls params.onResult. Nothing is sent when BmsWindowLink has no instance.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class BmsListBoxHandler {
    /**
     * Control ids written into the dialog XML and compared with action.id in parseAction.
     */
    public static final int OK_BUTTON = 256;
    public static final int CANCEL_BUTTON = 257;
    public static final int LABEL_TEXTBOX = 258;
    public static final int VALUE_LISTBOX = 259;

    public static void sendShowCommand(BmsListBoxParams params) {
        BmsUiMgr.register(params);
        BmsLink bms = new BmsLink("OpenDlg", params);
        // If the owner is a BmsActivity whose noBmsLink is true, ownerId becomes -1 only when bit
        // 4 of m_bmsSupportFlags is set; otherwise it stays 0 and setOwner is not called.
        if(params.getOwner() instanceof BmsActivity
                && ((BmsActivity)params.getOwner()).noBmsLink()){
            Globals globals = (Globals)params.getOwner().getApplication();
            if ((globals.m_bmsSupportFlags & 4) != 0)
                bms.ownerId = -1;//クライアント側で生成したダイアログ
        }
        else
            bms.setOwner(params.getOwner());
        bms.addKeyReq(params.getKeyRequest());

        BmsDlg dlg = new BmsDlg();
        bms.setDlg(dlg);

        //幅・高さ計算
        int width = 10 + params.listWidth + 10;
        // Example: the defaults (600 by 800 list, no labels) give a width of 620 and a height of
        // 980. A 210-wide side label raises the width to 830.
        int height = params.listHeight + 100 + 20 + 50 + 10;
        if (params.showLabel) width += params.labelWidth;
        int purposeLabelWidth = 0;
        if (params.showPurpose) {
            height += 20 + params.purposeHeight;
            purposeLabelWidth = params.purposeWidth;
            // A negative purposeWidth, as in the default -1, spans the inner width (620 gives
            // 600). A larger value widens the dialog instead: 700 makes the width 720.
            if (purposeLabelWidth < 0)
                purposeLabelWidth = width - 10 - 10;
            else {
                int w = 10 + purposeLabelWidth + 10;
                if (width < w)
                    width = w;
            }
        }
        //パラメータ設定
        dlg.title = (params.title != null ? params.title : "ListBox");
        dlg.dp4 = (int)(4.0f * params.getOwner().getResources().getDisplayMetrics().density);//4dpをピクセル値に変換
        dlg.l = 0;
        dlg.t = 0;
        dlg.w = width;
        dlg.h = height;

        // Layout cursor: top moves down past each row, and left moves right past the side label so
        // the list sits beside it.
        int top = 10;

        //ラベル(メッセージ)
        if (params.showPurpose) {
            BmsCtrl bmsCtrl =
                    new BmsCtrl("Label", R.id.mx_purpose_message, "",
                            10, top, purposeLabelWidth, params.purposeHeight, params.purposeText, 0);
            dlg.ctrls.add(bmsCtrl);

            top += params.purposeHeight;
            top += 20;//間隔
        }

        //ラベル
        int left = 10;
        if (params.showLabel) {
            BmsCtrl bmsCtrl =
                    new BmsCtrl("Label", LABEL_TEXTBOX, "",
                            left, top, params.labelWidth, params.labelHeight, params.labelText, 0);
            dlg.ctrls.add(bmsCtrl);

            left += params.labelWidth;
        }

        //リスト
        {
            BmsCtrl bmsCtrl =
                    new BmsCtrl("List", VALUE_LISTBOX, "(F)",
                            left, top, params.listWidth, params.listHeight, "", 0);
            dlg.ctrls.add(bmsCtrl);
            top += params.listHeight;
        }

        top += 20;//間隔

        //OK
        {
            // Example: with width 620, the 100-wide buttons land at left 105 and 415, centred on
            // the quarter and three-quarter points.
            left = width / 4 - 50;//(左寄せ) - (ボタンの幅の半分)
            BmsCtrl bmsCtrl =
                    new BmsCtrl("Btn", OK_BUTTON, "",
                            left, top, 100, 50, "OK", 0);
            dlg.ctrls.add(bmsCtrl);
        }
        //CANCEL
        {
            left = width * 3 / 4 - 50;//(右寄せ) - (ボタンの幅の半分)
            BmsCtrl bmsCtrl =
                    new BmsCtrl("Btn", CANCEL_BUTTON, "",
                            left, top, 100, 50, "Cancel", 0);
            dlg.ctrls.add(bmsCtrl);
        }

        // The list message is built with curSel -1 and then set to params.selection. Items are
        // numbered 0 to size-1 in valueList order, so valueList must not be null.
        BmsListLink bmsListLink = new BmsListLink("InitList", params, null, -1);
        bmsListLink.id = VALUE_LISTBOX;
        for (int i = 0; i < params.valueList.size(); i++) {
            bmsListLink.addItem(i, params.valueList.get(i));
        }
        bmsListLink.setCurSel(params.selection);

        BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
        if (bmsWindowLink != null) {
            // The dialog message goes first, then the list contents addressed to its VALUE_LISTBOX
            // control.
            bmsWindowLink.sendCommand(bms.toString());
            bmsWindowLink.sendCommand(bmsListLink.toString());
        }
    }
    public static void sendCancelCommand(BmsListBoxParams params) {
        // Sends CloseDlg addressed to the params object, the same object the dialog was opened
        // for.
        BmsAction bms = new BmsAction("CloseDlg", params, null);

        BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
        if (bmsWindowLink != null)
            bmsWindowLink.sendCommand(bms.toString());
    }


    /**
     * Returns true when the action ended the dialog: result -1 for Finish, Cancel or Esc, and 1
     * for OK or a list click. Returns false for LongClick, Select, other buttons and unknown
     * commands.
     */
    public static boolean parseAction(BmsListBoxParams params, BmsAction action) {
                if(action.cmd.equals("Finish")){
                    sendCancelCommand(params);//ダイアログを閉じる
                    params.result = -1;
                    params.onResult();
                    return true;
                }
                else if(action.cmd.equals("Click")){
                    if(action.id == OK_BUTTON) { //OK
                        sendCancelCommand(params);//ダイアログを閉じる
                        params.result = 1;
                        params.onResult();
                        return true;
                    }
                    else if(action.id == CANCEL_BUTTON){ //CANCL
                        sendCancelCommand(params);//ダイアログを閉じる
                        params.result = -1;
                        params.onResult();
                        return true;
                    }
                    else if(action.id == VALUE_LISTBOX) {
                        // Clicking an item takes its index and confirms at once, just like OK.
                        sendCancelCommand(params);//ダイアログを閉じる
                        params.selection = action.idx;
                        params.result = 1;
                        params.onResult();
                        return true;
                    }

                }
                else if(action.cmd.equals("LongClick")){
                    return false;
                }
                else if(action.cmd.equals("Select")){
                    if(action.id == VALUE_LISTBOX) {
                        // Select only tracks the highlighted item; the dialog stays open and the
                        // method returns false.
                        params.selection = action.idx;
                    }
                }
                else if(action.cmd.equals("KeyEvent")){
                    // Matches Esc without modifiers, the same key BmsListBoxParams requests by
                    // default.
                    if(action.key == 27 && action.mod == 0) {//Esc
                        sendCancelCommand(params);//ダイアログを閉じる
                        params.result = -1;
                        params.onResult();
                        return true;
                    }
                }
        return false;
    }
}
