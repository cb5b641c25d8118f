/*
 * Posts date reminders from the app's stored JSON records and re-arms a daily alarm for the next
 * 09:00 local time. Each broadcast runs on one background thread, which creates the notification
 * channel, runs check over every record, and then calls schedule; the chain continues only when
 * the alarm fires again. nextDate turns a record's date and repeat rule into its next occurrence
 * that is neither past nor marked completed. check compares that occurrence with the record's lead
 * days and notes each posted notice in the "sent" preferences, so later checks skip it.
 */
package cn.cynerio.shiji;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * One shared worker thread runs each broadcast's work in arrival order, so two broadcasts
     * never run at the same time on this executor.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block always
        // releases it, even when a step throws.
        final PendingResult pendingResult = goAsync();
        WORK.execute(() -> {
            try {
                createChannel(context);
                check(context);
                schedule(context);
            } finally {
                pendingResult.finish();
            }
        });
    }

    public static void createChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("dates", "日期与到期提醒", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("生日、缴费和计划的日期提醒");
        manager.createNotificationChannel(channel);
    }

    public static void schedule(Context context) {
        ZonedDateTime now = ZonedDateTime.now();
        // At 08:30 the next alarm is today at 09:00; at exactly 09:00 or at 10:15 it is not after
        // now, so it moves to 09:00 tomorrow.
        ZonedDateTime next = now.toLocalDate().atTime(9, 0).atZone(now.getZone());
        if (!next.isAfter(now)) next = next.plusDays(1);
        Intent intent = new Intent(context, ReminderReceiver.class).setAction("cn.cynerio.shiji.DAILY");
        // The fixed request code 20, with the same action and component, yields an equal
        // PendingIntent, so each call replaces the pending alarm instead of adding another.
        PendingIntent pending = PendingIntent.getBroadcast(context, 20, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), pending);
    }

    /**
     * Returns null when there is no date, the record is done, the date does not parse, or no open
     * occurrence is found.
     */
    public static LocalDate nextDate(JSONObject entry, LocalDate today) {
        try {
            String stored = entry.optString("date", "");
            if (stored.isEmpty() || entry.optBoolean("done")) return null;
            LocalDate date = LocalDate.parse(stored);
            String repeat = entry.optString("repeat", "none");
            // A one-off date comes back even when it is past; check then drops it through its days
            // < 0 test.
            if (repeat.equals("none")) return date;
            JSONObject fields = entry.optJSONObject("fields");
            if (entry.optString("category").equals("birthdays") && fields != null && fields.optString("calendarMode").equals("lunar")) return LunarDates.next(fields, today, entry.optJSONArray("completedDates"));
            // The starting offset skips whole periods. With date 2020-05-31 and today 2024-03-10,
            // a yearly record gets 4 and a first candidate of 2024-05-31. Any repeat value other
            // than "monthly" counts years.
            long elapsed = repeat.equals("monthly")
                    ? Math.max(0, ChronoUnit.MONTHS.between(YearMonth.from(date), YearMonth.from(today)))
                    : Math.max(0, today.getYear() - date.getYear());
            JSONArray completedDates = entry.optJSONArray("completedDates");
            for (long offset = elapsed; offset < elapsed + 2500; offset++) {
                // Each candidate is computed from the original date, so month-end clamping does
                // not build up. 2024-01-31 plus one month is 2024-02-29, but plus two months is
                // still 2024-03-31.
                LocalDate candidate = repeat.equals("monthly") ? date.plusMonths(offset) : date.plusYears(offset);
                if (candidate.isBefore(today)) continue;
                boolean handled = false;
                if (completedDates != null) for (int index = 0; index < completedDates.length(); index++) {
                    // Completed dates are compared as ISO yyyy-MM-dd strings, the form that
                    // LocalDate.toString produces.
                    if (candidate.toString().equals(completedDates.optString(index))) handled = true;
                }
                if (!handled) return candidate;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Synchronized, so callers in this process check one at a time, and each flag test stays
     * paired with its flag write.
     */
    public static synchronized void check(Context context) {
        try {
            // Nothing is posted before 09:00; the 09:00 alarm covers that day.
            if (LocalTime.now().isBefore(LocalTime.of(9, 0))) return;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel("dates");
            // If notifications are off or the channel is blocked, the method returns without
            // setting any flag. A later check can then still post notices whose window is open.
            if (!manager.areNotificationsEnabled() || channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
            String stored = MainActivity.readStore(context);
            if (stored.isEmpty()) return;
            JSONObject root = new JSONObject(stored);
            JSONObject settings = root.optJSONObject("settings");
            // Reminders count as on when the settings object or its "reminders" flag is absent.
            if (settings != null && !settings.optBoolean("reminders", true)) return;
            JSONArray records = root.getJSONArray("records");
            LocalDate today = LocalDate.now();
            SharedPreferences sent = context.getSharedPreferences("sent", Context.MODE_PRIVATE);
            for (int index = 0; index < records.length(); index++) {
                JSONObject entry = records.getJSONObject(index);
                if (entry.optBoolean("deleted") || entry.optBoolean("archived") || entry.optBoolean("done")) continue;
                // The number of days of warning before the date; it defaults to 1, and a negative
                // value turns reminders off for the record.
                int remind = entry.optInt("remind", 1);
                if (remind < 0) continue;
                LocalDate date = nextDate(entry, today);
                if (date == null) continue;
                long days = ChronoUnit.DAYS.between(today, date);
                // With remind 3, a date 5 days away is skipped, and a date 2 days away gets an
                // advance notice.
                if (days < 0 || days > remind) continue;
                // A record without an id throws here, and the outer catch then ends the whole
                // pass, so later records are not checked.
                String id = entry.getString("id");
                // The key holds the occurrence date and the stage, e.g. "a1:2024-05-31:advance".
                // Each occurrence therefore gets at most one advance notice and one due notice,
                // however many days fall inside its window.
                String key = id + ":" + date + ":" + (days == 0 ? "due" : "advance");
                if (sent.getBoolean(key, false)) continue;

                Intent open = new Intent(context, MainActivity.class).putExtra("recordId", id).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The id's hash serves as both the request code and the notification id, so a
                // newer notice for the same record replaces the shown one.
                PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String text = days == 0 ? "就是今天，记得看一眼。" : "还有 " + days + " 天 · " + date;
                Notification notification = new Notification.Builder(context, "dates")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(entry.optString("title", "拾记提醒"))
                        .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentIntent(pending).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
                        .setVisibility(Notification.VISIBILITY_PRIVATE).build();
                manager.notify(id.hashCode(), notification);
                // The flag is written only after notify returns; apply saves it asynchronously.
                sent.edit().putBoolean(key, true).apply();
            }
        } catch (Exception ignored) {}
    }
}
