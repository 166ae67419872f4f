/*
 * Builds the PendingIntents that wake ReminderReceiver, for the daily reminder and for keyed
 * reminders, and arms one of each exact/inexact pair with AlarmManager. The exact and inexact
 * intents of a pair differ by request code, so they are separate PendingIntents, and arm cancels
 * both before setting one; rearming therefore replaces any earlier alarm of either kind.
 * saveReminder stores the keyed reminder's time, title and body in the "avisos" preferences, where
 * ReminderReceiver reads them back and then removes them.
 */
package app.game;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import pt.scamoperator.game.ReminderReceiver;

/**
 * Arms the reminders' alarms: each has an exact and an inexact PendingIntent, and one is armed.
 */
public final class Reminders {
    public static boolean notificationsEnabled(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both checks must pass: below API 24 there is no app-wide notification switch to read,
        // and below API 33 there is no runtime POST_NOTIFICATIONS permission.
        return (Build.VERSION.SDK_INT < 24 || manager.areNotificationsEnabled()) && (Build.VERSION.SDK_INT < 33
                || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean canScheduleExactAlarms(Context ctx) {
        // Below API 31 exact alarms need no special access, so they are always allowed there.
        if (Build.VERSION.SDK_INT < 31) return true;
        return ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /** The daily reminder: request code 4501 when exact, 4503 when inexact. */
    public static PendingIntent alarmIntent(Context ctx, int code) {
        return PendingIntent.getBroadcast(ctx, code, new Intent(ctx, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A keyed reminder: slot 0 when exact, 1 when inexact; the key is the intent's data. */
    public static PendingIntent reminderIntent(Context ctx, String key, int slot) {
        // All keys share request codes 0 and 1, so the "aviso" data URI is what keeps "k1" and
        // "k2" apart as distinct PendingIntents; ReminderReceiver reads the key back from its
        // scheme-specific part.
        return PendingIntent.getBroadcast(ctx, slot,
                new Intent(ctx, ReminderReceiver.class).setData(Uri.fromParts("aviso", key, null)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean isValidKey(String key) {
        // One to 32 characters drawn only from letters, digits, underscore and hyphen; "" and
        // "a/b" fail and null is false.
        return key != null && key.matches("[A-Za-z0-9_-]{1,32}");
    }

    public static void scheduleDailyAlarm(Context ctx, long at) {
        arm(ctx, at, alarmIntent(ctx, 4501), alarmIntent(ctx, 4503));
    }

    public static void saveReminder(Context ctx, String key, long at, String title, String body) {
        // The preference names are the key plus a suffix, e.g. "k1at", "k1t", "k1b"; commit writes
        // them synchronously, before the alarm is armed.
        ctx.getSharedPreferences("avisos", Context.MODE_PRIVATE)
                .edit().putLong(key + "at", at).putString(key + "t", title).putString(key + "b", body).commit();
        arm(ctx, at, reminderIntent(ctx, key, 0), reminderIntent(ctx, key, 1));
    }

    /** Exact when allowed, else inexact, as GameBridge.test does. */
    private static void arm(Context ctx, long at, PendingIntent exact, PendingIntent inexact) {
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // Cancelling both kinds first means a switch between exact and inexact never leaves two
        // alarms armed for one reminder.
        manager.cancel(exact);
        manager.cancel(inexact);
        if (canScheduleExactAlarms(ctx)) {
            // On success the return skips the inexact fallback; a SecurityException falls through
            // to it.
            try { manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, exact); return; }
            catch (SecurityException ignored) { /* sem autorização exata: usa um alarme aproximado */ }
        }
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, inexact);
    }
}
