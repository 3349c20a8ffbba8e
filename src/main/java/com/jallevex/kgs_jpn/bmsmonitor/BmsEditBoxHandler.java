/*
 * Opens an edit-box dialog for one value described by BmsEditBoxParams and interprets the actions
 * sent back for it. The layout runs top down: an optional purpose label, an optional label to the
 * left of the editor, the editor holding the current value, then OK and Cancel buttons at the
 * quarter points of the width. parseAction updates the value from SetText actions. It closes with
 * result 1 for OK, an editor click or Enter, and -1 for Cancel, Finish or Esc, sending CloseDlg
 * before onResult.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

/**
 * EditBoxダイアログをBmsモニタに表示する
 */
public class BmsEditBoxHandler {
	public final static int OK_BUTTON = 256;
	public final static int CANCEL_BUTTON = 257; 
	public final static int LABEL_TEXTBOX = 258;
	public final static int VALUE_EDITBOX = 259;
	
	public static void sendShowCommand(BmsEditBoxParams dlgInfo){
		// step1. BmsUiMgrに登録する
		BmsUiMgr.register(dlgInfo);
		// step2. 開くコマンドを作成する
		BmsLink showDlgCmd = new BmsLink("OpenDlg", dlgInfo);
		// step3. BmsKeyReqとオーナーをセットする
		showDlgCmd.addKeyReq(dlgInfo.getKeyRequest());
		// Same owner rule as the confirm dialog: -1 only when the 4 bit of m_bmsSupportFlags is
		// set and the owner BmsActivity has no link.
		if(dlgInfo.getOwner() instanceof BmsActivity && ((BmsActivity)dlgInfo.getOwner()).noBmsLink()){
			if((((Globals)dlgInfo.getOwner().getApplication()).m_bmsSupportFlags & 4)!=0){
				showDlgCmd.setOwner(-1);
			}
		}else{
			showDlgCmd.setOwner(dlgInfo.getOwner());
		}
		
		
	
		
		// step4. ブラウザーで解釈する設定をセットする
		BmsDlg settings = new BmsDlg();
		showDlgCmd.setDlg(settings);
		
		// step5. ダイアログのサイズと位置を設定する
		int dialogWidth = dlgInfo.editWidth+
				10+10;
		int dialogHeight = dlgInfo.editHeight+
				100+
				20+50+10;
		if(dlgInfo.showLabel){
			dialogWidth += dlgInfo.labelWidth;
		}
		
		int purposeWidth = 0;
		if(dlgInfo.showPurpose){
			dialogHeight+=dlgInfo.purposeHeight+20;
			purposeWidth = dlgInfo.purposeWidth;
			// A negative width fills dialogWidth-20, so 500 for a width of 520. A width that fits
			// leaves the dialog unchanged. Otherwise the dialog widens to purposeWidth+20, so 600
			// gives 620.
			if(purposeWidth < 0){
				// 幅未指定の場合はダイアログ幅に合わせる
				purposeWidth = dialogWidth-20;
			}
			else if(purposeWidth+20 < dialogWidth){
				// これも表示に必要な横幅が十分な場合、該当する。
				;
			}else{
				// これは表示に必要な横幅が不足する場合、該当する。
				dialogWidth = purposeWidth+20;
			}
		}

		settings.title = (dlgInfo.title != null) ? dlgInfo.title : "EditBox";
		settings.dp4 = (int)(4f*dlgInfo.getOwner().getResources().getDisplayMetrics().density);
		settings.l = 0;
		settings.t = 0;
		settings.w = dialogWidth;
		settings.h = dialogHeight;
		// step6. コントロールを作成する (Upperから)
		int nextY = 10;
		if(dlgInfo.showPurpose){
			BmsCtrl dlgExpl = new BmsCtrl("Label", R.id.mx_purpose_message, "",
					10, nextY,
					purposeWidth, dlgInfo.purposeHeight,
					dlgInfo.purposeText, 0);
			settings.ctrls.add(dlgExpl);
			nextY+=(dlgInfo.purposeHeight+20);
		}
		
		BmsCtrl editLabel;
		int labelLeft = 10;
		if(dlgInfo.showLabel){
			editLabel = new BmsCtrl("Label", LABEL_TEXTBOX, "",
					labelLeft, nextY, 
					dlgInfo.labelWidth, dlgInfo.labelHeight,
					dlgInfo.labelText, 0);
			settings.ctrls.add(editLabel);
			labelLeft += dlgInfo.labelWidth;  
		}
		// 編集クラスの初期値が未定義の場合、空文字列とする。
		String examplar = (dlgInfo.value != null) ? dlgInfo.value : "";
		BmsCtrl valueEditor = new BmsCtrl(dlgInfo.editCtrlType, VALUE_EDITBOX,
				"(F)", labelLeft, nextY,
				dlgInfo.editWidth, dlgInfo.editHeight,
				examplar, 0);
		settings.ctrls.add(valueEditor);
		
		// Leaves a 20 gap below the editor. The buttons then use the same quarter-point rule as
		// the confirm dialog.
		nextY+=dlgInfo.editHeight+20;
		
		int nextX = (dialogWidth/4)-50;
		BmsCtrl okBtn = new BmsCtrl("Btn", OK_BUTTON, "",
				nextX, nextY,
				100, 50,
				"OK", 0);
		settings.ctrls.add(okBtn);
		nextX = ((dialogWidth*3)/4)-50;
		BmsCtrl cancelBtn = new BmsCtrl("Btn", CANCEL_BUTTON, "",
				nextX, nextY,
				100, 50,
				"Cancel", 0);
		settings.ctrls.add(cancelBtn);

		// step7. BmsWindowLinkインスタンスを取得する
		BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
		// step8. BmsWindowLinkに開くコマンドを送る
		if (bmsWindowLink != null) {
			bmsWindowLink.sendCommand(showDlgCmd.toString());
		}

		
	}
	
