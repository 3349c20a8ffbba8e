/*
 * Widens a selection to the whole lines that contain it. The constructor clamps both ends into
 * 0..length. search then cuts strText down to those lines and shifts selFrom and selTo to match.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class LineFinder {
	public String 	strText;
	public int	strLen;
	public int	selFrom;
	public int	selTo;

	public LineFinder(CharSequence text, int selectionStart, int selectionEnd) {
		strText = text.toString();
		strLen = strText.length();
		selFrom = selectionStart;
		selTo = selectionEnd;
		
		// 範囲補正
		if (selFrom<0) selFrom = 0;
		else
			if (selFrom>strLen) selFrom = strLen;
		if (selTo<0) selTo = 0;
		else
			if (selTo>strLen) selTo = strLen;
	}

	/**
	 * E.g. text "ab\ncd\nef" with selection 4..4: start walks back to 3, just after the first
	 * newline, and end stops at the newline at 5, leaving "cd" with selection 1..1.
	 */
	public void search() {
		int end	 = strLen;
		int start = Math.min(selFrom, selTo);
		
		// 行頭
		if (start>0) {
			int idx;
			for (idx=start; idx>0; idx--) {
				char ch = strText.charAt(idx-1);
				if (ch=='\n') {
					break;
				}
			}
			start = idx;
		} else
			start = 0;

		// 行末
		int idx;
		if ( Math.max(selFrom, selTo)<strLen ) {
			for (idx=Math.max(selFrom, selTo); idx<strLen; idx++) {
				char ch = strText.charAt(idx);
				if ( ch=='\n' ) {
					end = idx;
					break;
				}
			}
		}

		// 部分文字列を取得
		if ( start>0 || end<strLen ) {
			strText = strText.substring(start, end);
			selFrom -= start;
			selTo   -= start;
			strLen = end-start;
		}
	}
}
