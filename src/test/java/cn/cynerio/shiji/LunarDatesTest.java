/*
 * Checks lunar-to-solar conversion against known dates. It also covers the leap-month fallback,
 * day clamping, the supported year range, the choice of the next occurrence around completed
 * dates, and the Chinese labels.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LunarDatesTest {
    @Test public void lunarDatesConvertToKnownSolarDates() {
        assertEquals(LocalDate.of(2024, 2, 10), LunarDates.toSolar(2024, 1, 1, false));
        // Lunar 2023 has a leap second month, so the leap flag selects it.
        assertEquals(LocalDate.of(2023, 3, 22), LunarDates.toSolar(2023, 2, 1, true));
        assertEquals(LocalDate.of(2025, 10, 6), LunarDates.toSolar(2025, 8, 15, false));
        // 2024 has no leap second month, so the flag falls back to the ordinary month.
        assertEquals(LunarDates.toSolar(2024, 2, 1, false), LunarDates.toSolar(2024, 2, 1, true));
        // The second month of 2025 has 29 days: day 30 gives its last day.
        assertEquals(LocalDate.of(2025, 3, 28), LunarDates.toSolar(2025, 2, 30, false));
        // Days 29 and 30 both give the month's last day, 28 March.
        assertEquals(LocalDate.of(2025, 3, 28), LunarDates.toSolar(2025, 2, 29, false));
        // Years 1899 and 2201 fall outside the table, so the conversion returns null rather than a
        // date.
        assertNull(LunarDates.toSolar(1899, 1, 1, false));
        assertNull(LunarDates.toSolar(2201, 1, 1, false));
    }

    @Test public void nextSkipsACompletedDate() throws Exception {
        JSONObject midAutumn = new JSONObject().put("lunarMonth", 8).put("lunarDay", 15);
        // A null list of completed dates means nothing is skipped, so the first Mid-Autumn date
        // after the start is returned.
        assertEquals(LocalDate.of(2025, 10, 6), LunarDates.next(midAutumn, LocalDate.of(2025, 1, 1), null));
        // 2025-10-06 is marked completed, so next moves on to the following year's date,
        // 2026-09-25.
        assertEquals(LocalDate.of(2026, 9, 25), LunarDates.next(midAutumn, LocalDate.of(2025, 1, 1), new JSONArray().put("2025-10-06")));
    }

    @Test public void labelsNameDaysLeapAndTheTwelfthMonth() throws Exception {
        assertEquals("农历 二月初十", LunarDates.label(new JSONObject().put("lunarMonth", 2).put("lunarDay", 10)));
        // A leap flag given as the string "1" still counts as leap; month 12 is named 腊月, and a
        // lunarYear adds a year prefix.
        assertEquals("农历 2023年 闰腊月廿一", LunarDates.label(new JSONObject().put("lunarYear", 2023)
                .put("lunarMonth", 12).put("lunarDay", 21).put("lunarLeap", "1")));
    }
}
