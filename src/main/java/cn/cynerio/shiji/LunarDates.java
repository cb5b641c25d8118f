/*
 * Converts lunar calendar dates to solar LocalDate values using per-year rows from LunarTable. It
 * also finds the next solar occurrence of a stored lunar date and formats that date as a Chinese
 * label. next calls toSolar once per candidate year, and next and label read the same lunarMonth,
 * lunarDay, lunarYear and lunarLeap keys.
 */
package cn.cynerio.shiji;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LunarDates {
    public static LocalDate toSolar(int lunarYear, int lunarMonth, int lunarDay, boolean leapMonth) {
        if (lunarYear < 1900 || lunarYear > 2200 || lunarMonth < 1 || lunarMonth > 12 ||
                lunarDay < 1 || lunarDay > 30) {
            return null;
        }
        // Rows are indexed from 1900. row[0] is the epoch day of month 1 day 1, row[1] is the
        // month followed by a leap month, and successive bits of row[2] mark which months have 30
        // days.
        int[] row = LunarTable.ROWS[lunarYear - 1900];
        // A leap request for a month that has no leap month in this year falls back to the regular
        // month.
        boolean leap = leapMonth && row[1] == lunarMonth;
        int offset = 0;
        int leapBit = 0;
        for (int month = 1; month <= 12; month++) {
            // Bits are consumed in calendar order, with the leap month taking the bit right after
            // its regular month. Day 30 in a 29-day month clamps to day 29.
            int length = 29 + ((row[2] >> leapBit++) & 1);
            if (month == lunarMonth && !leap) return LocalDate.ofEpochDay(row[0] + offset + Math.min(lunarDay, length) - 1);
            offset += length;
            if (row[1] == month) {
                length = 29 + ((row[2] >> leapBit++) & 1);
                if (month == lunarMonth && leap) return LocalDate.ofEpochDay(row[0] + offset + Math.min(lunarDay, length) - 1);
                offset += length;
            }
        }
        return null;
    }

    public static LocalDate next(JSONObject lunar, LocalDate start, JSONArray skipped) {
        int month = lunar.optInt("lunarMonth");
        int day = lunar.optInt("lunarDay");
        int year = lunar.optInt("lunarYear", 1900);
        boolean leap = "1".equals(lunar.optString("lunarLeap"));
        if (month < 1 || month > 12 || day < 1 || day > 30 || year < 1900 || year > 2199) return null;
        // Starting one solar year early catches a date from the previous lunar year that still
        // lands on or after start. Skipped entries are matched against the yyyy-MM-dd text of each
        // date.
        for (int y = Math.max(Math.max(1900, start.getYear() - 1), year); y <= 2200; y++) {
            LocalDate date = toSolar(y, month, day, leap);
            if (date == null || date.isBefore(start)) continue;
            boolean ignored = false;
            if (skipped != null) for (int i = 0; i < skipped.length(); i++) if (date.toString().equals(skipped.optString(i))) { ignored = true; break; }
            if (!ignored) return date;
        }
        return null;
    }

    public static String label(JSONObject lunar) {
        String[] months = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
        int month = lunar.optInt("lunarMonth");
        int day = lunar.optInt("lunarDay");
        String dayName;
        if (day == 10) { dayName = "初十"; }
        else if (day == 20) { dayName = "二十"; }
        else if (day == 30) { dayName = "三十"; }
        else if (day >= 1 && day <= 29) {
            // For day 23, the prefix is 廿 and the digit index is (23-1)%10=2, giving 廿三.
            String prefix = day < 10 ? "初" : day < 20 ? "十" : "廿";
            dayName = prefix + "一二三四五六七八九".charAt((day - 1) % 10);
        } else dayName = "?";
        String year = lunar.optString("lunarYear");
        return "农历 " + (year.isEmpty() ? "" : year + "年 ") + ("1".equals(lunar.optString("lunarLeap")) ? "闰" : "") +
                (month >= 1 && month <= 12 ? months[month - 1] : "?") + "月" + dayName;
    }
}
