/*
 * Opens a confirmation dialog for a BmsConfirmDlgParams through BmsWindowLink and interprets the
 * actions sent back for it. sendShowCommand registers the params with BmsUiMgr and sets the owner
 * and key requests on an OpenDlg BmsLink. It lays out a message box, an optional sub-info box and
 * OK/Cancel buttons in a BmsDlg, then sends the command text when a BmsWindowLink instance exists.
 * parseAction sends CloseDlg, sets the result and calls onResult.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class BmsConfirmDlgHandler {
	public final static int OK_BUTTON = 256;
	public final static int CANCEL_BUTTON = 257; 
	public final static int MESSAGE_TEXTBOX = 0x3071;
	public final static int SUBINFO_TEXTBOX = 259;

	public static void sendShowCommand(BmsConfirmDlgParams dlgInfo){
		// step1. BmsUiMgrに登録する
		BmsUiMgr.register(dlgInfo);
		// step2. 開くコマンドを作成する
		BmsLink showDlgCmd = new BmsLink("OpenDlg", dlgInfo);
		// step3. オーナーとBmsKeyReqをセットする
		if(dlgInfo.getOwner() instanceof BmsActivity && ((BmsActivity)dlgInfo.getOwner()).noBmsLink()){
			// For a BmsActivity with no link, the owner is set to -1 only when the 4 bit of
			// m_bmsSupportFlags is set; otherwise no owner is set. Any other owner is passed as
			// itself.
			if((((Globals)dlgInfo.getOwner().getApplication()).m_bmsSupportFlags & 4)!=0){
				showDlgCmd.setOwner(-1);
			}
		}else{
			showDlgCmd.setOwner(dlgInfo.getOwner());
		}
		
		showDlgCmd.addKeyReq(dlgInfo.getKeyRequest());
	
		
		// step4. ブラウザーで解釈する設定をセットする
		BmsDlg settings = new BmsDlg();
		showDlgCmd.setDlg(settings);
		
		// step5. ダイアログのサイズと位置を設定する
		int dialogWidth = dlgInfo.msgWidth+10+10;
		int dialogHeight = dlgInfo.msgHeight+
				10+20+50+10;
		if(dlgInfo.showSubInfo){
			// サブ情報の幅が広い場合はそれに合わせる
			if(dlgInfo.subInfoWidth+20 > dialogWidth){
				dialogWidth = dlgInfo.subInfoWidth+20;
			}
			dialogHeight+=
					dlgInfo.subInfoHeight+20;
		}

		settings.title = (dlgInfo.title != null) ? dlgInfo.title : "ConfirmDlg";
		// Truncated to int: a density of 2.0 gives 8, and 1.33 gives 5.
		settings.dp4 = (int)(4f*dlgInfo.getOwner().getResources().getDisplayMetrics().density);
		settings.l = 0;
		settings.t = 0;
		settings.w = dialogWidth;
		settings.h = dialogHeight;
		// step6. コントロールを作成する (Upperから)
		// MessageBox
		BmsCtrl msgBox = new BmsCtrl("Text", MESSAGE_TEXTBOX, "",
				10, 10,
				dlgInfo.msgWidth, dlgInfo.msgHeight,
				dlgInfo.message, 0);
		settings.ctrls.add(msgBox);

		// Controls stack downward from y=10. With defaults the buttons sit at y=210, or at y=260
		// with a 50-high sub-info box.
		int nextY = 10+dlgInfo.msgHeight;
		if(dlgInfo.showSubInfo){
			BmsCtrl subMsgBox = new BmsCtrl("Text", SUBINFO_TEXTBOX, "",
					10, nextY,
					dlgInfo.subInfoWidth, dlgInfo.subInfoHeight,
					dlgInfo.subInfoText, 0);
			settings.ctrls.add(subMsgBox);
			nextY+=dlgInfo.subInfoHeight;
		}
		
		// Buttons are 100 wide and centred on the quarter and three-quarter points. A width of 620
		// puts them at x=105 and x=415.
		int nextX = (dialogWidth/4)-50;
		BmsCtrl okBtn = new BmsCtrl("Btn", OK_BUTTON, "",
				nextX, nextY,
				100, 50,
				(dlgInfo.defaultValue!=null)?dlgInfo.defaultValue:"OK", 0);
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
	/**
	 * ダイアログを閉じるコマンドを送る
	 * @param dlgInfo
	 */
	public static void sendCancelCommand(BmsConfirmDlgParams dlgInfo){ 
		BmsAction action = new BmsAction("CloseDlg", dlgInfo, null); 
		BmsWindowLink linkInterface = BmsWindowLink.getInstance();
		if (linkInterface != null) {
			linkInterface.sendCommand(action.toString());
		}
	}
	
	
	/**
	 * ブラウザーからのアクションを処理する。
	 * @param dlgInfo
	 * @param actionInfo
	 * @return true if action was handled.
	 */
	public static boolean parseAction(BmsConfirmDlgParams dlgInfo, BmsAction actionInfo){
		boolean bExit = false;			
		// Every handled case sends CloseDlg before setting result and calling onResult. Finish,
		// Cancel and Esc give -1; OK gives 1.
		if (actionInfo.cmd.equals("Finish")) {
			sendCancelCommand(dlgInfo);
			dlgInfo.result = -1; 
			dlgInfo.onResult();
			bExit = true;
		}
		else if (actionInfo.cmd.equals("Click")) {
			// A click on the message box counts the same as OK.
			if (actionInfo.id == OK_BUTTON|| actionInfo.id==MESSAGE_TEXTBOX) {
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
		}
		else if (actionInfo.cmd.equals("KeyEvent")) {
			// Esc counts only with no modifier.
			if (actionInfo.key == 27 &&
					actionInfo.mod == 0) {
				sendCancelCommand(dlgInfo);
				dlgInfo.result = -1;
				dlgInfo.onResult();
				bExit = true;
			}
		}
		// Returns false for LongClick, clicks on other ids, other keys and unknown commands, and
		// leaves result untouched.
		return bExit;
	}
}