	public static void sendCancelCommand(BmsEditBoxParams dlgInfo){ 
		BmsAction action = new BmsAction("CloseDlg", dlgInfo, null); 
		BmsWindowLink linkInterface = BmsWindowLink.getInstance();
		if (linkInterface != null) {
			linkInterface.sendCommand(action.toString());
		}
	}
	public static boolean parseAction(BmsEditBoxParams dlgInfo, BmsAction actionInfo){
		boolean bExit = false;			
		if (actionInfo.cmd.equals("Finish")) {
			sendCancelCommand(dlgInfo);
			dlgInfo.result = -1; 
			dlgInfo.onResult();
			bExit = true;
		}
		else if (actionInfo.cmd.equals("Click")) {
			if (actionInfo.id == OK_BUTTON|| actionInfo.id==VALUE_EDITBOX) {
				sendCancelCommand(dlgInfo);
				dlgInfo.result = 1;
				dlgInfo.onResult();
				bExit = true;
			} else if (actionInfo.id == CANCEL_BUTTON) {
				sendCancelCommand(dlgInfo);
				dlgInfo.result = -1;
				dlgInfo.onResult();
				bExit = true;
			}
		} else if (actionInfo.cmd.equals("LongClick")) {
			// 処理しない
		} else if (actionInfo.cmd.equals("SetText")) {
			if(actionInfo.id == VALUE_EDITBOX){
				// Only updates value and does not close, so at onResult value holds the last text
				// the editor sent.
				dlgInfo.value = actionInfo.text;
			}
		}
		else if (actionInfo.cmd.equals("KeyEvent")) {
			// Enter with no modifier confirms like OK, and Esc cancels.
			if (actionInfo.key == 13 &&
					actionInfo.mod == 0) {
				sendCancelCommand(dlgInfo);
				dlgInfo.result = 1;
				dlgInfo.onResult();
				bExit = true;
			}
			else if (actionInfo.key == 27 &&
					actionInfo.mod == 0) {
				sendCancelCommand(dlgInfo);
				dlgInfo.result = -1;
				dlgInfo.onResult();
				bExit = true;
			}
		}
		return bExit;
	}
}
