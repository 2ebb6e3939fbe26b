/*
 * Opens SettingsActivity through Robolectric's activity controller, acts on its package-visible
 * controls, and checks each effect by reading ChargeSettings back, so every test covers both the
 * view wiring and the stored result. Each test starts from default settings: off, 20 percent and
 * stock games. Launchable apps are registered with the shadow package manager before the screen
 * opens, because the app list is built only in onCreate.
 */
package dev.norletra.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.github.ralvinor.iqoo_direct_charge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Set;

/** Job 6: the settings screen, each change seen through ChargeSettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SettingsActivity open() {
        // setup runs the lifecycle through resume, so onResume has already filled the log view.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void switchTurnsChargingOnAndOff() {
        SettingsActivity screen = open();
        assertFalse(screen.enabled.isChecked());
        // performClick toggles the switch, which fires its change listener and saves.
        screen.enabled.performClick();
        assertTrue(ChargeSettings.read(context).enabled);
        screen.enabled.performClick();
        assertFalse(ChargeSettings.read(context).enabled);
    }

    @Test
    public void percentOutOfRangeOrEmptyIsRefusedWithAMessage() {
        SettingsActivity screen = open();
        assertEquals("20", screen.percent.getText().toString());
        // "" fails to parse and becomes -1, while 19 and 101 fall outside 20 to 100. Each is
        // refused and leaves the stored 20 in place.
        for (String entry : new String[] {"", "19", "101"}) {
            screen.percent.setText(entry);
            screen.savePercent.performClick();
            assertNotNull(entry, screen.percent.getError());
            assertEquals(20, ChargeSettings.read(context).percent);
        }
        screen.percent.setText("45");
        screen.savePercent.performClick();
        // A valid value clears the error left by the last refusal.
        assertEquals(null, screen.percent.getError());
        assertEquals(45, ChargeSettings.read(context).percent);
    }

    @Test
    public void pickedAppsAreSavedAndShownAgain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each package gets a main activity plus a MAIN/LAUNCHER filter, so queryIntentActivities
        // in launchableApps finds it.
        for (String app : new String[] {"com.example.video", "com.example.maps"}) {
            ComponentName main = new ComponentName(app, app + ".Main");
            Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        SettingsActivity screen = open();
        assertTrue(screen.stockGames.isChecked());
        assertEquals(Set.of("com.example.video", "com.example.maps"), screen.apps.keySet());
        // One box click both switches to picked apps and saves the set.
        screen.apps.get("com.example.video").performClick();
        ChargeSettings saved = ChargeSettings.read(context);
        assertTrue(saved.customApps);
        assertEquals(Set.of("com.example.video"), saved.apps);

        // A new screen reads the stored state, showing the saved mode and ticks.
        screen = open();
        assertTrue(screen.pickedApps.isChecked());
        assertTrue(screen.apps.get("com.example.video").isChecked());
        assertFalse(screen.apps.get("com.example.maps").isChecked());
        // Stock mode keeps the picked set stored for later.
        screen.stockGames.performClick();
        assertFalse(ChargeSettings.read(context).customApps);
        assertEquals(Set.of("com.example.video"), ChargeSettings.read(context).apps);
    }

    @Test
    public void logIsShownAndExported() {
        // The entry is written before the screen opens, so onResume shows it.
        DiagnosticLog.info(context, "Sent stock sidebar request");
        SettingsActivity screen = open();
        assertTrue(screen.log.getText().toString().contains("Sent stock sidebar request"));
        screen.export.performClick();
        // The export starts a chooser that wraps an ACTION_SEND carrying the log text.
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Sent stock sidebar request"));
    }

    @Test
    public void moduleDescriptionIsShown() {
        SettingsActivity screen = open();
        assertEquals(context.getString(R.string.module_description),
                screen.description.getText().toString());
        assertTrue(screen.description.getText().toString().startsWith("Turns on the stock"));
        // Index 0 is the start drawable set in onCreate.
        assertNotNull(screen.description.getCompoundDrawablesRelative()[0]);
        assertEquals("iQOO Direct Charge", screen.getTitle().toString());
    }
}
