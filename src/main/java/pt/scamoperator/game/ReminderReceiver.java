/*
 * Posts the notification for one of three kinds of alarm: an intent with a data URI is a keyed
 * reminder, an intent with a "t" extra is the test, and any other is the daily reminder. A keyed
 * reminder's preferences are removed once read, so it fires only once; the daily one computes its
 * next time, stores it and rearms through Reminders. The notification tag is the key, "test" or
 * "daily", so each repeat replaces its own earlier notification and leaves the others.
 */
package pt.scamoperator.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import app.game.Reminders;

/**
 * Posts the notification of the test (extras "t", "b"), of a keyed reminder (its key is the data)
 * or of the daily one, which is armed again for the next day.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The "test" tag is kept only when there is no data URI and the "t" extra is present.
        String tag = "test", title = intent.getStringExtra("t"), body = intent.getStringExtra("b");
        if (intent.getData() != null) {
            // The scheme-specific part is the key that Reminders.reminderIntent put there.
            tag = intent.getData().getSchemeSpecificPart();
            SharedPreferences avisos = context.getSharedPreferences("avisos", Context.MODE_PRIVATE);
            title = avisos.getString(tag + "t", null);
            body = avisos.getString(tag + "b", null);
            // All three entries are removed even when title or body turned out missing.
            avisos.edit().remove(tag + "at").remove(tag + "t").remove(tag + "b").commit();
        } else if (title == null) {
            tag = "daily";
            SharedPreferences reminder = context.getSharedPreferences("reminder", Context.MODE_PRIVATE);
            title = reminder.getString("title", null);
            body = reminder.getString("body", null);
            // No stored daily title means no notification and no rearming, so the daily chain
            // stops there.
            if (title == null) return;
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(reminder.getLong("at", 0));
            // Steps one calendar day at a time until the time is in the future: stored yesterday
            // 09:00 with now today 10:00 gives today 09:00, still past, then tomorrow 09:00.
            do next.add(Calendar.DAY_OF_MONTH, 1); while (next.getTimeInMillis() <= System.currentTimeMillis());
            reminder.edit().putLong("at", next.getTimeInMillis()).commit();
            Reminders.scheduleDailyAlarm(context, next.getTimeInMillis());
        }
        // A keyed reminder whose preferences were missing ends here without notifying.
        if (title == null || body == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels are required from API 26; creating one again with the same id does not add
            // a second channel.
            manager.createNotificationChannel(new NotificationChannel("lembretes",
                    context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "lembretes");
        } else {
            builder = new Notification.Builder(context);
        }
        // Tapping the notification opens GameActivity, and setAutoCancel removes it on that tap.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, GameActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(tag, 0, builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(body)
                .setContentIntent(open).setAutoCancel(true).build());
    }
}
