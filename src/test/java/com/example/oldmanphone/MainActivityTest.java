/*
 * Checks the desktop MainActivity shows: a time as hh:mm, the Gregorian and lunar date, the
 * weekday in Chinese and six built-in tile labels. texts walks the window's views and collects the
 * text of every shown TextView; DesktopStart reuses it. The test moves the default time zone so
 * the local date differs from China's, then checks the lunar day against the local date.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import app.calc.ui.BlacklistDb;
import app.calc.ui.DesktopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Walks depth first, parents before children; isShown excludes views hidden themselves or
     * through an ancestor. Returns out so calls can be chained.
     */
    public static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown())
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void desktopShowsClockDateWeekAndBuiltInTiles() {
        DesktopFragment.lastMinute = -1; // static: an earlier test's desktop may have drawn this minute
        new BlacklistDb().close();
        // a zone whose date now is not China's (UTC+8): the lunar day is of the date shown
        TimeZone zone = TimeZone.getDefault();
        int chinaHour = Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).get(Calendar.HOUR_OF_DAY);
        // Before 20:00 in China, GMT-12 is 20 hours behind and so on the previous day; from 20:00
        // on, GMT+14 is 6 hours ahead and so on the next day, for example 21:00 in China is 03:00
        // next day there.
        TimeZone.setDefault(TimeZone.getTimeZone(chinaHour < 20 ? "GMT-12" : "GMT+14"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> shown = texts(a.getWindow().getDecorView(), new ArrayList<String>());
        // now is taken under the shifted zone, matching what the activity drew, before the old
        // zone is restored.
        Calendar now = Calendar.getInstance();
        TimeZone.setDefault(zone);
        // Calendar months start at 0, while Solar.fromYmd takes months from 1.
        Lunar lunar = Solar.fromYmd(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)).getLunar();
        String[] week = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        String joined = String.join("|", shown);
        assertTrue(joined, shown.stream().anyMatch(s -> s.matches("\\d\\d:\\d\\d")));
        assertTrue(joined, joined.contains(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese()));
        assertTrue(joined, joined.contains((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日"));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the index less one.
        assertTrue(joined, shown.contains(week[now.get(Calendar.DAY_OF_WEEK) - 1]));
        for (String label : new String[]{"短信", "计算器", "紧急呼叫", "我的位置", "放大镜", "资讯"})
            assertTrue(label + " in " + joined, shown.contains(label));
    }
}
