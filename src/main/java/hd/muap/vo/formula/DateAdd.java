/*
 * Shifts a date by a signed number of years, months or days using a default-zone Calendar, which
 * carries overflow into larger fields.
 */
package hd.muap.vo.formula;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期加减: fieldchar "Y"/"y" 年, "M" 月, "D"/"d" 日; 其它按日处理.
 */
public class DateAdd {

	public Date dateAdd(Date date, int num, String fieldchar) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int field = Calendar.DAY_OF_MONTH;
		if ("Y".equalsIgnoreCase(fieldchar)) {
			field = Calendar.YEAR;
		} else if ("M".equals(fieldchar)) {
			field = Calendar.MONTH;
		}
		c.add(field, num);
		return c.getTime();
	}
}
