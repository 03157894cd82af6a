/*
 * Runs an update flow across threads and the main looper. check starts an UpdateCheckTask thread,
 * and checkHandler, which ReflectionInvoker exposes by id, hands the text in msg.obj to offer.
 * offer compares the first line with the installed versionName and, when they differ, shows a
 * dialog whose OK button calls download. download shows a percentage ProgressDialog and starts an
 * ApkDownloadTask thread with apkPath. downloadHandler takes progress from arg1 and, at 100,
 * dismisses the dialog and launches the installer.
 */
package com.vallerio.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Checks for a newer version of the app, and downloads and installs it
public class Update {
    // The text fetched when none can be had
    static final String NOTHING_FETCHED = "";

    /**
     * Both handlers are bound to the main looper, so their callbacks may update dialogs and start
     * activities. They are package-private so ReflectionInvoker can read them.
     */
    final Handler checkHandler;
    final Handler downloadHandler;
    private final Activity activity;
    private final String apkPath;
    /**
     * Assigned in download before the download thread is started, so downloadHandler finds the
     * dialog of the current download.
     */
    private ProgressDialog progressDialog;

    public Update(Activity activity) {
        this.activity = activity;
        // getExternalCacheDir can return null, and the path then resolves relative to the current
        // directory.
        apkPath = new File(activity.getExternalCacheDir(), "update.apk").getPath();
        checkHandler = new Handler(Looper.getMainLooper(), msg -> {
            offer((String) msg.obj);
            return true;
        });
        downloadHandler = new Handler(Looper.getMainLooper(), msg -> {
            progressDialog.setProgress(msg.arg1);
            // Only an arg1 of exactly 100 dismisses the dialog and starts the installer intent.
            if (msg.arg1 == 100) {
                progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                activity.startActivity(intent);
            }
            return true;
        });
    }

    // Fetches the update text on a background thread; a newer version is offered in a dialog
    public void check() {
        try {
            new Thread(new UpdateCheckTask(this)).start();
        } catch (Throwable thrown) {
            throw new IllegalStateException(thrown);
        }
    }

    void download(String apkUrl) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();
        try {
            new Thread(new ApkDownloadTask(this, apkUrl, apkPath)).start();
        } catch (Throwable thrown) {
            throw new IllegalStateException(thrown);
        }
    }

    /**
     * Package-private so ReflectionInvoker id 87818 can call it.
     */
    String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, gives the empty
            // NOTHING_FETCHED instead of throwing.
            return NOTHING_FETCHED;
        }
    }

    // Line 1 the newest version's name, line 2 the address of its APK, the rest what is new
    private void offer(String text) {
        String[] lines = text.split("\n", 3);
        try {
            // Only an exact string match with the installed versionName suppresses the offer, so
            // any other name, older ones included, is offered.
            if (lines[0].equals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // lines[1] is read only when OK is pressed, and the message falls back to an empty string
        // when the text has fewer than three lines.
        new AlertDialog.Builder(activity)
                .setTitle(lines[0])
                .setMessage(lines.length > 2 ? lines[2] : "")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> download(lines[1]))
                .show();
    }
}
