/*
 * Drives ConfigProvider through the app's ContentResolver, as the hooks query it, changing
 * settings with ChargeSettings and reading the min_percent answers back. Each query path answers
 * either the saved percent or -1. The tests trace which of decision, app-decision and app-mode
 * answers in stock-game and picked-app modes, then check refusal of another caller's uid, argument
 * checks, and the diagnostic log's one-line format and size trim. Robolectric gives each test a
 * fresh application, so settings start from their defaults.
 */
package dev.norletra.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** Jobs 4 and 5: the provider as the hooks reach it, through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    /**
     * The path segment after the authority selects which answer the provider computes.
     */
    private static final String BASE = "content://io.github.example.iqoo_direct_charge.config/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * The package name travels as the only selection argument, or none when null. The answer is
     * the min_percent column of the first row.
     */
    private int ask(String path, String packageName) {
        try (Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null,
                packageName == null ? null : new String[] {packageName}, null)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndexOrThrow("min_percent"));
        }
    }

    @Test
    public void decisionsAnswerFromTheSavedSettings() {
        // Charging is off by default, so even a game is refused with -1.
        assertEquals(-1, ask("decision", "com.game.one"));
        ChargeSettings.setEnabled(context, true);
        ChargeSettings.setPercent(context, 45);
        // In stock mode only the decision path answers the percent. The picked-app paths stay at
        // -1 because no apps are picked yet.
        assertEquals(45, ask("decision", "com.game.one"));
        assertEquals(-1, ask("app-decision", "com.game.one"));
        assertEquals(-1, ask("app-mode", null));

        // Picking one app swaps the roles. app-decision answers 45 only for the picked package,
        // decision refuses even that package, and app-mode answers 45.
        ChargeSettings.setApps(context, Set.of("com.video.player"));
        assertEquals(45, ask("app-decision", "com.video.player"));
        assertEquals(-1, ask("app-decision", "com.game.one"));
        assertEquals(-1, ask("decision", "com.video.player"));
        assertEquals(45, ask("app-mode", null));
        assertTrue(ConfigProvider.appModeEnabled(context));

        // An empty picked set turns app mode off again.
        ChargeSettings.setApps(context, Set.of());
        assertEquals(-1, ask("app-mode", null));
        ChargeSettings.useStockGames(context);
        // The direct thresholdFor call follows the same rules: 45 in stock mode, -1 once charging
        // is disabled.
        assertEquals(45, ConfigProvider.thresholdFor(context, "com.game.one"));
        ChargeSettings.setEnabled(context, false);
        assertEquals(-1, ConfigProvider.thresholdFor(context, "com.game.one"));
    }

    @Test
    public void foreignCallerIsRefused() {
        // Charging is enabled first, so the -1 below comes from the foreign uid rather than from
        // the disabled state.
        ChargeSettings.setEnabled(context, true);
        ShadowBinder.setCallingUid(context.getApplicationInfo().uid + 1);
        assertThrows(SecurityException.class, () -> ask("decision", "com.game.one"));
        // thresholdFor answers -1 instead of throwing when the caller is foreign.
        assertEquals(-1, ConfigProvider.thresholdFor(context, "com.game.one"));
        ContentValues values = new ContentValues();
        values.put("message", "x");
        assertThrows(SecurityException.class,
                () -> resolver.insert(ConfigProvider.LOG_URI, values));
    }

    @Test
    public void badUrisAndArgumentsAreRejected() {
        // In order: an unknown path, a malformed package, a missing package, an argument given
        // where none is taken, and a projection that is refused.
        assertThrows(IllegalArgumentException.class, () -> ask("other", "com.game.one"));
        assertThrows(IllegalArgumentException.class, () -> ask("decision", "not a package"));
        assertThrows(IllegalArgumentException.class, () -> ask("decision", null));
        assertThrows(IllegalArgumentException.class, () -> ask("app-mode", "com.game.one"));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.parse(BASE + "decision"), new String[] {"min_percent"}, null,
                new String[] {"com.game.one"}, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(Uri.parse(BASE + "decision"), new ContentValues()));
        // 19 is one below the accepted minimum of 20.
        assertFalse(ChargeSettings.setPercent(context, 19));
    }

    @Test
    public void logShowsEntriesOnOneLine() {
        // The newline inside the message becomes a space, keeping one entry per line.
        DiagnosticLog.info(context, "first\nentry");
        // A throwable is appended after " | " as its class name and message.
        DiagnosticLog.warn(context, "second", new IllegalStateException("cause"));
        // split drops the empty string after the final newline, so two entries give two lines.
        String[] lines = ConfigProvider.readLog(context).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains("[I]") && lines[0].endsWith(": first entry"));
        assertTrue(lines[1], lines[1].contains("[W]") && lines[1].contains("second | "
                + IllegalStateException.class.getName() + ": cause"));
    }

    @Test
    public void trimKeepsNewestWholeLinesUnder64KiB() {
        // "é" takes 2 bytes in UTF-8, so each entry exceeds 1400 bytes and 80 of them pass 112000
        // bytes, well over the 65536-byte cap, which forces a trim.
        for (int i = 0; i < 80; i++) DiagnosticLog.info(context, i + " " + "é".repeat(700));
        DiagnosticLog.info(context, "newest");
        String log = ConfigProvider.readLog(context);
        int size = log.getBytes(StandardCharsets.UTF_8).length;
        assertTrue(size <= 64 * 1024);
        // The lower bound shows the trim keeps as many recent lines as fit rather than emptying
        // the log.
        assertTrue(size > 60 * 1024);
        // Starting with a date means the text begins at a whole line and not inside a cut entry.
        assertTrue(log.matches("(?s)\\d{4}-\\d\\d-\\d\\d .*") && log.endsWith(": newest\n"));
        // The space before the 0 keeps entries 10, 20 and so on from matching, so only entry 0 is
        // checked as dropped.
        assertFalse(log.contains(" 0 é"));
        // The text returned has exactly as many bytes as the stored file.
        assertEquals(size, new File(context.getFilesDir(), "diagnostic.log").length());
    }
}
