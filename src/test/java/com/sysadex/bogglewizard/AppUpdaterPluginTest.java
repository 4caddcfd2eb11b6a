/*
 * Runs the AppUpdater plugin through the bridge as the page would. call posts a Capacitor message
 * with the next callback id and parses the fromNative script that comes back. For downloads the
 * order matters: download grants install permission and starts the call, and the plugin stores a
 * download id in "AppUpdaterPrefs". finish then makes the recorded request succeed and sets what
 * the package parser reports for the file. complete broadcasts ACTION_DOWNLOAD_COMPLETE and reads
 * the reply for the latest callback id, which is null while the call is still pending.
 */
package com.sysadex.bogglewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

/** AppUpdater's calls, each through the bridge of the started app, as the web page calls the plugin. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {
    /**
     * The expected hash in getSignature's test is the SHA-256 of these four bytes; FOREIGN is any
     * other signer.
     */
    private static final Signature OWN = new Signature(new byte[] {1, 2, 3, -1});
    private static final Signature FOREIGN = new Signature(new byte[] {9, 9});
    /**
     * Used for the installed package, the settings URI and the file provider authority.
     */
    private static final String PACKAGE = "com.sysadex.bogglewizard";

    private AppHost app;
    private ShadowPackageManager packages;
    private ShadowDownloadManager downloads;
    /**
     * Last callback id handed out; complete and later checks read it to find the call still
     * pending.
     */
    private int callbacks;

    @Before
    public void start() throws Exception {
        // FileProvider caches its roots statically, while each test gets a new files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        app = new AppHost();
        packages = shadowOf(app.activity.getPackageManager());
        downloads = shadowOf(app.activity.getSystemService(DownloadManager.class));
    }

    /**
     * Builds SigningInfo with a single signer through the Robolectric shadow.
     */
    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    private JSObject call(String method, String options) throws Exception {
        // Pre-increment, so the first call uses id "1".
        String id = String.valueOf(++callbacks);
        // The message shape Capacitor's page posts: callback id, plugin id, method name, options
        // object and type.
        app.post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"AppUpdater\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
        // Null here means the plugin has kept the call open, for example while it waits on a
        // download.
        return lastReply(id);
    }

    /** The last reply sent to the page, or null if it answers another call. */
    private JSObject lastReply(String callbackId) throws Exception {
        String script = app.reply();
        if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
        // Takes the text between the first '(' and the last ')'. For example,
        // "window.Capacitor.fromNative({...})" yields "{...}".
        JSObject reply = new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        // A stale script left by an earlier call carries another id, which is how a pending call
        // shows up as null.
        return callbackId.equals(reply.getString("callbackId")) ? reply : null;
    }

    private JSObject download(String version) throws Exception {
        // Granted first so the call gets past the permission check to the download.
        packages.setCanRequestPackageInstalls(true);
        return call("downloadAndInstall", "{\"url\":\"https://updates.example/wizard.apk\",\"version\":\"" + version + "\"}");
    }

    private long downloadId() {
        // -1 when no download is stored.
        return app.activity.getSharedPreferences("AppUpdaterPrefs", 0).getLong("downloadId", -1);
    }

    /** Lets the recorded download finish: the file, its status, and what the parser reads from it. */
    private File finish(String packageName, String version, Signature signer) throws Exception {
        // Looks up the request the plugin enqueued under its stored id.
        DownloadManager.Request request = downloads.getRequest(downloadId());
        File apk = new File(shadowOf(request).getDestination().getPath());
        // The file has to exist at the destination. What the parser reports comes from
        // setPackageArchiveInfo below, not from these bytes.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.versionName = version;
        archive.signingInfo = signedBy(signer);
        // Keyed by path, so it must be the exact destination the plugin reads.
        packages.setPackageArchiveInfo(apk.getPath(), archive);
        return apk;
    }

    private JSObject complete() throws Exception {
        app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId()));
        // Answers the newest call id; null means the plugin is still waiting, for example on the
        // installer.
        return lastReply(String.valueOf(callbacks));
    }

    private static void assertInstallerOn(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Authority PACKAGE + ".fileprovider", path "updates", fixed file name.
        assertEquals("content://" + PACKAGE + ".fileprovider/updates/boggle-wizard-update.apk",
            intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    /**
     * code may be null where the plugin rejects without one, as for a missing url.
     */
    private static void assertRejected(JSObject reply, String message, String code) throws Exception {
        assertFalse(reply.getBoolean("success"));
        assertEquals(message, reply.getJSObject("error").getString("message"));
        assertEquals(code, reply.getJSObject("error").getString("code"));
    }

    @Test
    public void getSignatureResolvesTheSha256OfTheFirstSignerOrRejects() throws Exception {
        // The installed package has no signer yet, so the call is rejected.
        assertRejected(call("getSignature", "{}"), "signature unavailable", "SIGNATURE_UNAVAILABLE");

        // Changes the installed package's info in place, so later lookups by the plugin see OWN.
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(OWN);
        JSObject reply = call("getSignature", "{}");
        assertTrue(reply.getBoolean("success"));
        // SHA-256 of the certificate bytes 01 02 03 ff
        assertEquals("3e6f9aae16382bf563d8991b6da1b92213911f0dd5deea3ecaccf2f35a56794a",
            reply.getJSObject("data").getString("sha256"));
    }

    @Test
    public void downloadAndInstallRejectsAnEmptyUrlAndAsksForTheInstallPermission() throws Exception {
        assertRejected(call("downloadAndInstall", "{\"url\":\"\"}"), "url is required", null);

        // Without the permission the plugin opens this package's unknown-sources settings and
        // enqueues nothing.
        packages.setCanRequestPackageInstalls(false);
        JSObject reply = call("downloadAndInstall", "{\"url\":\"https://updates.example/wizard.apk\"}");
        assertRejected(reply, "install permission required", "INSTALL_PERMISSION");
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getData().toString());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void aVerifiedDownloadOpensTheInstallerAndResolvesWithItsResult() throws Exception {
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(OWN);
        // Null: the call stays open until the download completes.
        assertNull(download("2.0"));
        assertEquals(new File(app.activity.getExternalFilesDir(null), "boggle-wizard-update.apk").getPath(),
            shadowOf(downloads.getRequest(downloadId())).getDestination().getPath());
        finish(PACKAGE, "2.0", OWN);
        // Still null because the call now waits on the installer's result.
        assertNull(complete());

        IntentForResult installer = shadowOf(app.activity).getNextStartedActivityForResult();
        assertInstallerOn(installer.intent);
        // Even a cancelled installer resolves the call, with started true and the result code
        // passed through.
        shadowOf(app.activity).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        JSObject reply = lastReply(String.valueOf(callbacks));
        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getJSObject("data").getBoolean("started"));
        assertEquals(Activity.RESULT_CANCELED, reply.getJSObject("data").getInt("resultCode"));
    }

    @Test
    public void aDownloadThatDoesNotVerifyIsRejectedAndDiscarded() throws Exception {
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(OWN);
        download("2.0");
        File apk = finish(PACKAGE, "2.0", FOREIGN);
        // Wrong signer: the call is rejected, the file is deleted and the stored id is reset to
        // -1.
        assertRejected(complete(), "downloaded package is not signed by this app", "SIGNATURE_MISMATCH");
        assertFalse(apk.exists());
        assertEquals(-1, downloadId());

        download("2.0");
        // A different package name with the right signer gets the same signature rejection.
        finish("com.example.other", "2.0", OWN);
        assertRejected(complete(), "downloaded package is not signed by this app", "SIGNATURE_MISMATCH");

        download("2.0");
        apk = finish(PACKAGE, "1.9", OWN);
        // The message names both the parsed version and the requested one.
        assertRejected(complete(), "downloaded v1.9 instead of v2.0", "VERSION_MISMATCH");
        assertFalse(apk.exists());

        download("2.0");
        // Without finish the request never reaches STATUS_SUCCESSFUL, so the call fails and no
        // installer opens.
        assertRejected(complete(), "download failed", null);
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void aSecondCallReusesTheSameVersionAndReplacesAnother() throws Exception {
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(OWN);
        download("2.0");
        File apk = finish(PACKAGE, "2.0", OWN);
        complete();
        shadowOf(app.activity).getNextStartedActivityForResult();

        download("2.0");
        // Same version again: the installer reopens on the file already there, and no second
        // request is enqueued.
        assertInstallerOn(shadowOf(app.activity).getNextStartedActivityForResult().intent);
        assertEquals(1, downloads.getRequestCount());

        long old = downloadId();
        // Another version deletes the old file and removes the old request before enqueuing its
        // own.
        download("3.0");
        assertFalse(apk.exists());
        assertNull(downloads.getRequest(old));
        assertEquals(1, downloads.getRequestCount());
        assertTrue(downloadId() != old);

        // A call still waiting on its download is settled when a newer call replaces that download.
        download("4.0");
        // callbacks - 1 is the 3.0 call, which the 4.0 call settled.
        assertRejected(lastReply(String.valueOf(callbacks - 1)), "download replaced by a newer request", null);
        finish(PACKAGE, "4.0", OWN);
        assertNull(complete());
        assertInstallerOn(shadowOf(app.activity).getNextStartedActivityForResult().intent);
    }

    @Test
    public void resumingRelaunchesAVerifiedDownloadOrEndsTheWait() throws Exception {
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(OWN);
        download("2.0");
        finish(PACKAGE, "2.0", OWN);
        // A download that finished with no completion broadcast is checked on resume and
        // relaunched with startActivity, not for a result.
        app.controller.pause().resume();
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        assertInstallerOn(installer);
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Relaunched once: a cancelled installer is not prompted again on every resume.
        app.controller.pause().resume();
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        download("3.0");
        File apk = finish(PACKAGE, "3.0", FOREIGN);
        // On resume, a file from a foreign signer opens no installer and is deleted.
        app.controller.pause().resume();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertFalse(apk.exists());

        // The app already runs 1.0, the version awaited: the wait ends with no installer.
        download("1.0");
        finish(PACKAGE, "1.0", OWN);
        app.controller.pause().resume();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // Defaults to true, so false proves the flag was stored as cleared.
        assertFalse(app.activity.getSharedPreferences("AppUpdaterPrefs", 0).getBoolean("awaitingPrompt", true));
    }
}
