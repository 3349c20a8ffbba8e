/*
 * Holds the inputs and result of a confirmation dialog shown through BmsConfirmDlgHandler: owner
 * activity, title, message, sizes, optional sub-info and key requests. The setters return this for
 * chaining. show sends the open command. When the handler parses a closing action, it writes
 * result (1 for OK, -1 for cancel) and calls onResult, which callers override.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;

public class BmsConfirmDlgParams implements BmsUiInterface {

	protected Activity owner;
	public Activity getOwner(){
		return owner;
	}
	protected BmsKeyReq[] bmsKeyReq;
	public BmsKeyReq[] getKeyRequest(){
		return bmsKeyReq;
	}
	public BmsConfirmDlgParams setKeyRequest(BmsKeyReq[] newKey){
		bmsKeyReq = newKey;
		return this;
	}

	
	public String message;
	public int msgWidth = 600;
	public int msgHeight = 200;
	public boolean showSubInfo = false;
	public String subInfoText = "";
	public int subInfoWidth = 600;
	public int subInfoHeight = 50;
	public String defaultValue;
	public String title;
	public int result;
	
	/**
	 * Requests only the Esc key. The four-argument constructor leaves bmsKeyReq null until
	 * setKeyRequest is called.
	 */
	public BmsConfirmDlgParams(final Activity owner, String title, String message){
		this.owner = owner;
		this.title = title;
		this.message = message;
		// Escキー
		this.bmsKeyReq = new BmsKeyReq[]{
				new BmsKeyReq(27, 0, 0)
		};
		
	}
	public BmsConfirmDlgParams(Activity owner, String title, String message,
			String defaultValue){
		this.owner = owner;
		this.title = title;
		this.message = message;
		this.defaultValue = defaultValue;
	}
	public BmsConfirmDlgParams setMsgSize(int width, int height){
		// A negative value keeps the current size: setMsgSize(-1, 100) keeps the width at 600.
		if(width>=0) msgWidth = width;
		if(height>=0) msgHeight = height;
		return this;
	}
	public BmsConfirmDlgParams setSubInfo(int width, int height, String subInfoText){
		// Null text leaves sub-info off and the sizes unchanged. Negative sizes keep the defaults.
		if(subInfoText!=null){
			showSubInfo = true;
			if(width >= 0){
				subInfoWidth = width;
			}
			if(height >=0){
				subInfoHeight = height;
			}
			this.subInfoText = subInfoText;
		}
		return this;
	}
	/**
	 * 表示＝イベント待機
	 * 処理＝onResult
	 */
	public void show(){
		BmsConfirmDlgHandler.sendShowCommand(this);
	}
	/**
	 * 結果取得＝結果待機解除
	 * 結果を処理＝onResult
	 * ユーザーがHandlerによってOverride
	 */
	public void onResult(){};
}
