/*
 * Collects this process's logcat output and writes it to a file in app storage. It then shares the
 * file as a content URI through the app's FileProvider and opens a mail with that attachment plus
 * build and device details. If writing or sharing the file fails, the log goes into the body
 * instead, so the mail goes out either way.
 */
package com.norbera.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import androidx.core.content.FileProvider;

import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The About page's hidden "email log" link: saves this process's log (logcat) to a file and opens
 * the mail chooser with the file attached and the app, event and device details in the body.
 */
public class EmailLog {
    private static final String TAG = "EmailLog";
    private static final String LOG_FILE = "ep_log.txt";

    public static void EmailLogHiddenClick(Activity activity) {
        String log = ReadLog();

        Uri attachment = null;
        File file = new File(FilesUtil.getFile("", LOG_FILE));
        Writer w = null;
        try {
            w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            w.write(log);
            // Closed explicitly and set to null, so the finally block only closes a writer that an
            // exception left open.
            w.close();
            w = null;
            // The authority is the package name plus .fileprovider and must match a declared
            // provider; otherwise an IllegalArgumentException is thrown and caught below.
            attachment = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".fileprovider", file);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to write " + file + ": " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "No file provider for " + file + ": " + e.getLocalizedMessage());
        } finally {
            if (w != null) {
                try { w.close(); } catch (IOException e) { }
            }
        }

        String confid = App.data().getCurrentConfid();
        String body = "<p>Event: " + confid + "<br/>\n"
                + "Build: " + App.data().getBuildString().replace("\n", " ") + "<br/>\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "<br/>\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")</p>\n";
        if (attachment == null) {
            // & and < are escaped so log text is not read as markup inside the pre block.
            body += "<pre>" + log.replace("&", "&amp;").replace("<", "&lt;") + "</pre>";
        }
        NorbeRaLaunchFactory.LaunchEmailActivity(activity, "", "Log: " + confid, body, attachment, -1);
    }

    /** This process's log lines, or "" when the log cannot be read. */
    private static String ReadLog() {
        StringBuilder sb = new StringBuilder();
        java.lang.Process logcat = null;
        try {
            // -d dumps the buffer and exits instead of following it, -v time adds timestamps, and
            // --pid keeps only this process's lines.
            logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time", "--pid=" + Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to read the log: " + e.getLocalizedMessage());
        } finally {
            if (logcat != null) {
                // Ends the logcat process even if reading fails partway.
                logcat.destroy();
            }
        }
        return sb.toString();
    }
}
