/*
 * Turns the year, month and day of a Calendar into a Chinese lunar date with the com.nlf.calendar
 * library, and formats its month and day in Chinese.
 */
package app.calc.ui;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;

/**
 * 农历日期
 */
public class LunarCalendar {
	public final Lunar lunar;

	/**
	 * Calendar.MONTH counts from 0, so 1 is added before the library's 1-based month is passed.
	 */
	public LunarCalendar(Calendar calendar) {
		// 按 calendar 自己的年月日，不按中国时区的日期
		lunar = Solar.fromYmd(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH)).getLunar();
	}

	//农历月和日，如"冬月初七"
	@Override
	public String toString() {
		return lunar.getMonthInChinese() + "月" + lunar.getDayInChinese();
	}
}
