package app.calc.ui;

import com.nlf.calendar.Lunar;

import java.util.Calendar;

/**
 * 农历日期
 */
public class LunarCalendar {
	public final Lunar lunar;

	public LunarCalendar(Calendar calendar) {
		lunar = Lunar.fromDate(calendar.getTime());
	}

	//农历月和日，如"冬月初七"
	@Override
	public String toString() {
		return lunar.getMonthInChinese() + "月" + lunar.getDayInChinese();
	}
}
