/*
 * Converts English weekday names to Calendar day constants, and millisecond durations to
 * clock-style text for playback.
 */
package com.pelledor.baiyimei.audio;

import java.util.Calendar;
import java.util.Locale;

/**
 * 星期名与播放时间的转换
 */
public class NumberParser {
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    /**
     * Same order as DAYS, so index i maps a name to its Calendar constant. 0 is free to mean "not
     * found" because Calendar.SUNDAY is 1.
     */
    private static final int[] CALENDAR_DAYS = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

    /**
     * 英文星期名（不分大小写，全称或前三个字母，如 "monday"/"Mon"）转成 Calendar.MONDAY 等；不认识时返回 0
     */
    public static int parseDay(String englishDay) {
        if (englishDay == null) {
            return 0;
        }
        String day = englishDay.trim().toLowerCase(Locale.US);
        for (int i = 0; i < DAYS.length; i++) {
            // For example, " Wed " becomes "wed", which equals the first three letters of
            // "wednesday" and returns Calendar.WEDNESDAY.
            if (day.equals(DAYS[i]) || day.equals(DAYS[i].substring(0, 3))) {
                return CALENDAR_DAYS[i];
            }
        }
        return 0;
    }

    /**
     * 毫秒转成 "mm:ss"，withHours 时为 "h:mm:ss"
     */
    public static String formatTime(int ms, boolean withHours) {
        // Negative values are clamped to 0, and any part of a second is dropped. 3725000 ms is
        // 3725 s, giving "1:02:05" with hours and "62:05" without, since minutes are not capped at
        // 59 there.
        int totalSeconds = Math.max(ms, 0) / 1000;
        int seconds = totalSeconds % 60;
        if (withHours) {
            return String.format(Locale.US, "%d:%02d:%02d", totalSeconds / 3600, (totalSeconds / 60) % 60, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, seconds);
    }
}
