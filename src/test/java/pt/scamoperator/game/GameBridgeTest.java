/*
 * Robolectric tests that call the GameBridge object registered on GameActivity's WebView, as the
 * page's JavaScript would, and check the views, launcher aliases, pickers, permissions, alarms and
 * notifications that result. launch builds a fresh activity and is also called inside a test to
 * get a second one. idle advances the main looper's clock so delayed runnables such as the fade
 * and the 10-second fallback run. fire bridges the single armed alarm to ReminderReceiver and
 * reads back the newest notification.
 */
package pt.scamoperator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.game.GameBridge;

@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private GameBridge bridge;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        // setup drives create, start and resume, so loadPage has run and the fallback is already
        // posted.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // The shadow WebView returns the very object the page calls.
        bridge = (GameBridge) shadowOf(activity.webView).getJavascriptInterface("GameBridge");
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /**
     * Runs every main-looper task due within the given time, moving the fake clock forward by that
     * much.
     */
    private static void idle(long millis) { ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS); }

    @Test
    public void launchLoadsBundledPageAndReadyWithAnimationRunsOnce() {
        // With no downloaded version, loaded picks the bundled asset page.
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // Asserts that ready("1","1") hides the splash at once but keeps the page invisible until
        // about 1100 ms have passed.
        bridge.ready("1", "1");
        idle(0);
        assertEquals(View.GONE, activity.splash.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        idle(1100);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        bridge.ready("0", "0");
        // Idling 20 s past a second ready and still seeing readyCancelled false shows the
        // 10-second fallback never ran.
        idle(20000);
        assertFalse(activity.readyCancelled);
    }

    @Test
    public void readyFadesOverlayOrHidesSplashAtOnce() {
        // With "1" as the first argument the overlay has faded to alpha 0 by 400 ms; with "0" it
        // stays at 1 while the splash is hidden and the page shown at once.
        bridge.ready("1", "0");
        idle(400);
        assertEquals(View.GONE, activity.splash.getVisibility());
        assertEquals(0f, activity.loadingOverlay.getAlpha(), 0f);

        // A second activity is built so the "0" case starts from a fresh launch.
        launch();
        bridge.ready("0", "0");
        idle(0);
        assertEquals(View.GONE, activity.splash.getVisibility());
        assertEquals(1f, activity.loadingOverlay.getAlpha(), 0f);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void fallbackEndsLaunchAndLaterReadyIsIgnored() {
        // 10000 ms is exactly the fallback delay posted in onCreate.
        idle(10000);
        assertTrue(activity.readyCancelled);
        assertEquals(View.GONE, activity.splash.getVisibility());
        bridge.ready("1", "1");
        idle(0);
        // A ready arriving after the fallback sets nothing and leaves the page visible.
        assertFalse(activity.readyTriggered);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    private int alias(String key) {
        // Built like setAlias: package name, ".Launcher", then the key, with "" naming the default
        // alias.
        return activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, "pt.scamoperator.game.Launcher" + key));
    }

    @Test
    public void stoppingEnablesOnlyTheChosenIconsAlias() {
        // Aliases change only in onStop, so each choice is followed by a stop.
        bridge.setIcon("blue");
        controller.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("blue"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias(""));
        // After "unknown" the test expects the default alias enabled and "blue" disabled.
        bridge.setIcon("unknown");
        controller.restart().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias(""));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias("blue"));
    }

    @Test
    public void setOrientationTurnsTheScreen() {
        bridge.setOrientation("land");
        idle(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void quitFinishes() {
        bridge.quit();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    private Intent picker(String expectedAction) {
        idle(0);
        // getNextStartedActivityForResult consumes the intent, so each call checks the picker just
        // opened.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(expectedAction, intent.getAction());
        return intent;
    }

    @Test
    public void saveFileWritesTheWholeContentToThePickedDocument() throws Exception {
        File file = File.createTempFile("save", ".txt");
        // The file starts longer than the new content, so truncation can be seen; the cancelled
        // save of "lost" must leave nothing behind.
        Files.write(file.toPath(), "an older, longer text".getBytes(StandardCharsets.UTF_8));
        bridge.saveFile("a.txt", "lost");
        shadowOf(activity).receiveResult(picker(Intent.ACTION_CREATE_DOCUMENT), GameActivity.RESULT_CANCELED, null);
        bridge.saveFile("a.txt", "olá");
        shadowOf(activity).receiveResult(picker(Intent.ACTION_CREATE_DOCUMENT), GameActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("olá", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void saveFileNameRules() {
        // Expected titles: disallowed characters dropped and ".txt" appended, while null, a name
        // left empty by dropping, and a 61-character name all get "scam-operator.txt".
        String[][] names = {{"My save!.json", "Mysave.json.txt"}, {null, "scam-operator.txt"}, {"!!!", "scam-operator.txt"},
                {"a".repeat(61), "scam-operator.txt"}};
        for (String[] name : names) {
            bridge.saveFile(name[0], "x");
            assertEquals(name[1], picker(Intent.ACTION_CREATE_DOCUMENT).getStringExtra(Intent.EXTRA_TITLE));
        }
    }

    @Test
    public void openFileHandsTheDocumentsTextToThePage() throws Exception {
        File file = File.createTempFile("open", ".txt");
        Files.write(file.toPath(), "linha 1\n\"aspas\"".getBytes(StandardCharsets.UTF_8));
        bridge.openFile();
        shadowOf(activity).receiveResult(picker(Intent.ACTION_OPEN_DOCUMENT), GameActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The expected call shows the newline and quotes escaped inside the string literal.
        assertEquals("window.onFileOpened&&onFileOpened(\"linha 1\\n\\\"aspas\\\"\")", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /** Fires the only armed alarm and returns the last notification's title and text. */
    private String fire() {
        // Asserting exactly one alarm also checks that only one alarm of each exact/inexact pair
        // was armed.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle(0);
        List<Notification> all = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        Notification last = all.get(all.size() - 1);
        return last.extras.getString(Notification.EXTRA_TITLE) + "/" + last.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void notificationPermissionIsAskedForAndRead() {
        assertFalse(bridge.hasPermission());
        bridge.requestPermission();
        idle(0);
        // The permission request must carry REQ_POST_NOTIFICATIONS.
        assertEquals(GameActivity.REQ_POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.hasPermission());
    }

    @Test
    public void exactAlarmPermissionOpensItsSettingsUntilGranted() {
        assertFalse(bridge.exactOk());
        bridge.openAppSettings();
        idle(0);
        // While exact alarms are not allowed, openAppSettings opens the exact-alarm settings; once
        // allowed, it opens the notification settings.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(bridge.exactOk());
        bridge.openAppSettings();
        idle(0);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void testNotifiesAMinuteLater() {
        long now = System.currentTimeMillis();
        bridge.test("T", "B");
        long at = alarms.getScheduledAlarms().get(0).triggerAtTime;
        // The trigger time must lie one minute after the moments taken before and after the call.
        assertTrue(at >= now + 60000 && at <= System.currentTimeMillis() + 60000);
        assertEquals("T/B", fire());
    }

    @Test
    public void dailyReminderIsArmedOnceExactOnlyWhenAllowedAndAgainNextDayUntilCancelled() {
        long at = System.currentTimeMillis() + 3600000;
        bridge.schedule("" + at, "D", "corpo");
        // WINDOW_HEURISTIC marks the inexact setAndAllowWhileIdle alarm used while exact alarms
        // are denied.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.getScheduledAlarms().get(0).getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        bridge.schedule("" + at, "D", "corpo");
        // Scheduling again after allowing exact alarms replaces the inexact alarm with an exact
        // one; fire then asserts only one remains.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.getScheduledAlarms().get(0).getWindowLengthMs());
        assertEquals("D/corpo", fire());
        // Firing rearms for exactly one day after the original time.
        assertEquals(at + 24 * 3600000L, alarms.getScheduledAlarms().get(0).triggerAtTime);
        bridge.cancel();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void keyedReminderNotifiesOnceAndCancel2RemovesAnother() {
        String at = "" + (System.currentTimeMillis() + 3600000);
        bridge.schedule2("k1", at, "K", "um");
        bridge.schedule2("k2", at, "L", "dois");
        // Only k1 may fire; after it, no alarm remains and the "avisos" preferences are empty for
        // both keys.
        bridge.cancel2("k2");
        assertEquals("K/um", fire());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(activity.getSharedPreferences("avisos", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void badKeysAndTimesArmNothing() {
        long now = System.currentTimeMillis();
        // An empty key, a key with a slash, a past time, a time nine days ahead and a non-numeric
        // time each arm nothing.
        bridge.schedule2("", "" + (now + 60000), "K", "b");
        bridge.schedule2("a/b", "" + (now + 60000), "K", "b");
        bridge.schedule2("k", "" + (now - 1000), "K", "b");
        bridge.schedule("" + (now + 9 * 24 * 3600000L), "D", "b");
        bridge.schedule("amanhã", "D", "b");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
