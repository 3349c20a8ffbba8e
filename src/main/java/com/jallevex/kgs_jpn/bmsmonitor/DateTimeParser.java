/*
 * Pulls a date and time out of text by trying regular expressions, read from string resources, in
 * a fixed order. The numbers they capture are applied to a Calendar that starts at the current
 * moment. parseString resets that Calendar and the text, then runs the absolute date scan, the
 * relative date scan and the time scans. Each match cuts text from m_parseStr, and getRestString
 * returns what is left. Fields that no match sets keep their current-time values.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//文字列を切り分けて、その部分の日付時刻を返すためのクラス。
//日本語に特化しているので国際化の場合は書き換えが必要

public class DateTimeParser {

	protected Context m_context;
	protected String m_parseStr;
	protected Calendar m_calendar;

	public DateTimeParser(Context context) {
		m_context = context;
	}

	/**
	 * If scanDate finds nothing, scanDateAfter is tried. When either one finds a date, the result
	 * is whether scanTime then matches, so a date with no time returns false even though the
	 * Calendar already holds that date. With no date at all, a clock time from scanTime or an
	 * offset from scanTimeAfter returns true.
	 */
	public boolean parseString(String str) {

		m_calendar = Calendar.getInstance();
		m_parseStr = str;

		// スキャン処理
		if (!scanDate()) {
			if (!scanDateAfter()) {
				if (!scanTime()) {
					if (!scanTimeAfter()) {
						return false;
					}
				}
				return true;
			}
		}

		// 日付が見つかった場合は時刻の有無を結果とする
		return scanTime();
	}
	
	/**
	 * Holds what the last parseString set, including a partial result when it returned false; null
	 * before the first parse.
	 */
	public Calendar getCalendar() {
		return m_calendar;
	}
	
	public String getRestString() {
		return m_parseStr;
	}

	// スキャン処理用関数
	// 日付/時刻の先頭を探して、成功したらtrue、失敗したらfalseを返し、内部の日付時刻情報を設定する

	protected boolean scanDate() {

		{
			// The first pattern that matches decides, and its numbers are taken in order as year,
			// month, day, or month, day, or day alone. A match consumes text even when it yields
			// too few numbers, and the next pattern then sees only the shortened text.
			List<Integer> dateList = scanFormat(R.string.regex_date_ymd_kanji);
			if (dateList != null && dateList.size() >= 3) {
				if (!setYear(dateList.get(0))) {
					return false;
				}
				if (!setMonth(dateList.get(1))) {
					return false;
				}
				if (!setDate(dateList.get(2))) {
					return false;
				}
				return true;
			}
		}
		
		{
			List<Integer> dateList = scanFormat(R.string.regex_date_md_kanji);
			if (dateList != null && dateList.size() >= 2) {
				if (!setMonth(dateList.get(0))) {
					return false;
				}
				if (!setDate(dateList.get(1))) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> dateList = scanFormat(R.string.regex_date_d_kanji);
			if (dateList != null && dateList.size() >= 1) {
				if (!setDate(dateList.get(0))) {
					return false;
				}
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Relative forms adjust from today. The next-year form adds a year before setting month and
	 * day, the next-month form adds a month before setting the day, the today form changes
	 * nothing, and the tomorrow form adds one day.
	 */
	protected boolean scanDateAfter() {

		{
			List<Integer> dateList = scanFormat(R.string.regex_date_thisyear_md_kanji);
			if (dateList != null && dateList.size() >= 2) {
				if (!setMonth(dateList.get(0))) {
					return false;
				}
				if (!setDate(dateList.get(1))) {
					return false;
				}
				return true;
			}
		}
		
		{
			List<Integer> dateList = scanFormat(R.string.regex_date_nextyear_md_kanji);
			if (dateList != null && dateList.size() >= 2) {
				// Adding first keeps the year step, so month 5 and day 1 give May 1 of the
				// following year.
				if (!addYear(1)) {
					return false;
				}
				if (!setMonth(dateList.get(0))) {
					return false;
				}
				if (!setDate(dateList.get(1))) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> dateList = scanFormat(R.string.regex_date_thismonth_d_kanji);
			if (dateList != null && dateList.size() >= 1) {
				if (!setDate(dateList.get(0))) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> dateList = scanFormat(R.string.regex_date_nextmonth_d_kanji);
			if (dateList != null && dateList.size() >= 1) {
				// Calendar.add clamps the day to the new month's length before setDate overwrites
				// it, so starting from the 31st still lands in the next month.
				if (!addMonth(1)) {
					return false;
				}
				if (!setDate(dateList.get(0))) {
					return false;
				}
				return true;
			}
		}

		{
			// These two patterns are used only for a match: scanFormat returns a non-null list on
			// any match, so only null is tested and no count is required.
			List<Integer> list = scanFormat(R.string.date_today_kanji);
			if (list != null) {
				return true;
			}
		}

		{
			List<Integer> list = scanFormat(R.string.date_tomorrow_kanji);
			if (list != null) {
				return addDate(1);
			}
		}

		return false;
	}

	/**
	 * Nine patterns in plain, AM and PM groups give hour and minute, hour and a fixed 30, or hour
	 * and 0. Every match zeroes seconds and milliseconds, so the time is exact to the minute.
	 */
	protected boolean scanTime() {

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_hm_kanji);
			if (timeList != null && timeList.size() >= 2) {
				if (!setHour(timeList.get(0))) {
					return false;
				}
				if (!setMinute(timeList.get(1))) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_h_half_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!setHour(timeList.get(0))) {
					return false;
				}
				if (!setMinute(30)) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_h_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!setHour(timeList.get(0))) {
					return false;
				}
				if (!setMinute(0)) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}
		
		{
			List<Integer> timeList = scanFormat(R.string.regex_time_am_hm_kanji);
			if (timeList != null && timeList.size() >= 2) {
				if (!setHour(timeList.get(0))) {
					return false;
				}
				if (!setMinute(timeList.get(1))) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_am_h_half_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!setHour(timeList.get(0))) {
					return false;
				}
				if (!setMinute(30)) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_am_h_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!setHour(timeList.get(0))) {
					return false;
				}
				if (!setMinute(0)) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}

		{
			// The PM forms add 12 to the hour, so 3 becomes HOUR_OF_DAY 15.
			List<Integer> timeList = scanFormat(R.string.regex_time_pm_hm_kanji);
			if (timeList != null && timeList.size() >= 2) {
				if (!setHour(timeList.get(0) + 12)) {
					return false;
				}
				if (!setMinute(timeList.get(1))) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_pm_h_half_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!setHour(timeList.get(0) + 12)) {
					return false;
				}
				if (!setMinute(30)) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_pm_h_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!setHour(timeList.get(0) + 12)) {
					return false;
				}
				if (!setMinute(0)) {
					return false;
				}
				if (!clearSeconds()) {
					return false;
				}
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Offsets are added to the current time, so an hour-and-minute match of 1 and 30 moves the
	 * Calendar 90 minutes ahead, rolling over the day or month as Calendar.add does. Seconds are
	 * not cleared here, so the result keeps the current seconds.
	 */
	protected boolean scanTimeAfter() {

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_after_hm_kanji);
			if (timeList != null && timeList.size() >= 2) {
				if (!addHour(timeList.get(0))) {
					return false;
				}
				if (!addMinute(timeList.get(1))) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_after_h_half_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!addHour(timeList.get(0))) {
					return false;
				}
				if (!addMinute(30)) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_after_h_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!addHour(timeList.get(0))) {
					return false;
				}
				return true;
			}
		}
		
		{
			List<Integer> timeList = scanFormat(R.string.regex_time_after_m_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!addMinute(timeList.get(0))) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_after_ms_kanji);
			if (timeList != null && timeList.size() >= 2) {
				if (!addMinute(timeList.get(0))) {
					return false;
				}
				if (!addSecond(timeList.get(1))) {
					return false;
				}
				return true;
			}
		}

		{
			List<Integer> timeList = scanFormat(R.string.regex_time_after_s_kanji);
			if (timeList != null && timeList.size() >= 1) {
				if (!addSecond(timeList.get(0))) {
					return false;
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Each setter and adder here returns true; the boolean lets the scan methods stop early.
	 */
	protected boolean setYear(int val) {
		m_calendar.set(Calendar.YEAR, val);
		return true;
	}

	protected boolean addYear(int val) {
		m_calendar.add(Calendar.YEAR, val);
		return true;
	}

	// カレンダーの月は0始まりなので-1をする
	protected boolean setMonth(int val) {
		m_calendar.set(Calendar.MONTH, val - 1);
		return true;
	}

	protected boolean addMonth(int val) {
		m_calendar.add(Calendar.MONTH, val);
		return true;
	}

	protected boolean setDate(int val) {
		m_calendar.set(Calendar.DAY_OF_MONTH, val);
		return true;
	}

	protected boolean addDate(int val) {
		m_calendar.add(Calendar.DAY_OF_MONTH, val);
		return true;
	}

	protected boolean setHour(int val) {
		m_calendar.set(Calendar.HOUR_OF_DAY, val);
		return true;
	}

	protected boolean addHour(int val) {
		m_calendar.add(Calendar.HOUR_OF_DAY, val);
		return true;
	}

	protected boolean setMinute(int val) {
		m_calendar.set(Calendar.MINUTE, val);
		return true;
	}

	protected boolean addMinute(int val) {
		m_calendar.add(Calendar.MINUTE, val);
		return true;
	}

	protected boolean setSecond(int val) {
		m_calendar.set(Calendar.SECOND, val);
		return true;
	}

	protected boolean addSecond(int val) {
		m_calendar.add(Calendar.SECOND, val);
		return true;
	}
	
	//秒とミリ秒にゼロを代入する
	protected boolean clearSeconds() {
		m_calendar.set(Calendar.SECOND, 0);
		m_calendar.set(Calendar.MILLISECOND, 0);
		return true;
	}

	//ミリ秒だけゼロにする
	protected boolean clearMilliSeconds() {
		m_calendar.set(Calendar.MILLISECOND, 0);
		return true;
	}

	//文字列をformatで切り分けて数字だけ取り出す
	// ex."こんにちは8888月77日" -> 8888, 77
	//この時点では特に何も処理しない

	protected List<Integer> scanFormat(int strId) {
		// Compiles the resource text as a regex on every call and looks for its first match
		// anywhere in m_parseStr; no match returns null and leaves m_parseStr unchanged.
		Pattern p = Pattern.compile(m_context.getText(strId).toString());
		Matcher m = p.matcher(m_parseStr);
		if (!m.find()) {
			// 検出されなかった
			return null;
		}
		String str = m.group();
		m_parseStr = m_parseStr.substring(str.length(), m_parseStr.length());

		List<Integer> intList = new ArrayList<Integer>();
		// In Java, \d matches only ASCII 0-9 by default, and each run of those digits becomes one
		// entry, so "10:05" gives [10, 5]. A run too large for int throws NumberFormatException,
		// which is not caught here.
		Matcher m2 = Pattern.compile("\\d+").matcher(str);
		while (m2.find()) {
			String str2 = m2.group();
			intList.add(new Integer(str2));
		}

		return intList;
	}

}
