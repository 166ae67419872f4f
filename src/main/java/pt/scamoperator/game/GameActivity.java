/*
 * Hosts the game's WebView. onCreate exposes GameBridge to the page, loads the newer of the
 * bundled and downloaded versions, posts a 10-second fallback that ends the splash if the page
 * never reports ready, and starts an automatic update check whose status reaches the page through
 * updateListener. applyUpdate stages the offered version on a worker thread, swaps it in and
 * reloads. onActivityResult finishes the save and open pickers by request code, and onStop enables
 * the launcher alias for the stored icon.
 */
package pt.scamoperator.game;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.game.ActivityRef;
import app.game.FileSource;
import app.game.GameBridge;
import app.game.Manifest;
import app.game.UpdateContext;
import app.game.UpdateUtil;
import app.game.Updater;

/**
 * Shows the splash, loads the current version of the page with GameBridge, answers its pickers.
 */
public class GameActivity extends Activity {
    /**
     * SAVE_CODE and OPEN_CODE are the request codes onActivityResult tells apart;
     * REQ_POST_NOTIFICATIONS is the code the tests expect on the permission request.
     */
    public static final int REQ_POST_NOTIFICATIONS = 1, SAVE_CODE = 2, OPEN_CODE = 3;
    /** Each key has its own launcher <activity-alias>, ".Launcher" + key; "" is the default one. */
    public static final String[] iconKeys = {"blue", "green"};

    public WebView webView;
    public View loadingOverlay, splash;
    public Handler progressHandler;
    /** Ends the launch if the page never calls ready(). */
    public Runnable progressMessage;
    /**
     * The fallback runnable sets readyCancelled; the tests show a ready() arriving after that
     * leaves readyTriggered false.
     */
    public boolean readyCancelled, readyTriggered;
    /** The content that saveFile hands over. */
    public String pendingFileContent;
    /** Tells the page the update status (window.onUpdate). */
    public final Runnable updateListener = () -> runOnUiThread(() -> webView.evaluateJavascript(
            "window.onUpdate&&onUpdate(" + Updater.buildStatusJson(this) + ")", null));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);
        webView = findViewById(R.id.webview);
        loadingOverlay = findViewById(R.id.loading_overlay);
        splash = findViewById(R.id.splash);
        // The window stays transparent while the splash is up; the fallback turns it black again.
        setLaunchTransparent(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Registered before loadPage so the page being loaded already finds window.GameBridge.
        webView.addJavascriptInterface(new GameBridge(this), "GameBridge");
        loadPage();
        // The handler is on the main looper, so the fallback touches views on the UI thread.
        progressHandler = new Handler(Looper.getMainLooper());
        progressMessage = () -> {
            readyCancelled = true;
            hideSplash();
            setLaunchTransparent(false);
        };
        // Ten seconds after launch the fallback runs unless it is removed from progressHandler
        // first.
        progressHandler.postDelayed(progressMessage, 10000);
        // auto is true, so this runs only while the "auto" preference is on; the listener is
        // called from a worker thread, which is why updateListener goes through runOnUiThread.
        Updater.checkForUpdate(this, true, updateListener);
    }

    /** Loads index.html of the newer version, bundled or downloaded. */
    void loadPage() {
        FileSource source = Updater.loaded(this);
        // An ASSETS source uses the asset URL; any other kind carries the version folder as a File
        // in source.
        webView.loadUrl(source.kind == FileSource.ASSETS ? "file:///android_asset/index.html"
                : Uri.fromFile(new File((File) source.source, "index.html")).toString());
    }

    public void hideSplash() {
        splash.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.GONE);
    }

    public void setLaunchTransparent(boolean transparent) {
        getWindow().setBackgroundDrawable(new ColorDrawable(transparent ? Color.TRANSPARENT : Color.BLACK));
    }

    /** Stages the offered version in the background, switches to it and reloads the page. */
    public void applyUpdate() {
        final Manifest manifest = Updater.available;
        // Returns when nothing is offered or a staging run is already going, so two threads never
        // fill the same "novo" folder.
        if (manifest == null || "applying".equals(Updater.state)) return;
        Updater.state = "applying";
        // Held weakly so the worker thread does not keep a finished activity alive.
        final ActivityRef callback = new ActivityRef(this);
        new Thread(() -> {
            try {
                File current = new File(getFilesDir(), Updater.CURRENT), staging = new File(getFilesDir(), "novo");
                UpdateUtil.applyUpdate(manifest, staging, Updater.sources(this), UpdateUtil.fetcher,
                        new UpdateContext(getApplicationContext(), callback));
                // The old folder goes first so the staged one can take its name; if the rename
                // then fails, no downloaded version remains and loaded falls back to the bundled
                // one.
                UpdateUtil.deleteRecursively(current);
                if (!staging.renameTo(current)) throw new IOException("não deu para trocar de versão");
                Updater.available = null;
                Updater.state = "updated";
                // loadPage touches the WebView, so it must run on the UI thread.
                runOnUiThread(this::loadPage);
            } catch (Exception error) {
                Updater.state = "error: " + error.getMessage();
            }
            // Runs after both success and failure, so the page sees "updated" or the error state.
            Updater.notifyProgress(this, callback);
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a result without a URI changes nothing; pendingFileContent stays
        // until the next saveFile.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (requestCode == SAVE_CODE && pendingFileContent != null) {
                // Mode "wt" truncates, so a shorter text fully replaces a longer old file, as the
                // save test checks.
                try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
                    output.write(pendingFileContent.getBytes(StandardCharsets.UTF_8));
                }
                // Cleared so a later save result with no new content writes nothing.
                pendingFileContent = null;
            } else if (requestCode == OPEN_CODE) {
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    // JSONObject.quote turns the text into a JavaScript string literal, escaping
                    // newlines and double quotes.
                    webView.evaluateJavascript("window.onFileOpened&&onFileOpened(" + JSONObject.quote(UpdateUtil.readText(input)) + ")", null);
                }
            }
        } catch (IOException ignored) { /* o ficheiro escolhido não se deixou ler ou escrever */ }
    }

    /** Enables the launcher alias of the icon that setIcon stored, and disables the others. */
    @Override
    protected void onStop() {
        super.onStop();
        // An empty stored value enables the default alias; each key in iconKeys is enabled only
        // when it equals the stored value.
        String chosen = getSharedPreferences("ui", MODE_PRIVATE).getString("icon", "");
        setAlias("", chosen.isEmpty());
        for (String key : iconKeys) setAlias(key, key.equals(chosen));
    }

    private void setAlias(String key, boolean enabled) {
        // The alias name is the package name plus ".Launcher" plus the key; DONT_KILL_APP keeps
        // the process alive while the component state changes.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, getPackageName() + ".Launcher" + key),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
