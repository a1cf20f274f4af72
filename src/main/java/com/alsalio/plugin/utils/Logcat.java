/*
 * Builds a plain-text report from the message, the app version, the device and up to LOG_LINES
 * recent log lines. The report goes into an ACTION_SEND intent, so the user's chosen mail app does
 * the sending, not this code.
 */
package com.alsalio.plugin.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.alsalio.plugin.BuildConfig;
import com.alsalio.plugin.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Status report: an e-mail to DEFAULT_EMAIL_REPORT with the page's message, the app and device,
 * and the app's recent log lines where the platform lets the app read them.
 */
public class Logcat {
    private static final String TAG = "TBPlayer/Logcat";
    /**
     * Kept as a string because it goes straight into the logcat argument list.
     */
    private static final String LOG_LINES = "300";

    public static void send(Activity activity, String message) {
        StringBuilder text = new StringBuilder();
        // A null message becomes empty, so the report still carries the version and device lines.
        text.append(message == null ? "" : message).append("\n\n")
                .append("Version: ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")\n")
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n\n")
                .append(read());

        Intent intent = new Intent(Intent.ACTION_SEND);
        // This type offers the report to apps that handle e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { Constants.DEFAULT_EMAIL_REPORT });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Status " + BuildConfig.APPLICATION_ID + " " + BuildConfig.VERSION_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(intent);
    }

    private static String read() {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the log and exits instead of following it, and -t keeps only the last
            // lines, so readLine reaches the end.
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-t", LOG_LINES });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
                log.append(line).append('\n');
            reader.close();
        } catch (IOException e) {
            // If the log can't be read, the report is sent without it.
            Log.e(TAG, "Can't read the log: " + e.getMessage());
        }
        return log.toString();
    }
}
