/*
 * Holds one memo: a title, the time it was created, and optional file and notification numbers,
 * written as XML attributes. A memo with fileNo 0 keeps its text only in the text attribute. A
 * nonzero fileNo stores the whole text in MemoN.txt under the data directory, and text holds its
 * first line. It also formats the time as today, yesterday, tomorrow, month-day or full date.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.util.Calendar;

import org.simpleframework.xml.Attribute;

public class MemoItem {
	/**
	 * The list title: the whole text for in-memory memos, or the first line of the file text.
	 */
	@Attribute
	public String text;
	@Attribute
	public long clock;
	/**
	 * Optional attribute; 0 (the default when it is absent) means there is no backing file.
	 */
	@Attribute(required=false)
	public int fileNo;

	@Attribute(required=false)
	public int notificationNo;

	/**
	 * When set, saveText prepends it as the first line of the file and then clears it, so it is
	 * applied once.
	 */
	public String tempTitle;
	/**
	 * Not serialized, so after an XML load it is null unless saveText or the two-argument
	 * constructor sets it.
	 */
	public String wholeText;

	/**
	 * No-argument constructor used when the Persister builds items from XML.
	 */
	public MemoItem() {
		text = "";
		wholeText = "";
	}
	public MemoItem(String text, long clock) {
		this.text = text;
		this.wholeText = text;
		this.clock = clock;
	}
	/**
	 * fileNo must be set before saveText, because saveText picks the storage mode from it.
	 */
	public MemoItem(Context context, int fileNo, String text, long clock) {
		this.fileNo = fileNo;
		this.clock = clock;
		saveText(context, text);
	}
	//リスト表示でのメモの表示
	public String getDispTitle() {
		return text;
	}

	/**
	 * Returns the text up to the first '\n', so "Buy milk\n2 bottles" gives "Buy milk"; null gives
	 * "".
	 */
	protected String firstLine(String text) {
		if(text == null) {
			return "";
		}
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i) == '\n') {
				return text.substring(0, i);
			}
		}
		return text;
	}

	//テキストを取得する
	public String loadText(Context context) {
		// Memos without a file return the title, which is their whole text.
		if(fileNo == 0) {
			return text;
		}
		DataIOUtil dataIo = new DataIOUtil(context, false);
		String name = String.format("Memo%d.txt", fileNo);
		String dirName = "Data";
		File file = dataIo.setDataFile("VoiceMemo", dirName, name);
		// データを読み込む
		if (file != null) {
			String tmpStr = dataIo.loadString (file);
			if(tmpStr != null) {
				return tmpStr;
			}
		}
		// A missing file or a failed read gives an empty string rather than null.
		return "";
	}

	//テキストを保存する
	public boolean saveText(Context context, String text) {
		this.wholeText = text;
		if(this.fileNo == 0) {
			this.text = text;
			return true;
		}
		if(tempTitle != null) {
			//メモファイル最初の行にタイトルを追加する
			this.wholeText = String.format("%s\n%s", tempTitle, this.wholeText);
			tempTitle = null;
		}
		// The title is taken after the tempTitle prefix is added, so a prepended title becomes the
		// memo's title.
		this.text = firstLine(this.wholeText);
		DataIOUtil dataIo = new DataIOUtil(context, false);
		String name = String.format("Memo%d.txt", fileNo);
		String dirName = "Data";
		File file = dataIo.setDataFile("VoiceMemo", dirName, name);
		// データを書き込む
		if (file != null) {
			dataIo.saveString(file, this.wholeText);
			return true;
		}
		// Returns false when the data file cannot be resolved, but text and wholeText have already
		// been updated in memory.
		return false;
	}

	//テキストを削除する
	public boolean deleteFile(Context context) {
		// Returns false for memos that have no file, so nothing is deleted.
		if(fileNo == 0) {
			return false;
		}
		DataIOUtil dataIo = new DataIOUtil(context, false);
		String name = String.format("Memo%d.txt", fileNo);
		String dirName = "Data";
		File file = dataIo.setDataFile("VoiceMemo", dirName, name);
		// ファイルを削除する
		if (file.exists()) {
			file.delete();
		}
		return true;
	}
	//時刻の表示
	public static String getDispDateTime(Context context, long clock) {
		//現在時刻
		Calendar curCal = Calendar.getInstance();
		int curYear = curCal.get(Calendar.YEAR);
		int curMonth = curCal.get(Calendar.MONTH);
		int curDay = curCal.get(Calendar.DAY_OF_MONTH);
		//一日前
		curCal.add(Calendar.DAY_OF_MONTH, -1);
		int yesYear = curCal.get(Calendar.YEAR);
		int yesMonth = curCal.get(Calendar.MONTH);
		int yesDay = curCal.get(Calendar.DAY_OF_MONTH);
		//一日後
		curCal.add(Calendar.DAY_OF_MONTH, 2);
		int tomYear = curCal.get(Calendar.YEAR);
		int tomMonth = curCal.get(Calendar.MONTH);
		int tomDay = curCal.get(Calendar.DAY_OF_MONTH);

		//指定時刻
		curCal.setTimeInMillis(clock);
		//時刻だけの表示「時:分」
		String timeStr = String.format(context.getText(R.string.time_format_hm).toString(), curCal.get(Calendar.HOUR_OF_DAY), curCal.get(Calendar.MINUTE));
		String retStr;
		// The checks go from most specific to least; a time in the current year outside those
		// three days gets the month-day format, and anything else gets year-month-day.
		if(curYear == curCal.get(Calendar.YEAR) && curMonth == curCal.get(Calendar.MONTH) && curDay == curCal.get(Calendar.DAY_OF_MONTH)) {//今日の場合
			retStr = String.format("%s %s"
				, context.getText(R.string.today_name).toString(), timeStr);
		} else if(yesYear == curCal.get(Calendar.YEAR) && yesMonth == curCal.get(Calendar.MONTH) && yesDay == curCal.get(Calendar.DAY_OF_MONTH)) {//昨日の場合
			retStr = String.format("%s %s"
				, context.getText(R.string.yesterday_name).toString(), timeStr);
		} else if(tomYear == curCal.get(Calendar.YEAR) && tomMonth == curCal.get(Calendar.MONTH) && tomDay == curCal.get(Calendar.DAY_OF_MONTH)) {//明日の場合
			retStr = String.format("%s %s"
				, context.getText(R.string.tomorrow_name).toString(), timeStr);
		} else if(curYear == curCal.get(Calendar.YEAR)) {//同じ年
			retStr = String.format("%s %s"
					, String.format(context.getText(R.string.date_format_md).toString(), curCal.get(Calendar.MONTH) + 1, curCal.get(Calendar.DAY_OF_MONTH))
					, timeStr);
		} else {//別年の場合は日時をすべて表示
			retStr = String.format("%s %s"
					, String.format(context.getText(R.string.date_format_ymd).toString(), curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH) + 1, curCal.get(Calendar.DAY_OF_MONTH))
					, timeStr);
		}
		return retStr;
	}
	//時刻の表示
	public String getDispClock(Context context) {
		return getDispDateTime(context, clock);
	}
	//リスト表示でのメモの表示
	public String toString(Context context) {
		return String.format("%s\t%s", text, getDispClock(context));
	}
	//時刻の表示
	public String getDateTimeString(Context context) {
		return getDispDateTime(context, clock);
	}
}
