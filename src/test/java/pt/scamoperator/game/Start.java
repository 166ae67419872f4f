/*
 * Runs GameActivity under Robolectric as an interactive session: each standard-input line is
 * tab-separated and is either an @-command (@pick with a file path, @fire, @wait with
 * milliseconds, @relaunch) or a GameBridge method name followed by its arguments. Before each
 * line, report idles the main looper, prints the visible state when it changed since the last
 * print and prints every new notification. The loop ends at end of input or once the activity is
 * finishing; the activity is then torn down and each enabled launcher alias is printed.
 */
package pt.scamoperator.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The app's start: GameActivity under Robolectric, driven by standard input as the README says. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Built once per test instance, so the session starts already created, started and resumed.
     */
    private ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
    private String seen = "";
    private final ArrayList<Notification> notified = new ArrayList<>();

    @Test
    public void run() throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // report runs before every read, so the first state is printed at once and the loop ends
        // after something like quit.
        while (report() && (line = input.readLine()) != null) {
            // The limit -1 keeps trailing empty fields, so a line ending in a tab passes an empty
            // last argument.
            String[] parts = line.split("\t", -1);
            GameActivity activity = controller.get();
            ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
            try {
                if (parts[0].equals("@pick")) {
                    // Answers the last picker with the given file; if no picker was started the
                    // exception is printed as an error.
                    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                            GameActivity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(parts[1]))));
                } else if (parts[0].equals("@fire")) {
                    // Fires the alarm due soonest.
                    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                } else if (parts[0].equals("@wait")) {
                    // The real sleep lets worker threads such as the update check make progress,
                    // and idling moves the looper clock by the same amount.
                    Thread.sleep(Long.parseLong(parts[1]));
                    ShadowLooper.idleMainLooper(Long.parseLong(parts[1]), TimeUnit.MILLISECONDS);
                } else if (parts[0].equals("@relaunch")) {
                    // A full teardown followed by a fresh setup, as when the app is closed and
                    // opened again.
                    controller.pause().stop().destroy();
                    controller = Robolectric.buildActivity(GameActivity.class).setup();
                } else {
                    // Every public GameBridge method with that name is called; arguments go in as
                    // strings except boolean parameters, parsed from "true" or "false", and void
                    // methods print "-> null".
                    for (Method method : app.game.GameBridge.class.getMethods()) {
                        if (!method.getName().equals(parts[0])) continue;
                        Object[] args = new Object[parts.length - 1];
                        for (int i = 0; i < args.length; i++)
                            args[i] = method.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(parts[i + 1]) : parts[i + 1];
                        System.out.println("-> " + method.invoke(shadowOf(activity.webView).getJavascriptInterface("GameBridge"), args));
                    }
                }
            } catch (Exception error) {
                System.out.println("error: " + error);
            }
        }
        // Stopping runs onStop, so the aliases printed below reflect the last icon choice.
        controller.pause().stop().destroy();
        for (String key : new String[]{"", "blue", "green"}) {
            ComponentName alias = new ComponentName(controller.get(), "pt.scamoperator.game.Launcher" + key);
            if (controller.get().getPackageManager().getComponentEnabledSetting(alias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) System.out.println("stopped; launcher icon " + alias.getClassName());
        }
    }

    /** Prints what the user would see change; false once the activity is finishing. */
    private boolean report() {
        // Runs pending main-looper work so the effects of the last command can be seen.
        ShadowLooper.idleMainLooper();
        GameActivity activity = controller.get();
        // getNextStartedActivity consumes the intent, so each opened screen is reported once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        String now = "page " + shadowOf(activity.webView).getLastLoadedUrl() + (activity.webView.getVisibility() == View.VISIBLE ? " shown" : " hidden")
                + ", splash " + (activity.splash.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", overlay alpha " + activity.loadingOverlay.getAlpha()
                + ", orientation " + activity.getRequestedOrientation() + ", next alarm " + (alarm == null ? "none" : new Date(alarm.triggerAtTime))
                + (started == null ? "" : ", opened " + started.getAction()) + "\npage told: " + shadowOf(activity.webView).getLastEvaluatedJavascript();
        // The assignment inside println stores the printed state so an unchanged state is not
        // printed again.
        if (!now.equals(seen)) System.out.println(seen = now);
        // Each notification not seen before is added to notified and printed once.
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
            if (!notified.contains(shown) && notified.add(shown)) System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        return !activity.isFinishing();
    }
}
