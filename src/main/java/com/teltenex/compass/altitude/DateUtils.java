package com.teltenex.compass.altitude;

import java.util.Calendar;

public class DateUtils {

    /**
     * 两个日期之间相隔的整天数（按日历日计算，忽略时分秒）
     */
    public static int daysBetween(Calendar start, Calendar end) {
        Calendar from = startOfDay(start);
        Calendar to = startOfDay(end);
        return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
