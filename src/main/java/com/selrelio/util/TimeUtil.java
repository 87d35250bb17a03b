/*
 * Formats message timestamps in the device's default time zone and locale, with relative wording
 * for today and yesterday.
 */
package com.selrelio.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	/**
	 * 聊天时间：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，更早 "yyyy-MM-dd HH:mm"。
	 */
	public static String getChatTime(long timesamp) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timesamp);
		Date date = time.getTime();
		if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR))
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
		// Days are compared only within one year, so a time from 31 December seen on 1 January
		// takes the year branch above and shows the full date, not "昨天". A later time in this year
		// gives a negative count and the MM-dd form.
		int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
		if (days == 0)
			return new SimpleDateFormat("HH:mm").format(date);
		if (days == 1)
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}

	/** "MM/dd" */
	public static String getDate(long timesamp) {
		return new SimpleDateFormat("MM/dd").format(new Date(timesamp));
	}

	/** "yyyy-MM-dd" */
	public static String getYYYYMMDD(long timesamp) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timesamp));
	}
}
