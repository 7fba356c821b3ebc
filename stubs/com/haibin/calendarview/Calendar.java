// Stand-in for haibin's calendarview Calendar: one day, its scheme mark and its Chinese lunar date
// (from android.icu's ChineseCalendar; solar terms are not worked out).
package com.haibin.calendarview;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

public class Calendar {

	private static final String NUM = "一二三四五六七八九十";
	private static final String GREGORIAN_FESTIVALS = "0101元旦,0308妇女节,0501劳动节,0601儿童节,0801建军节,1001国庆节";
	private static final String TRADITION_FESTIVALS = "0101春节,0115元宵节,0505端午节,0707七夕,0815中秋节,0909重阳节,1208腊八节";

	private int year;
	private int month;
	private int day;
	private String scheme;
	private int schemeColor;
	private String mark;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public int getSchemeColor() {
		return schemeColor;
	}

	public void setSchemeColor(int schemeColor) {
		this.schemeColor = schemeColor;
	}

	/** The short text shown on the day cell, in the given colour. */
	public void addScheme(int color, String text) {
		schemeColor = color;
		mark = text;
	}

	String getMark() {
		return mark != null ? mark : scheme;
	}

	private ChineseCalendar chinese() {
		ChineseCalendar c = new ChineseCalendar();
		c.setTimeInMillis(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
		return c;
	}

	/** The lunar date: month and day. */
	public Calendar getLunarCakendar() {
		ChineseCalendar c = chinese();
		Calendar lunar = new Calendar();
		lunar.setMonth(c.get(ChineseCalendar.MONTH) + 1);
		lunar.setDay(c.get(ChineseCalendar.DAY_OF_MONTH));
		return lunar;
	}

	/** The lunar month when this day is in a leap month, else 0. */
	public int getLeapMonth() {
		ChineseCalendar c = chinese();
		return c.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? c.get(ChineseCalendar.MONTH) + 1 : 0;
	}

	private static String festival(String festivals, int month, int day) {
		String key = String.format("%02d%02d", month, day);
		for (String f : festivals.split(",")) {
			if (f.startsWith(key))
				return f.substring(4);
		}
		return "";
	}

	public String getGregorianFestival() {
		return festival(GREGORIAN_FESTIVALS, month, day);
	}

	public String getTraditionFestival() {
		Calendar lunar = getLunarCakendar();
		return getLeapMonth() != 0 ? "" : festival(TRADITION_FESTIVALS, lunar.getMonth(), lunar.getDay());
	}

	public String getSolarTerm() {
		return "";
	}

	/** A festival, else the lunar month name on its first day, else the lunar day. */
	public String getLunar() {
		String f = getTraditionFestival();
		if (f.length() == 0)
			f = getGregorianFestival();
		if (f.length() > 0)
			return f;
		Calendar lunar = getLunarCakendar();
		int m = lunar.getMonth(), d = lunar.getDay();
		if (d == 1)
			return (getLeapMonth() != 0 ? "闰" : "") + (m == 1 ? "正" : m == 11 ? "冬" : m == 12 ? "腊" : NUM.substring(m - 1, m)) + "月";
		if (d % 10 == 0)
			return (d == 10 ? "初" : NUM.substring(d / 10 - 1, d / 10)) + "十";
		return (d < 10 ? "初" : d < 20 ? "十" : d < 30 ? "廿" : "三") + NUM.substring(d % 10 - 1, d % 10);
	}
}
