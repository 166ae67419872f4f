/*
 * Runs the game's update flow under Robolectric against a local HTTP server that serves a signed
 * manifest and files built from a temporary folder. Each test starts with Updater's static fields
 * reset, a server offering version code 2, and a launched GameActivity whose WebView exposes
 * GameBridge. Bridge calls work in the background, so tests poll Updater's static state with await
 * and then drain the main looper before checking what the WebView ran or loaded. The last two
 * tests call UpdateUtil directly to check manifest parsing, signatures and staging.
 */
package pt.scamoperator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.function.BooleanSupplier;

import app.game.FileSource;
import app.game.GameBridge;
import app.game.Manifest;
import app.game.UpdateContext;
import app.game.UpdateUtil;
import app.game.Updater;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private HttpServer server;
    private GameActivity activity;
    private GameBridge bridge;

    /** The stand-in server offers the bundled index.html unchanged and js/extra.js. */
    private void serve(String versionCode) throws Exception {
        Path folder = Files.createTempDirectory("v");
        // Copying the bundled index.html unchanged gives it the same hash as the installed copy,
        // which the reuse test depends on.
        Files.copy(Paths.get("src/main/assets/index.html"), folder.resolve("index.html"));
        Files.createDirectories(folder.resolve("js"));
        Files.write(folder.resolve("js/extra.js"), "var extra = 1;".getBytes());
        server = UpdateServer.start(folder, versionCode, "1.1", 0);
        // Port 0 picks a free port, so the base URL is only known after start; Updater.base()
        // reads this property.
        System.setProperty("app.game.updates", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Before
    public void launch() throws Exception {
        // Updater keeps its state in static fields that outlive each test, so they are reset
        // before every launch.
        Updater.available = null;
        Updater.state = "idle";
        Updater.progress = 0;
        serve("2");
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // GameBridge is the object the activity registered on its WebView under that name.
        bridge = (GameBridge) shadowOf(activity.webView).getJavascriptInterface("GameBridge");
    }

    @After
    public void stop() { server.stop(0); }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 400 × 25 ms = 10 s and does not fail on timeout; the assertions that
        // follow report it. Idling afterwards runs callbacks the updater posted to the main
        // thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void updInfoShowsTheLoadedVersion() throws Exception {
        assertEquals("1.0", new JSONObject(bridge.updInfo()).getString("version"));
    }

    @Test
    public void updCheckOffersOnlyANewerVersion() throws Exception {
        // The server offers code 2 and the bundled game is 1.0, so the check should end in
        // "available" and be pushed to the page as JavaScript.
        bridge.updCheck();
        await(() -> Updater.available != null);
        assertEquals(2, new JSONObject(bridge.updInfo()).getInt("newCode"));
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("\"state\":\"available\""));

        server.stop(0);
        // Code 1 is not newer, so the same check must end in state "none" with no "new" entry in
        // updInfo.
        serve("1");
        bridge.updCheck();
        await(() -> Updater.state.equals("none"));
        assertFalse(new JSONObject(bridge.updInfo()).has("new"));
    }

    @Test
    public void updApplyStagesSwitchesAndReloadsTheNewVersion() throws Exception {
        bridge.updCheck();
        await(() -> Updater.available != null);
        bridge.updApply();
        // Runs the work updApply posted to the main looper before waiting for the background
        // download.
        ShadowLooper.idleMainLooper();
        await(() -> Updater.state.equals("updated"));
        File current = new File(activity.getFilesDir(), Updater.CURRENT);
        assertTrue(new File(current, "js/extra.js").isFile());
        assertEquals(100, Updater.progress);
        assertEquals("file://" + current + "/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("1.1", new JSONObject(bridge.updInfo()).getString("version"));
        // A freshly launched activity also loads from CURRENT, so the switch lasts beyond the
        // running one.
        GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("file://" + current + "/index.html", shadowOf(next.webView).getLastLoadedUrl());
    }

    @Test
    public void updAutoMakesTheLaunchCheck() throws Exception {
        // With automatic checks off, half a second after launch the state is still "idle", proving
        // the launch made no check.
        Thread.sleep(500);
        assertEquals("idle", Updater.state);
        bridge.updAuto(true);
        Robolectric.buildActivity(GameActivity.class).setup();
        await(() -> Updater.available != null);
        assertEquals("available", Updater.state);
    }

    @Test
    public void parseManifestChecksSignatureAndLines() throws Exception {
        String signed = UpdateUtil.readText(UpdateUtil.fetcher.getStream(Updater.base() + "versao.txt"));
        // PUBLIC_KEY is Base64 X.509 data for an EC key, the kind the server signs with.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(UpdateUtil.decodeBase64(Updater.PUBLIC_KEY)));
        assertEquals(2, UpdateUtil.parseManifest(signed, key).versionCode);
        // Changing "c 2" to "c 3" alters the signed text, so the signature no longer matches.
        assertThrows(SecurityException.class, () -> UpdateUtil.parseManifest(signed.replace("c 2", "c 3"), key));
        // Cutting at "sig " drops the signature line: with a key this is rejected, with a null key
        // it parses.
        String unsigned = signed.substring(0, signed.indexOf("sig "));
        assertThrows(SecurityException.class, () -> UpdateUtil.parseManifest(unsigned, key));
        UpdateUtil.parseManifest(unsigned, null);
        String zeros = String.format("%064d", 0);
        // Each case must fail parsing with IOException: a header of 2, a bare "c" line, a path
        // containing "..", the file lines repeated, and a manifest with no "v" or "min" line; the
        // 64 zeros fill the hash field.
        for (String bad : new String[]{"SCAMUPD 2\nc 1\n", unsigned + "c\n", unsigned + "f " + zeros + " 1 a/../b.js\n",
                unsigned + unsigned.substring(unsigned.indexOf("f ")), "SCAMUPD 1\nc 1\nf " + zeros + " 1 a.js\n"})
            assertThrows(bad, IOException.class, () -> UpdateUtil.parseManifest(bad, null));
    }

    @Test
    public void applyUpdateRejectsAWrongDownloadAndReusesUnchangedFiles() throws Exception {
        String served = UpdateUtil.readText(UpdateUtil.fetcher.getStream(Updater.base() + "versao.txt"));
        // "var extra = 1;" is 14 bytes, so claiming 13 makes the real download mismatch.
        Manifest wrong = UpdateUtil.parseManifest(served.replace(" 14 js/extra.js", " 13 js/extra.js"), null);
        File staging = new File(activity.getFilesDir(), "novo");
        FileSource[] sources = Updater.sources(activity);
        assertThrows(SecurityException.class, () -> UpdateUtil.applyUpdate(wrong, staging, sources, UpdateUtil.fetcher, new UpdateContext(activity, null)));
        // A rejected download must leave neither the file nor its .part copy in staging.
        assertFalse(new File(staging, "js/extra.js").exists() || new File(staging, "js/extra.js.part").exists());
        server.stop(0);
        // With the server stopped, applying the installed source's own manifest must still stage
        // index.html, so files whose hash is already in a source are copied without fetching.
        UpdateUtil.applyUpdate(sources[0].manifest, staging, sources, UpdateUtil.fetcher, new UpdateContext(activity, null));
        assertTrue(new File(staging, "index.html").isFile());
    }
}
