/*
 * Writes each diagnostic to logcat and then sends it, as a one-line entry tagged with its level
 * and process name, into ConfigProvider's log through the log URI. A caller without a Context
 * falls back to the process's current Application, found by reflection. Every failure in the file
 * copy is swallowed, so logging cannot throw into the hooked process.
 */
package dev.norletra.charge;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

/** Mirrors short diagnostics to logcat and to this module's private app-owned file. */
final class DiagnosticLog {
    static final String TAG = "NorletraDirectCharge";
    private static final int MAX_MESSAGE = 1_600;

    static void info(String message) { info(null, message); }

    static void info(Context context, String message) {
        Log.i(TAG, message);
        record(context, "I", message, null);
    }

    static void warn(String message, Throwable error) { warn(null, message, error); }

    static void warn(Context context, String message, Throwable error) {
        Log.w(TAG, message, error);
        record(context, "W", message, error);
    }

    private static void record(Context context, String level, String message, Throwable error) {
        // With no Context and no Application yet, the entry reaches logcat only.
        if (context == null) context = currentApplication();
        if (context == null) return;
        try {
            String source = "";
            try {
                source = Application.getProcessName();
            } catch (RuntimeException ignored) {}
            String entry = message == null ? "" : message;
            if (error != null) {
                // Newlines in the stack trace become spaces so the entry stays on one line. The
                // joined text is cut to 1,600 characters plus an ellipsis, below the provider's
                // own 1,800-character limit.
                entry += " | " + Log.getStackTraceString(error).replace('\n', ' ');
            }
            if (entry.length() > MAX_MESSAGE) entry = entry.substring(0, MAX_MESSAGE) + '…';
            ContentValues values = new ContentValues();
            values.put("level", level);
            values.put("source", source != null ? source : "");
            values.put("message", entry);
            context.getContentResolver().insert(ConfigProvider.LOG_URI, values);
        } catch (Throwable ignored) {
            // Logging must never make the host process fail.
        }
    }

    private static Context currentApplication() {
        try {
            // Any reflection failure, or a result that is not a Context, gives null.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object current = activityThread.getMethod("currentActivityThread").invoke(null);
            if (current == null) return null;
            Object application = activityThread.getMethod("getApplication").invoke(current);
            return application instanceof Context context ? context : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private DiagnosticLog() {}
}
