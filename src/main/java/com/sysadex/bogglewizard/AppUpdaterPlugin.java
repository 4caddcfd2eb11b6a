/*
 * Capacitor plugin "AppUpdater" that downloads an APK through DownloadManager and hands it to the
 * system package installer only after checking three things: it is this app's package, it is
 * signed by this app's certificate, and its versionName matches the requested one.
 * SharedPreferences hold the download id, the requested version and an awaiting-prompt flag, so
 * handleOnResume can relaunch the installer after the app comes back, even in a new process. In
 * memory, downloadId, downloadReceiver and downloadCall tie one pending JavaScript call to a
 * completion broadcast; a newer request rejects the older call and replaces it. getSignature
 * separately reports the SHA-256 fingerprint of this app's own signing certificate.
 */
package com.sysadex.bogglewizard;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    private static final String PREFS_NAME = "AppUpdaterPrefs";
    private static final String PREF_DOWNLOAD_ID = "downloadId";
    private static final String PREF_DOWNLOAD_VERSION = "downloadVersion";
    /**
     * Set true once an install prompt is due; cleared by handleInstallResult, discardDownload, or
     * handleOnResume after it relaunches or finds the installed version already matches.
     */
    private static final String PREF_AWAITING_PROMPT = "awaitingPrompt";
    private static final String APK_FILENAME = "boggle-wizard-update.apk";

    /**
     * -1 means nothing enqueued; the receiver compares broadcasts against this field, not a
     * captured copy, so a newer enqueue changes which id matches.
     */
    private long downloadId = -1;
    /**
     * Non-null only while registered; unregisterDownloadReceiver nulls it, and downloadAndInstall
     * uses it to detect an earlier pending call.
     */
    private BroadcastReceiver downloadReceiver;
    // The call that the registered downloadReceiver settles.
    private PluginCall downloadCall;

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Below API 26 there is no per-app unknown-sources permission to query, so installation is
     * treated as allowed.
     */
    private boolean canInstallPackages(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * True only if the row for this id exists and its status column equals STATUS_SUCCESSFUL; a
     * null cursor, an empty cursor or a missing column all give false, and the cursor is always
     * closed.
     */
    private boolean isDownloadSuccessful(DownloadManager dm, long downloadId) {
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) return false;
        try {
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                return statusIndex != -1 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Prefers the download's real COLUMN_LOCAL_URI path and falls back to the fixed file name in
     * external files, where downloads are requested to go; any query or parse error also yields
     * the fallback.
     */
    private File resolveDownloadedFile(Context context, DownloadManager dm, long downloadId) {
        File fallback = new File(context.getExternalFilesDir(null), APK_FILENAME);
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) return fallback;
        try {
            if (cursor.moveToFirst()) {
                int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                if (localUriIndex != -1) {
                    String localUri = cursor.getString(localUriIndex);
                    if (localUri != null) {
                        String path = Uri.parse(localUri).getPath();
                        if (path != null) return new File(path);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            cursor.close();
        }
        return fallback;
    }

    @PluginMethod
    public void downloadAndInstall(final PluginCall call) {
        final String url = call.getString("url");
        // A null or empty url is rejected before any download or permission work.
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        // Version of the APK being requested; optional.
        final String expectedVersion = call.getString("version", "");

        Context context = getContext();
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            call.reject("DownloadManager unavailable");
            return;
        }

        // Check install permission on API 26+
        if (!canInstallPackages(context)) {
            // Opens this package's unknown-sources settings page and rejects with
            // INSTALL_PERMISSION; nothing is downloaded on this call.
            Intent settingsIntent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName())
            );
            // Needed because startActivity requires NEW_TASK when the context is not an Activity.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
            call.reject("install permission required", "INSTALL_PERMISSION");
            return;
        }

        SharedPreferences prefs = getPrefs(context);
        // The id and version may come from an earlier call or an earlier process, since they live
        // in preferences.
        final long storedId = prefs.getLong(PREF_DOWNLOAD_ID, -1);
        final String storedVersion = prefs.getString(PREF_DOWNLOAD_VERSION, "");

        File downloadedFile = storedId != -1
            ? resolveDownloadedFile(context, dm, storedId)
            : new File(context.getExternalFilesDir(null), APK_FILENAME);

        // Reuse the downloaded file only when it is the version we are actually being
        // asked for: right version token, still on disk, download still valid, and the
        // apk on disk also reports that version. Anything short of that re-downloads.
        if (storedId != -1
                && downloadedFile.exists()
                && expectedVersion.equals(storedVersion)
                && isDownloadSuccessful(dm, storedId)
                && versionAccepted(readApkVersion(context, downloadedFile), expectedVersion)
                && signedLikeThisApp(context, downloadedFile)) {
            // The flag is set before launching, so a resume that happens before the result arrives
            // can still retry through handleOnResume.
            prefs.edit().putBoolean(PREF_AWAITING_PROMPT, true).apply();
            launchInstaller(context, downloadedFile, call);
            return;
        }

        // Different expected version (or missing/unverifiable apk): drop the stale
        // download so it is not considered or launched again.
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }
        if (storedId != -1) {
            // Removing the id from DownloadManager also drops its record, so the old id can no
            // longer resolve to a file.
            dm.remove(storedId);
        }
        // Clearing both keys before enqueueing means no stale id survives if enqueue throws.
        prefs.edit().remove(PREF_DOWNLOAD_ID).remove(PREF_DOWNLOAD_VERSION).apply();

        // The receiver later reads the actual local URI instead of assuming this file name.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
            .setTitle("Boggle Wizard Update")
            .setDestinationInExternalFilesDir(context, null, APK_FILENAME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Written to the field because the receiver created below matches broadcasts against it.
        downloadId = dm.enqueue(request);

        // awaitingPrompt is set now so that if the receiver never runs, a later resume can still
        // find the finished download and prompt.
        prefs.edit()
            .putLong(PREF_DOWNLOAD_ID, downloadId)
            .putString(PREF_DOWNLOAD_VERSION, expectedVersion)
            .putBoolean(PREF_AWAITING_PROMPT, true)
            .apply();

        // An earlier call still waiting on the download removed above is settled, and its receiver
        // dropped, before this call's receiver takes over.
        if (downloadReceiver != null) {
            unregisterDownloadReceiver(context);
            // downloadCall is non-null here because it is assigned whenever a receiver is created.
            downloadCall.reject("download replaced by a newer request");
        }
        downloadCall = call;
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // DOWNLOAD_COMPLETE is broadcast for every download, so other ids are ignored.
                if (id != downloadId) return;

                // Unregistering on the first match means each receiver settles at most one
                // completion.
                unregisterDownloadReceiver(context);

                File apk = resolveDownloadedFile(context, dm, id);
                // A missing file at the resolved or fallback path is reported as a failed
                // download.
                if (!apk.exists()) {
                    call.reject("download failed");
                    return;
                }

                // Only hand off an update of this app, signed with this app's certificate.
                if (!signedLikeThisApp(context, apk)) {
                    // Discarding clears the prefs and flag, so handleOnResume will not offer this
                    // file later.
                    discardDownload(context, dm, id, apk);
                    call.reject("downloaded package is not signed by this app", "SIGNATURE_MISMATCH");
                    return;
                }

                // Never hand off an apk whose reported version does not match what
                // was requested.
                String apkVersion = readApkVersion(context, apk);
                if (!versionAccepted(apkVersion, expectedVersion)) {
                    discardDownload(context, dm, id, apk);
                    // For example, apkVersion "1.2" with expected "1.3" gives "downloaded v1.2
                    // instead of v1.3".
                    call.reject(
                        "downloaded " + (apkVersion == null ? "an unreadable file" : "v" + apkVersion)
                            + " instead of v" + expectedVersion,
                        "VERSION_MISMATCH"
                    );
                    return;
                }

                // The call stays open until handleInstallResult resolves it.
                launchInstaller(context, apk, call);
            }
        };

        // Wire the receiver — flag required on API 33+
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 a context-registered receiver must declare export status; it is exported
        // because the completion broadcast comes from the system download provider, not from this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * Resolves with sha256, the lowercase hex SHA-256 of the first signer certificate, which is 64
     * characters for a 32-byte digest.
     */
    @PluginMethod
    public void getSignature(PluginCall call) {
        try {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            byte[] certBytes;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
                );
                // Only the first current signer is used, even if the app has several.
                certBytes = info.signingInfo
                    .getApkContentsSigners()[0]
                    .toByteArray();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES
                );
                certBytes = info.signatures[0].toByteArray();
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] fingerprint = md.digest(certBytes);
            StringBuilder sb = new StringBuilder(fingerprint.length * 2);
            for (byte b : fingerprint) {
                // Formatter treats a negative byte as unsigned, so byte -1 becomes "ff" and each
                // byte yields two digits.
                sb.append(String.format("%02x", b));
            }

            JSObject result = new JSObject();
            result.put("sha256", sb.toString());
            call.resolve(result);
        } catch (Exception e) {
            // Any failure, including an empty signer array, becomes a SIGNATURE_UNAVAILABLE
            // rejection.
            call.reject("signature unavailable", "SIGNATURE_UNAVAILABLE");
        }
    }

    /**
     * Returns the installed app's versionName, or null on any failure; handleOnResume uses it to
     * see whether an update has already landed.
     */
    private String readOwnVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info == null ? null : info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the APK archive; null means it could not be read as a package or had no versionName,
     * which versionAccepted always rejects.
     */
    private String readApkVersion(Context context, File apk) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            return info == null ? null : info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    // True when the apk is this app's package and is signed with this app's certificate.
    private boolean signedLikeThisApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            String ownName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                // A different package name fails even when the certificates would match.
                if (archive == null || archive.signingInfo == null || !ownName.equals(archive.packageName)) return false;
                PackageInfo own = pm.getPackageInfo(ownName, PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] ownSigners = own.signingInfo.getApkContentsSigners();
                SigningInfo archiveInfo = archive.signingInfo;
                // With multiple signers, the two sets must be exactly equal.
                if (archiveInfo.hasMultipleSigners()) {
                    return sameSigners(ownSigners, archiveInfo.getApkContentsSigners());
                }
                // With one signer, the APK passes if this app's sole current certificate appears
                // anywhere in the APK's signing history, so an APK signed with a rotated key that
                // descends from the current one is accepted.
                Signature[] history = archiveInfo.getSigningCertificateHistory();
                return ownSigners != null && ownSigners.length == 1 && history != null
                    && Arrays.asList(history).contains(ownSigners[0]);
            }
            // Before API 28 the legacy signature arrays are compared as sets.
            @SuppressWarnings("deprecation")
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !ownName.equals(archive.packageName)) return false;
            @SuppressWarnings("deprecation")
            PackageInfo own = pm.getPackageInfo(ownName, PackageManager.GET_SIGNATURES);
            return sameSigners(own.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares as sets, ignoring order and duplicates: {A,B} against {B,A} is true, {A} against
     * {A,B} is false, and a null or empty side is always false.
     */
    private static boolean sameSigners(Signature[] a, Signature[] b) {
        if (a == null || b == null || a.length == 0 || b.length == 0) return false;
        return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
    }

    // True when the apk version is readable and equals the expected version;
    // any readable version is accepted when no version was requested.
    private boolean versionAccepted(String apkVersion, String expectedVersion) {
        if (apkVersion == null) return false;
        if (expectedVersion == null || expectedVersion.isEmpty()) return true;
        // The comparison is exact string equality, so "1.2" and "1.2.0" do not match.
        return expectedVersion.equals(apkVersion);
    }

    /**
     * The authority must match a FileProvider declared for this package, and its paths must cover
     * the external files directory, or getUriForFile throws.
     */
    private void launchInstaller(Context context, File apk, PluginCall call) {
        Uri apkUri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            apk
        );

        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // Grants the installer read access to the content URI, since it cannot open the file path
        // directly.
        launchIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The callback name must match handleInstallResult exactly for the result to be routed
        // back with this call.
        startActivityForResult(call, launchIntent, "handleInstallResult");
    }

    /**
     * Deletes the local file, removes the DownloadManager entry and clears all stored state so the
     * APK is neither reused nor re-prompted.
     */
    private void discardDownload(Context context, DownloadManager dm, long id, File apk) {
        if (apk != null && apk.exists()) {
            apk.delete();
        }
        dm.remove(id);
        getPrefs(context).edit()
            .remove(PREF_DOWNLOAD_ID)
            .remove(PREF_DOWNLOAD_VERSION)
            .putBoolean(PREF_AWAITING_PROMPT, false)
            .apply();
    }

    @ActivityCallback
    private void handleInstallResult(PluginCall call, ActivityResult result) {
        getPrefs(getContext()).edit().putBoolean(PREF_AWAITING_PROMPT, false).apply();
        if (call == null) return;
        JSObject response = new JSObject();
        response.put("started", true);
        response.put("resultCode", result.getResultCode());
        call.resolve(response);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        Context context = getContext();
        SharedPreferences prefs = getPrefs(context);
        // Runs only while a prompt is still pending.
        if (!prefs.getBoolean(PREF_AWAITING_PROMPT, false)) return;

        // The installer already ran if the running app has caught up to the version we
        // prompted for — nothing left to relaunch.
        String expectedVersion = prefs.getString(PREF_DOWNLOAD_VERSION, "");
        // For example, expected "1.3" with an installed versionName of "1.3" clears the flag; an
        // empty expected version skips this check.
        if (!expectedVersion.isEmpty() && expectedVersion.equals(readOwnVersion(context))) {
            prefs.edit().putBoolean(PREF_AWAITING_PROMPT, false).apply();
            return;
        }

        long storedId = prefs.getLong(PREF_DOWNLOAD_ID, -1);
        // If there is no id or no permission, it returns with the flag still set, so a later
        // resume tries again.
        if (storedId == -1 || !canInstallPackages(context)) return;

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;
        File apk = resolveDownloadedFile(context, dm, storedId);
        // A download that is still running is left to the receiver, and the flag stays set.
        if (!isDownloadSuccessful(dm, storedId) || !apk.exists()) return;
        if (!versionAccepted(readApkVersion(context, apk), expectedVersion)
                || !signedLikeThisApp(context, apk)) {
            // The same version and signature checks as downloadAndInstall apply here, and a
            // failure discards the download for good.
            discardDownload(context, dm, storedId, apk);
            return;
        }

        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because this starts from a plain Context, outside any plugin call, so
        // no result comes back here; the flag is cleared so later resumes do not prompt again.
        prefs.edit().putBoolean(PREF_AWAITING_PROMPT, false).apply();
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installIntent);
    }

    /**
     * Tolerates an already-unregistered receiver and nulls the field, so repeated calls do
     * nothing.
     */
    private void unregisterDownloadReceiver(Context context) {
        if (downloadReceiver != null) {
            try {
                context.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            downloadReceiver = null;
        }
    }
}
