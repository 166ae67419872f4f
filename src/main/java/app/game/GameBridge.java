/*
 * Gives the game's web page native actions through a WebView JavaScript interface: AlarmManager
 * reminders, permission and settings screens, the splash handoff, icon choice, orientation,
 * document pickers and the file-based updater. WebView calls these methods off the UI thread, so
 * work on views or activities is posted with runOnUiThread. Preference writes and alarm scheduling
 * run in place. Strings from the page are length-capped, matched against fixed values or parsed
 * inside a catch. Reminder data lives in the "reminder" and "avisos" preferences, and its alarms
 * must be cancelled along with it.
 */
package app.game;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import pt.scamoperator.game.GameActivity;
import pt.scamoperator.game.ReminderReceiver;

public final class GameBridge {
    public final GameActivity activity;

    public GameBridge(GameActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public boolean hasPermission() {
        return Reminders.notificationsEnabled(activity);
    }

    @JavascriptInterface
    public boolean exactOk() {
        return Reminders.canScheduleExactAlarms(activity);
    }

    /**
     * On API 33+ this asks for the runtime notification permission, and the answer reaches the
     * activity under REQ_POST_NOTIFICATIONS. Older versions have no such runtime permission, so
     * when notifications are off it opens the app's notification settings instead.
     */
    @JavascriptInterface
    public void requestPermission() {
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= 33) {
                activity.requestPermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, GameActivity.REQ_POST_NOTIFICATIONS);
            } else if (!Reminders.notificationsEnabled(activity)) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void openAppSettings() {
        activity.runOnUiThread(() -> {
            // The exact-alarm screen for this package takes priority on API 31+ when that access
            // is missing; otherwise the notification settings open.
            if (Build.VERSION.SDK_INT >= 31 && !Reminders.canScheduleExactAlarms(activity)) {
                // Abre diretamente a opção para permitir alarmes precisos
                activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        .setData(Uri.parse("package:" + activity.getPackageName())));
            } else {
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            }
        });
    }

    /**
     * Sets a one-off preview reminder 60 seconds ahead. Null text does nothing; the title is
     * capped at 120 characters and the body at 240.
     */
    @JavascriptInterface
    public void test(String title, String body) {
        if (title == null || body == null) return;
        if (title.length() > 120) title = title.substring(0, 120);
        if (body.length() > 240) body = body.substring(0, 240);
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // Request code 4502 with FLAG_UPDATE_CURRENT makes repeated tests reuse one PendingIntent
        // and only replace its extras.
        PendingIntent pending = PendingIntent.getBroadcast(activity, 4502,
                new Intent(activity, ReminderReceiver.class).putExtra("t", title).putExtra("b", body),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = System.currentTimeMillis() + 60000;
        // If the exact alarm is refused with SecurityException, control falls through to the
        // inexact alarm, so one of the two alarms is set.
        if (Reminders.canScheduleExactAlarms(activity)) {
            try { manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending); return; }
            catch (SecurityException ignored) { /* sem autorização exata: usa um alarme aproximado */ }
        }
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
    }

    /**
     * atText is epoch milliseconds written as decimal text. It must fall between 1 second and 8
     * days (691,200,000 ms) ahead; out-of-range or unparsable input is dropped silently.
     */
    @JavascriptInterface
    public void schedule(String atText, String title, String body) {
        try {
            long at = Long.parseLong(atText);
            long now = System.currentTimeMillis();
            if (at < now + 1000 || at > now + 8 * 24 * 3600 * 1000L
                    || title == null || body == null) return;
            if (title.length() > 120) title = title.substring(0, 120);
            if (body.length() > 240) body = body.substring(0, 240);
            // commit writes synchronously, so the time, title and body are stored before
            // Reminders.scheduleDailyAlarm runs.
            activity.getSharedPreferences("reminder", Context.MODE_PRIVATE)
                    .edit().putLong("at", at).putString("title", title).putString("body", body).commit();
            Reminders.scheduleDailyAlarm(activity, at);
        } catch (Exception ignored) { }
    }

    /**
     * Clearing the preferences does not disarm alarms, so the PendingIntents for codes 4501 and
     * 4503 are cancelled as well.
     */
    @JavascriptInterface
    public void cancel() {
        activity.getSharedPreferences("reminder", Context.MODE_PRIVATE).edit().clear().commit();
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.cancel(Reminders.alarmIntent(activity, 4501));
            manager.cancel(Reminders.alarmIntent(activity, 4503));
        }
    }

    @JavascriptInterface
    public void schedule2(String key, String atText, String title, String body) {
        try {
            long at = Long.parseLong(atText);
            long now = System.currentTimeMillis();
            if (!Reminders.isValidKey(key)
                    || at < now + 1000 || at > now + 8 * 24 * 3600 * 1000L
                    || title == null || body == null) return;
            if (title.length() > 120) title = title.substring(0, 120);
            if (body.length() > 240) body = body.substring(0, 240);
            Reminders.saveReminder(activity, key, at, title, body);
        } catch (Exception ignored) { }
    }

    @JavascriptInterface
    public void cancel2(String key) {
        if (!Reminders.isValidKey(key)) return;
        // For key "k" this removes "kat", "kt" and "kb", then cancels the key's reminder intents 0
        // and 1.
        activity.getSharedPreferences("avisos", Context.MODE_PRIVATE)
                .edit().remove(key + "at").remove(key + "t").remove(key + "b").commit();
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.cancel(Reminders.reminderIntent(activity, key, 0));
            manager.cancel(Reminders.reminderIntent(activity, key, 1));
        }
    }

    @JavascriptInterface
    public void ready(String game, String anim) {
        activity.runOnUiThread(() -> {
            if (activity.readyCancelled || activity.readyTriggered) return;
            activity.readyTriggered = true;
            if (activity.progressHandler != null && activity.progressMessage != null) {
                activity.progressHandler.removeCallbacks(activity.progressMessage);
            }
            // Only the exact string "0" turns a flag off, so ready(null, null) takes the animation
            // path.
            boolean isGame = game == null || !game.equals("0"), isAnim = anim == null || !anim.equals("0");
            if (isAnim) {
                // primeira cena mostra-se já, por cima do jogo já carregado
                activity.hideSplash();
                // The WebView stays invisible while the script adds a class to element 'atela',
                // and it is shown again 1100 ms later.
                activity.webView.setVisibility(View.INVISIBLE);
                activity.webView.evaluateJavascript(
                        "(function(){var a=document.getElementById('atela');if(a){a.classList.add('jacomecou');}})();", null);
                activity.webView.postDelayed(() -> activity.webView.setVisibility(View.VISIBLE), 1100);
            } else if (isGame) {
                // With a null loadingOverlay this path does nothing. Otherwise the overlay fades
                // for 300 ms, and only then is the splash hidden and launch transparency turned
                // off.
                if (activity.loadingOverlay != null)
                    activity.loadingOverlay.animate().alpha(0f).setDuration(300)
                            .withEndAction(() -> { activity.hideSplash(); activity.setLaunchTransparent(false); }).start();
            } else {
                // Nem jogo nem animação: o jogo mostra aquele seu handoff de "carregar" normal
                activity.hideSplash();
            }
        });
    }

    @JavascriptInterface
    public void setIcon(String key) {
        // Só aceitamos chaves conhecidas.
        String valida = "";
        // Keys not found in GameActivity.iconKeys, null included, are stored as an empty string
        // under "icon".
        for (String k : GameActivity.iconKeys) if (k.equals(key)) valida = k;
        activity.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .edit().putString("icon", valida).apply();
    }

    @JavascriptInterface
    public void setOrientation(final String orient) {
        activity.runOnUiThread(() -> {
            // Values other than "land" and "port" leave the orientation unchanged; each accepted
            // value lets the sensor pick the side.
            if ("land".equals(orient)) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else if ("port".equals(orient)) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        });
    }

    @JavascriptInterface
    public void quit() {
        activity.runOnUiThread(() -> activity.finishAffinity());
    }

    // ── Guardar ficheiro ──
    @JavascriptInterface
    public void saveFile(String fileName, String content) {
        // The 8 * 1024 * 1024 cap counts UTF-16 chars, not bytes.
        if (content == null || content.length() > 8 * 1024 * 1024) return;
        // "my save!" becomes "mysave" and then "mysave.txt". An empty name or one over 60
        // characters takes the default name. .txt is added after the length check, so names reach
        // at most 64 characters.
        String name = fileName == null ? "scam-operator.txt" : fileName.replaceAll("[^A-Za-z0-9._-]", "");
        if (name.isEmpty() || name.length() > 60) name = "scam-operator.txt";
        if (!name.endsWith(".txt")) name = name + ".txt";
        final String safeName = name;
        // Content is kept on the activity because the picker returns a destination only later,
        // under SAVE_CODE. It is stored even when the version check opens no picker.
        activity.pendingFileContent = content;
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= 19) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                        .putExtra(Intent.EXTRA_TITLE, safeName);
                activity.startActivityForResult(intent, GameActivity.SAVE_CODE);
            }
        });
    }

    @JavascriptInterface
    public void openFile() {
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= 19) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain");
                // The chosen document comes back to the activity under OPEN_CODE.
                activity.startActivityForResult(intent, GameActivity.OPEN_CODE);
            }
        });
    }

    // ── Atualizações por ficheiros ──
    @JavascriptInterface
    public String updInfo() {
        return Updater.buildStatusJson(activity);
    }

    @JavascriptInterface
    public void updCheck() {
        Updater.checkForUpdate(activity, false, activity.updateListener);
    }

    @JavascriptInterface
    public void updApply() {
        // applyUpdate is an activity method, so it is posted to the UI thread instead of running
        // on the bridge thread.
        activity.runOnUiThread(() -> activity.applyUpdate());
    }

    @JavascriptInterface
    public void updAuto(boolean on) {
        Updater.getPrefs(activity).edit().putBoolean("auto", on).apply();
    }

}
