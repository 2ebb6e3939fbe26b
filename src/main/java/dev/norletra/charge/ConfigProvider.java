/*
 * Serves charging decisions and a diagnostic log through one content provider that only this app's
 * uid and the system-flagged target package may call. query answers three URIs with a one-row
 * min_percent cursor, where -1 means no request. The decision helpers reach query through the
 * ContentResolver, so in-process and hooked callers pass the same checks, and readDecision turns
 * every failure into -1. insert appends sanitized one-line entries to a private file, and appends,
 * trims and reads all hold LOG_LOCK.
 */
package dev.norletra.charge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The complete local source of truth.
 *
 * <p>Any read failure produces -1, the safe terminal state.</p>
 */
public final class ConfigProvider extends ContentProvider {
    private static final String AUTH = "io.github.example.iqoo_direct_charge.config";
    private static final Uri DECISION = Uri.parse("content://" + AUTH + "/decision");
    private static final Uri APP_DECISION = Uri.parse("content://" + AUTH + "/app-decision");
    static final Uri APP_MODE = Uri.parse("content://" + AUTH + "/app-mode");
    static final Uri LOG_URI = Uri.parse("content://" + AUTH + "/logs");
    private static final String COLUMN = "min_percent";
    private static final String LOG_COLUMN = "log";
    private static final String LOG_FILE = "diagnostic.log";
    /**
     * After an append pushes the file past this size, trimLog keeps only the newest whole lines
     * that fit.
     */
    private static final int MAX_LOG_BYTES = 64 * 1024;
    private static final Object LOG_LOCK = new Object();

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        // Callers are checked before arguments, so a refused caller always gets SecurityException.
        if (context == null || !allowedCaller(context)) {
            throw new SecurityException("GameCube configuration is private");
        }
        boolean appMode = APP_MODE.equals(uri);
        boolean appDecision = APP_DECISION.equals(uri);
        // App mode takes no selection arguments, and both decision URIs need exactly one that
        // passes ChargePolicy.validPackage. Any projection, selection or sort order is rejected,
        // because the cursor has only the min_percent column.
        if ((!appMode && !appDecision && !DECISION.equals(uri))
                || projection != null || selection != null || sortOrder != null
                || (appMode ? selectionArgs != null
                : selectionArgs == null || selectionArgs.length != 1
                || !ChargePolicy.validPackage(selectionArgs[0]))) {
            throw new IllegalArgumentException("Expected one application package");
        }
        ChargeSettings settings = ChargeSettings.read(context);
        // App mode reports the percent only when charging is enabled, custom apps are on and the
        // list is non-empty, so an empty list yields -1. The decision URIs defer to
        // ChargePolicy.thresholdFor, and appDecision tells it which URI asked.
        int value = appMode
                ? settings.enabled && settings.customApps && !settings.apps.isEmpty()
                ? settings.percent : ChargePolicy.DENIED
                : ChargePolicy.thresholdFor(settings.enabled, settings.customApps, appDecision,
                settings.apps, selectionArgs[0], settings.percent);
        MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN}, 1);
        cursor.addRow(new Object[] {value});
        return cursor;
    }

    /** The local provider is private to this package and its Android-verified vivo caller. */
    private boolean allowedCaller(Context context) {
        // The app's own uid passes at once. Any other caller must name the target package and
        // match that package's installed uid and system flag.
        int callingUid = Binder.getCallingUid();
        if (callingUid == context.getApplicationInfo().uid) return true;
        if (!GameDirectCharge.PKG.equals(getCallingPackage())) return false;
        // Clearing the identity makes the package lookup run as this process, and finally restores
        // it even when the lookup throws.
        long token = Binder.clearCallingIdentity();
        try {
            ApplicationInfo game =
                    context.getPackageManager().getApplicationInfo(GameDirectCharge.PKG, 0);
            return game.uid == callingUid
                    && (game.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            return false;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * An invalid name is refused locally and yields -1 without a provider call.
     */
    static int thresholdFor(Context context, String packageName) {
        if (!ChargePolicy.validPackage(packageName)) return ChargePolicy.DENIED;
        return readDecision(context, DECISION, new String[] {packageName});
    }

    static int appThresholdFor(Context context, String packageName) {
        if (!ChargePolicy.validPackage(packageName)) return ChargePolicy.DENIED;
        return readDecision(context, APP_DECISION, new String[] {packageName});
    }

    static String readLog(Context context) {
        File file = new File(context.getFilesDir(), LOG_FILE);
        // The lock keeps a read from overlapping an append or a trim. A missing file or a read
        // error gives an empty string.
        synchronized (LOG_LOCK) {
            try {
                return file.isFile()
                        ? new String(readBytes(file), StandardCharsets.UTF_8) : "";
            } catch (IOException e) {
                Log.w(DiagnosticLog.TAG, "Unable to read diagnostic log", e);
                return "";
            }
        }
    }

    static boolean appModeEnabled(Context context) {
        return readDecision(context, APP_MODE, null) != ChargePolicy.DENIED;
    }

    /**
     * A null or empty cursor, a missing column, any provider exception or a value failing
     * ChargePolicy.validThreshold all end as -1.
     */
    private static int readDecision(Context context, Uri uri, String[] arguments) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, null, null, arguments, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int value = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN));
                return ChargePolicy.validThreshold(value) ? value : ChargePolicy.DENIED;
            }
            Log.i(DiagnosticLog.TAG, "Config provider returned no decision");
        } catch (RuntimeException e) {
            Log.w(DiagnosticLog.TAG, "Config unavailable; no request sent", e);
        }
        return ChargePolicy.DENIED;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Context context = getContext();
        if (context == null || !allowedCaller(context)) {
            throw new SecurityException("Diagnostic log is private");
        }
        // Only the log URI takes inserts, and update and delete always throw, so the log only
        // grows and is trimmed.
        if (!LOG_URI.equals(uri) || values == null) {
            throw new UnsupportedOperationException("Read only");
        }
        String message = values.getAsString("message");
        // A null message writes nothing and returns null. A null level or source gets a default in
        // appendLog.
        if (message == null) return null;
        appendLog(context, values.getAsString("level"), values.getAsString("source"), message);
        return LOG_URI;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    private static void appendLog(Context context, String level, String source, String message) {
        // Level defaults to "I" and is cut to four characters; source is cut to 80.
        level = level == null || level.isEmpty() ? "I" : level;
        if (level.length() > 4) level = level.substring(0, 4);
        source = source == null ? "" : source;
        // CR and LF become spaces so that each entry is exactly one line, which trimLog relies on
        // when it cuts at a newline.
        source = source.replace('\r', ' ').replace('\n', ' ');
        if (source.length() > 80) source = source.substring(0, 80);
        message = message.replace('\r', ' ').replace('\n', ' ');
        // A message over 1800 characters keeps its first 1800 plus an ellipsis.
        if (message.length() > 1800) message = message.substring(0, 1800) + '…';
        synchronized (LOG_LOCK) {
            File file = new File(context.getFilesDir(), LOG_FILE);
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                    Locale.US).format(new Date());
            String line = timestamp + " [" + level + "] " + source + ": "
                    + message + '\n';
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A failed append skips the trim. A failed trim is ignored, and the next append
                // tries again.
                return;
            }
            try {
                trimLog(file);
            } catch (IOException ignored) {}
        }
    }

    private static void trimLog(File file) throws IOException {
        // Example: at 66,000 bytes, start is 66,000 - 65,536 = 464. The scans skip UTF-8
        // continuation bytes, reach the next newline and step past it, so the kept tail is at most
        // 65,536 bytes of whole lines.
        if (file.length() <= MAX_LOG_BYTES) return;
        byte[] bytes = readBytes(file);
        int start = bytes.length - MAX_LOG_BYTES;
        // Skip UTF-8 continuation bytes, then drop the partial first line.
        while (start < bytes.length && (bytes[start] & 0xC0) == 0x80) start++;
        while (start < bytes.length && bytes[start] != '\n') start++;
        if (start < bytes.length) start++;
        // If no newline follows start, or the only one is the last byte, the file stays as it is,
        // over the cap.
        if (start >= bytes.length) return;
        byte[] retained = Arrays.copyOfRange(bytes, start, bytes.length);
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(retained);
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4_096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }
}
