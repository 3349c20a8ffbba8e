/*
 * Formats a timestamp for display relative to today. The clock part always comes from the
 * hour-minute resource format. The date part is the today label, the yesterday label, a month-day
 * format within the current year, or a full year-month-day format otherwise.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.Calendar;

public class DateTimeUtil {
	Context m_context;
	public DateTimeUtil(Context context) {
		m_context = context;
	}
	
	//指定した日時をわかりやすい文字列で返す
	public String getDispDateTime(long dateLong) {
		int tYear, tMonth, tDate;
		int yYear, yMonth, yDate;
		{
			Calendar calendar = Calendar.getInstance();
			tYear = calendar.get(Calendar.YEAR);
			tMonth = calendar.get(Calendar.MONTH);
			tDate = calendar.get(Calendar.DAY_OF_MONTH);
			// Yesterday is found with Calendar.add, so on the first day of a year it becomes the
			// last day of the previous year.
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			yYear = calendar.get(Calendar.YEAR);
			yMonth = calendar.get(Calendar.MONTH);
			yDate = calendar.get(Calendar.DAY_OF_MONTH);
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateLong);
		
		String timeStr = String.format(m_context.getText(R.string.time_format_hm).toString(), 
				calendar.get(Calendar.HOUR_OF_DAY), 
				calendar.get(Calendar.MINUTE));
		
		// Fields are compared rather than milliseconds, so any time on today's date matches. A
		// future date in the current year falls to the month-day form. Calendar months are
		// 0-based, hence the +1 in the output.
		if (tYear == calendar.get(Calendar.YEAR)
				&& tMonth == calendar.get(Calendar.MONTH)
				&& tDate == calendar.get(Calendar.DAY_OF_MONTH)) {
	        return String.format("%s %s", m_context.getText(R.string.today_name).toString(), timeStr);
		} else if (yYear == calendar.get(Calendar.YEAR)
				&& yMonth == calendar.get(Calendar.MONTH)
				&& yDate == calendar.get(Calendar.DAY_OF_MONTH)) {
	        return String.format("%s %s", m_context.getText(R.string.yesterday_name).toString(), timeStr);
		} else if (tYear == calendar.get(Calendar.YEAR)) {
	        return String.format("%s %s", 
	        		String.format(m_context.getText(R.string.date_format_md).toString(), 
		                calendar.get(Calendar.MONTH) + 1,
		                calendar.get(Calendar.DAY_OF_MONTH)),
	        		timeStr);
		} else {
	        return String.format("%s %s", 
	        		String.format(m_context.getText(R.string.date_format_ymd).toString(), 
		                calendar.get(Calendar.YEAR),
		                calendar.get(Calendar.MONTH) + 1,
		                calendar.get(Calendar.DAY_OF_MONTH)),
	        		timeStr);
		}
	}
}
