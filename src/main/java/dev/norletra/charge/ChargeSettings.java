/*
 * Reads and writes the charge preferences enabled, min_percent, custom_apps and allowed_apps in
 * the private "charge" SharedPreferences file. read checks every value and returns all defaults
 * for any malformed entry or runtime exception. Each setter commits synchronously and, only on
 * success, notifies ConfigProvider.APP_MODE so watchers re-read the config.
 */
package dev.norletra.charge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ChargeSettings {
    static final String HOST_PACKAGE = "com.vivo.gamecube";

    final boolean enabled, customApps;
    final int percent;

    private ChargeSettings(boolean enabled, boolean customApps, int percent,
            Set<String> apps) {
        this.enabled = enabled;
        this.customApps = customApps;
        this.percent = percent;
        // Copied into an unmodifiable set, so later changes to the caller's set do not show
        // through.
        this.apps = Collections.unmodifiableSet(new HashSet<>(apps));
    }

    static ChargeSettings read(Context context) {
        try {
            Map<String, ?> all = prefs(context).getAll();
            Object percentValue = all.get("min_percent");
            // A missing key gives the default 20; a key present with null or a non-Integer value
            // becomes -1 and fails validation, so a stored string "30" yields defaults.
            int percent = percentValue == null && !all.containsKey("min_percent")
                    ? ChargePolicy.DEFAULT_PERCENT
                    : (percentValue instanceof Integer value ? value : -1);
            if (!ChargePolicy.validThreshold(percent)) return defaults();
            Set<String> apps = new HashSet<>();
            Object packages = all.get("allowed_apps");
            // Invalid entries in the set are dropped one by one, but a value of another type under
            // this key rejects all settings.
            if (packages instanceof Set<?> values) {
                for (Object value : values) {
                    if (value instanceof String packageName
                            && ChargePolicy.validPackage(packageName))
                        apps.add(packageName);
                }
            } else if (all.containsKey("allowed_apps")) return defaults();
            // custom_apps, when present, must be a Boolean; enabled of any other type just reads
            // as false.
            if (all.containsKey("custom_apps")
                    && !(all.get("custom_apps") instanceof Boolean)) return defaults();
            return new ChargeSettings(Boolean.TRUE.equals(all.get("enabled")),
                    Boolean.TRUE.equals(all.get("custom_apps")), percent, apps);
        } catch (RuntimeException ignored) {
            return defaults();
        }
    }

    static boolean setEnabled(Context context, boolean value) {
        return save(context, prefs(context).edit().putBoolean("enabled", value));
    }

    static boolean setPercent(Context context, int value) {
        // Out-of-range values are refused before anything is written.
        return ChargePolicy.validThreshold(value) && save(context,
                prefs(context).edit().putInt("min_percent", value));
    }

    final Set<String> apps;

    static boolean setApps(Context context, Set<String> values) {
        // Saving a list always switches to custom mode as well.
        return save(context, prefs(context).edit()
                .putBoolean("custom_apps", true)
                .putStringSet("allowed_apps", new HashSet<>(values)));
    }

    /** Switches back to the stock game list without deleting the saved app list. */
    static boolean useStockGames(Context context) {
        return save(context, prefs(context).edit().putBoolean("custom_apps", false));
    }

    /**
     * commit() writes synchronously; the APP_MODE change is notified only after a successful
     * write, and false is returned otherwise.
     */
    private static boolean save(Context context, SharedPreferences.Editor editor) {
        if (!editor.commit()) return false;
        context.getContentResolver().notifyChange(ConfigProvider.APP_MODE, null, 0);
        return true;
    }

    /**
     * Disabled, stock game list, 20 percent and no apps.
     */
    private static ChargeSettings defaults() {
        return new ChargeSettings(false, false, ChargePolicy.DEFAULT_PERCENT,
                Collections.emptySet());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("charge", Context.MODE_PRIVATE);
    }
}
