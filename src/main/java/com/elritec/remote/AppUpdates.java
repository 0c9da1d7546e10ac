/*
 * Checks for and installs app updates. check() runs a background fetch and verify of the published
 * release record and records when it last succeeded. On the UI thread it then reports the result
 * or offers download(). download() saves the package file to the app cache, checks it with
 * verifyApk(), and then hands it to the system installer through a content URI. The shared busy
 * flag keeps checks and downloads from overlapping, and activeSession() keeps automatic prompts
 * and installs away while a session is running.
 */
package com.elritec.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;

/** Updater workflow: daily background checks, manual checks, explicit verified download,
    and no update prompts while a session is active. */
final class AppUpdates {
    /**
     * Set on the calling thread before a worker starts and cleared in the worker's finally block,
     * so only one check or download runs at a time; volatile so the UI thread sees the worker's
     * clear.
     */
    private static volatile boolean busy;

    /**
     * True while any of the three session flags is set; automatic checks stop here, and download
     * and install refuse to go on.
     */
    private static boolean activeSession() {
        return Hub.desktopViewing || ScreenService.running
                || HelpRuntime.active();
    }

    /** @param manual true when this follows a person's explicit menu choice. */
    static void check(MainActivity activity, boolean manual) {
        // The private "updates" preferences hold only lastCheck, the wall-clock millisecond time
        // of the last successful check.
        SharedPreferences preferences = activity.getSharedPreferences("updates",
                Activity.MODE_PRIVATE);
        if (!manual && activeSession()) return;
        // A manual check skips the throttle but still yields to a running check or download; an
        // automatic one runs at most once per 86,400,000 ms since lastCheck, which defaults to 0,
        // so the first run always passes.
        if (busy
                || (!manual && System.currentTimeMillis()
                    - preferences.getLong("lastCheck", 0) < 86_400_000L)) return;
        busy = true;
        ReleaseUpdate.Transfer transfer =
                new ReleaseUpdate.Transfer(60_000L);
        // A one-element array so the lambdas can read the dialog; it stays null for automatic
        // checks, and ownsFocus then depends on the activity window alone.
        AlertDialog[] progress = new AlertDialog[1];
        if (manual) progress[0] = progress(activity, "Checking for updates…", transfer);
        new Thread(() -> {
            try {
                // fetch's result feeds straight into verify, so a failed download or a record that
                // does not verify throws into the catch below before any version is compared.
                ReleaseUpdate update = ReleaseUpdate.verify(
                        ReleaseUpdate.fetch(ReleaseUpdate.FEED,
                                65_536L, transfer), "android", Instant.now());
                PackageInfo info = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                long installed = version(info);
                String name = info.versionName;
                // Stored only after fetch, verify and the package lookup all succeed, so a failed
                // check does not delay the next automatic one.
                preferences.edit().putLong("lastCheck",
                        System.currentTimeMillis()).apply();
                activity.runOnUiThread(() -> {
                    // The result is dropped if the person cancelled, the activity is closing, or
                    // some other window holds focus.
                    if (transfer.stopped() || activity.isFinishing() || activity.isDestroyed()
                            || !ownsFocus(activity, progress[0])) return;
                    if (update.code <= installed) {
                        if (manual) message(activity, "Installed: " + name
                                + "\nLatest published: " + update.version
                                + "\nYour app is up to date.");
                        return;
                    }
                    // The session is checked again because one may have started during the network
                    // fetch.
                    if (!manual && (activeSession() || !ownsFocus(
                            activity, progress[0]))) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("Kosmo Remote " + update.version
                                    + " is available")
                            .setMessage("Installed: " + name + "\nAvailable: "
                                    + update.version + "\n\nDownload the verified update?"
                                    + " Android will ask you to approve installation."
                                    + " Saved pairings will stay in place.")
                            .setPositiveButton("Download", (d, w)
                                    -> download(activity, update))
                            .setNegativeButton("Later", null).show();
                });
            } catch (Exception failed) {
                // Automatic checks fail silently; only a manual check reports the error.
                if (manual) activity.runOnUiThread(() -> message(activity,
                        "Could not check for updates. Your current app is unchanged.\n\n"
                        + failed.getMessage()));
            } finally {
                // Runs on success, failure and cancel alike; dismissing is posted to the UI thread
                // because the worker may not touch dialogs, and skipped once the activity is
                // destroyed, since its windows went with it.
                transfer.close(); busy = false;
                if (progress[0] != null) activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed()) progress[0].dismiss(); });
            }
        }, "KosmoUpdateCheck").start();
    }

    static long version(PackageInfo info) {
        // getLongVersionCode exists from API 28; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /** Require Android's own package and signature checks before approving installation. */
    static void verifyApk(MainActivity activity, File apk,
            ReleaseUpdate update) throws Exception {
        PackageManager packages = activity.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_SIGNATURES);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES);
        // The archive passes only if it parses, has this app's package name, has exactly the
        // announced code and versionName, is newer than the installed app, and has a single signer
        // whose bytes equal the installed app's single signer.
        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || version(archive) != update.code
                || version(archive) <= version(installed)
                || !update.version.equals(archive.versionName)
                || archive.signatures == null || archive.signatures.length != 1
                || installed.signatures == null || installed.signatures.length != 1
                || !Arrays.equals(archive.signatures[0].toByteArray(),
                        installed.signatures[0].toByteArray()))
            throw new IOException("The APK is not a newer release signed by this app's owner.");
    }

    static void download(MainActivity activity, ReleaseUpdate update) {
        // The busy flag is shared with check(), so a download never starts while a check is
        // running.
        if (busy) return;
        if (activeSession()) {
            message(activity, "End your laptop or phone-help session before downloading an update."
                    + " Your current connection will stay active.");
            return;
        }
        busy = true;
        ReleaseUpdate.Transfer transfer =
                new ReleaseUpdate.Transfer(480_000L);
        // Shown before the worker starts so Cancel can stop the transfer at once.
        AlertDialog progress = progress(activity, "Downloading the verified update…", transfer);
        new Thread(() -> {
            File directory = new File(activity.getCacheDir(), "updates");
            // A fixed file name, so each download overwrites the last one; the content URI used
            // for install names the same file.
            directory.mkdirs(); File apk = new File(directory, "update.apk");
            try {
                update.download(apk, transfer);
                verifyApk(activity, apk, update);
                activity.runOnUiThread(() -> {
                    if (transfer.stopped() || activity.isFinishing() || activity.isDestroyed()
                            || !ownsFocus(activity, progress) || activeSession()) return;
                    new AlertDialog.Builder(activity).setTitle("Update ready")
                            .setMessage("Install Kosmo Remote " + update.version + "?"
                                    + " Finish any active session first. Android may first ask"
                                    + " you to allow updates from Kosmo Remote.")
                            .setPositiveButton("Install", (d, w) -> {
                                // Checked once more at tap time, since the dialog may have stayed
                                // open for a while.
                                if (activeSession()) {
                                    message(activity, "End your active session before installing."
                                            + " Choose Check for updates when ready.");
                                } else if (!activity.getPackageManager()
                                        .canRequestPackageInstalls()) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Allow app updates")
                                            .setMessage("Allow Kosmo Remote to install app"
                                                    + " updates in the next Android settings"
                                                    + " screen, then return and choose Check"
                                                    + " for updates again.")
                                            .setPositiveButton("Open settings", (d1, w1) ->
                                                    activity.startActivity(new Intent(
                                                        "android.settings"
                                                            + ".MANAGE_UNKNOWN_APP_SOURCES",
                                                        Uri.parse("package:"
                                                            + activity.getPackageName()))))
                                            .setNegativeButton("Later", null).show();
                                } else try {
                                    // Opens the saved file through the provider authority
                                    // packageName + ".updates" and grants the installer read
                                    // access to that URI.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(Uri.parse("content://"
                                                + activity.getPackageName()
                                                + ".updates/update.apk"),
                                                "application/vnd.android.package-archive")
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                } catch (Exception opening) {
                                    message(activity, "Android could not open the installer: "
                                            + opening.getMessage());
                                }
                            }).setNegativeButton("Later", null).show();
                });
            } catch (Exception failed) {
                // Removes a partial file, or one that failed verifyApk, so it can never be
                // installed.
                apk.delete();
                activity.runOnUiThread(() -> message(activity,
                        "Update download failed. Your installed app is unchanged.\n\n"
                        + failed.getMessage()));
            } finally {
                transfer.close(); busy = false;
                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) progress.dismiss(); });
            }
        }, "KosmoUpdateDownload").start();
    }

    private static boolean ownsFocus(Activity activity, AlertDialog progress) {
        // The progress dialog's own window counts as focus, because showing it takes focus away
        // from the activity.
        return activity.hasWindowFocus() || (progress != null && progress.getWindow() != null
            && progress.getWindow().getDecorView().hasWindowFocus());
    }

    private static AlertDialog progress(Activity activity, String text,
            ReleaseUpdate.Transfer transfer) {
        // The Cancel button and a back-press or outside-touch cancel both stop the same Transfer.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Kosmo Remote updates").setMessage(text)
                .setNegativeButton("Cancel", (d, w) -> transfer.cancel()).create();
        dialog.setOnCancelListener(d -> transfer.cancel());
        dialog.show();
        return dialog;
    }

    static void message(Activity activity, String text) {
        // Nothing is shown once the activity is finishing or destroyed, because worker callbacks
        // can arrive after the window has gone.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity).setTitle("Kosmo Remote updates")
                .setMessage(text).setPositiveButton("OK", null).show();
    }
}
