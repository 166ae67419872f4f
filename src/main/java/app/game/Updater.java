package app.game;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import pt.scamoperator.game.GameActivity;

/**
 * Which version of the page is loaded, the check against the update server and the status told to
 * the page.
 */
public final class Updater {
    /** EC P-256 key (X.509, base64) that signs the server's manifest. */
    public static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEVN3FOAXFo86Bmex+iNog8RsdbnNtov5dwXW1U+AbEwhmREcXRim8GD1ETzjUwlaQpHy1zNV7KeBtl4aUMfFBSQ==";

    /** A downloaded version lives in this folder under the files dir. */
    public static final String CURRENT = "atual";

    public static volatile int progress;
    /** The update that the last check offered, or null. */
    public static volatile Manifest available;
    public static volatile String state = "idle";

    /** The update server; the system property "app.game.updates" points it elsewhere. */
    public static String base() { return System.getProperty("app.game.updates", "https://updates.example/scam-operator-updates/"); }

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /** The bundled version (assets) and the downloaded one; either is null when unreadable. */
    public static FileSource[] sources(Context ctx) {
        FileSource[] sources = new FileSource[2];
        try (InputStream input = ctx.getAssets().open("versao.txt")) {
            sources[0] = new FileSource(UpdateUtil.parseManifest(UpdateUtil.readText(input), null), ctx.getAssets(), FileSource.ASSETS);
        } catch (Exception ignored) { /* sem versão embutida */ }
        File dir = new File(ctx.getFilesDir(), CURRENT);
        try (InputStream input = new FileInputStream(new File(dir, "versao.txt"))) {
            sources[1] = new FileSource(UpdateUtil.parseManifest(UpdateUtil.readText(input), null), dir, 1);
        } catch (Exception ignored) { /* ainda nada descarregado */ }
        return sources;
    }

    /** The newer of the two versions (by versionCode); that one is loaded. */
    public static FileSource loaded(Context ctx) {
        FileSource[] sources = sources(ctx);
        return sources[1] != null && sources[1].manifest.versionCode > sources[0].manifest.versionCode ? sources[1] : sources[0];
    }

    public static String buildStatusJson(Context ctx) {
        try {
            Manifest current = loaded(ctx).manifest, offer = available;
            JSONObject status = new JSONObject().put("version", current.versionName).put("code", current.versionCode)
                    .put("state", state).put("progress", progress).put("auto", getPrefs(ctx).getBoolean("auto", false));
            if (offer != null) status.put("new", offer.versionName).put("newCode", offer.versionCode).put("notes", new JSONObject(offer.notes));
            return status.toString();
        } catch (JSONException error) {
            return "{}";
        }
    }

    /**
     * Off the UI thread: fetches and verifies the server's manifest, then runs the listener. An
     * automatic check (auto true) runs only while the "auto" preference is on.
     */
    public static void checkForUpdate(Context ctx, boolean auto, Runnable listener) {
        if (auto && !getPrefs(ctx).getBoolean("auto", false)) return;
        new Thread(() -> {
            try (InputStream input = UpdateUtil.fetcher.getStream(base() + "versao.txt")) {
                PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(UpdateUtil.decodeBase64(PUBLIC_KEY)));
                Manifest manifest = UpdateUtil.parseManifest(UpdateUtil.readText(input), key);
                int appCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                // Newer than the loaded page, and meant for this app's versionCode.
                boolean offered = manifest.versionCode > loaded(ctx).manifest.versionCode
                        && manifest.minVersion <= appCode && !manifest.excludedIds.contains(appCode);
                available = offered ? manifest : null;
                state = offered ? "available" : "none";
            } catch (Exception error) {
                available = null;
                state = "error: " + error.getMessage();
            }
            listener.run();
        }).start();
    }

    /** Tells the page of the activity that the reference still holds. */
    public static void notifyProgress(Context ctx, ActivityRef callback) {
        GameActivity activity = callback == null ? null : callback.get();
        if (activity != null) activity.updateListener.run();
    }
}
