/*
 * Holds a title and two ids that Simple XML writes and reads as attributes of one element; the
 * no-argument constructor starts title as an empty string rather than null.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

/**
 * デバッグ用のウィンドウ情報
 */
public class DbgWin {
	/**
	 * タイトル
	 */
	@Attribute
	public String title;
	/**
	 * オブジェクトID
	 */
	@Attribute
	public int objId;
	/**
	 * オーナーのID
	 */
	@Attribute
	public int ownerId;

	/**
	 * コンストラクタ
	 */
	public DbgWin() {
		title = "";
	}
	/**
	 * コンストラクタ
	 */
	public DbgWin(String title, int objId, int ownerId) {
		this.title = title;
		this.objId = objId;
		this.ownerId = ownerId;
	}
}
