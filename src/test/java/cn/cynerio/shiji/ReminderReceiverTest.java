/*
 * Tests ReminderReceiver under Robolectric: how nextDate picks a record's next date from its
 * repeat rule, which records check() turns into notices, and how schedule() arms a daily alarm
 * whose broadcast also posts notices. Tests that post write a store through
 * MainActivity.writeStore first and read the results back from the shadow notification manager.
 * Setup moves the default time zone so the current local hour is past nine, and teardown puts the
 * saved zone back.
 */
package cn.cynerio.shiji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * Captured when the instance is built, before setup changes the default zone, so restore can
     * undo the change after each test.
     */
    private final TimeZone saved = TimeZone.getDefault();

    /** check() returns before 09:00, so the default zone is one where it is now between 10:00 and 20:59. */
    @Before public void afterNine() {
        // The 27 whole-hour offsets cover every hour of the day, so some offset always lands in
        // the 10 to 20 range and the loop stops at the first one.
        for (int hours = -12; hours <= 14; hours++) {
            int hour = ZonedDateTime.now(ZoneOffset.ofHours(hours)).getHour();
            if (hour >= 10 && hour <= 20) { TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hours))); break; }
        }
        // Created before any test posts, so the notices have a channel to be posted to.
        ReminderReceiver.createChannel(context);
    }

    @After public void restore() { TimeZone.setDefault(saved); }

    /**
     * Minimal one-off record whose id doubles as its title; tests then override single keys with
     * put.
     */
    private static JSONObject entry(String id, LocalDate date) throws Exception {
        return new JSONObject().put("id", id).put("title", id).put("date", date.toString()).put("repeat", "none");
    }

    @Test public void nextDateFollowsTheRepeat() throws Exception {
        LocalDate today = LocalDate.of(2025, 2, 10);
        // A one-off date is returned as it is, even when it is years before today.
        assertEquals(LocalDate.of(2020, 5, 1), ReminderReceiver.nextDate(entry("a", LocalDate.of(2020, 5, 1)), today));
        JSONObject monthly = entry("b", LocalDate.of(2025, 1, 31)).put("repeat", "monthly");
        // Monthly from 31 January clamps to 28 February, since 2025 is not a leap year.
        assertEquals(LocalDate.of(2025, 2, 28), ReminderReceiver.nextDate(monthly, today));
        // From 1 March the result is back on the 31st, so the day of month comes from the stored
        // date, not from the clamped one.
        assertEquals(LocalDate.of(2025, 3, 31), ReminderReceiver.nextDate(monthly, LocalDate.of(2025, 3, 1)));
        JSONObject yearly = entry("c", LocalDate.of(2020, 3, 1)).put("repeat", "yearly").put("completedDates", new JSONArray().put("2025-03-01"));
        // The 2025 occurrence is listed as completed, so the next one is a year later.
        assertEquals(LocalDate.of(2026, 3, 1), ReminderReceiver.nextDate(yearly, today));
        JSONObject lunar = entry("d", LocalDate.of(2000, 9, 12)).put("repeat", "yearly").put("category", "birthdays")
                .put("fields", new JSONObject().put("calendarMode", "lunar").put("lunarMonth", 8).put("lunarDay", 15));
        // For a lunar record, lunar month 8 day 15 decides the date and the stored solar date is
        // not used; the expected value is 6 October 2025.
        assertEquals(LocalDate.of(2025, 10, 6), ReminderReceiver.nextDate(lunar, today));
        // put changes the same yearly object, and a record marked done has no next date.
        assertNull(ReminderReceiver.nextDate(yearly.put("done", true), today));
    }

    @Test public void checkPostsTheDueAndAdvanceNoticesOnce() throws Exception {
        LocalDate today = LocalDate.now();
        // Of four records, one is due today and one tomorrow; one has remind -1 and one is
        // deleted, and both of those must be skipped.
        MainActivity.writeStore(context, new JSONObject().put("records", new JSONArray()
                .put(entry("due", today)).put(entry("tomorrow", today.plusDays(1)))
                .put(entry("off", today).put("remind", -1)).put(entry("deleted", today).put("deleted", true))));
        ReminderReceiver.check(context);
        assertEquals(2, shadowOf(notifications).size());
        // Notices are looked up by the hash code of the record id.
        assertNotNull(shadowOf(notifications).getNotification("due".hashCode()));
        assertNotNull(shadowOf(notifications).getNotification("tomorrow".hashCode()));
        notifications.cancelAll();
        // The earlier notices were cancelled, yet a second check on the same day posts nothing, so
        // each notice appears only once.
        ReminderReceiver.check(context);
        assertEquals(0, shadowOf(notifications).size());

        // With the reminders setting off, even a record due today gives no notice.
        MainActivity.writeStore(context, new JSONObject().put("settings", new JSONObject().put("reminders", false))
                .put("records", new JSONArray().put(entry("quiet", today))));
        ReminderReceiver.check(context);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void theDailyAlarmIsArmedOnceAndItsBroadcastPostsNotices() throws Exception {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ReminderReceiver.schedule(context);
        ReminderReceiver.schedule(context);
        // Calling schedule twice leaves one alarm, not two.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Setup made the local time later than 10:00, so today's 09:00 has already passed and the
        // alarm must be set for 09:00 tomorrow.
        ZonedDateTime nine = LocalDate.now().plusDays(1).atTime(9, 0).atZone(ZoneOffset.systemDefault());
        assertEquals(nine.toInstant().toEpochMilli(), alarms.getScheduledAlarms().get(0).getTriggerAtMs());

        // The store is written after scheduling, so the broadcast reads it when it fires.
        MainActivity.writeStore(context, new JSONObject().put("records", new JSONArray().put(entry("due", LocalDate.now()))));
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Work done for the broadcast may finish later, so the loop idles the main looper and
        // waits, up to 200 rounds of 25 ms (about 5 seconds), for a notice.
        for (int i = 0; i < 200 && shadowOf(notifications).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(1, shadowOf(notifications).size());
    }
}
