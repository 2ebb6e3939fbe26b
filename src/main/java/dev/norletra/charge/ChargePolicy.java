/*
 * Pure rules for package names, thresholds, main-display detection, per-app threshold selection
 * and battery eligibility, shared by the watcher and the settings code.
 */
package dev.norletra.charge;

import java.util.Set;
import java.util.regex.Pattern;

/** Pure charge policy without Android API. */
final class ChargePolicy {
    static final int DENIED = -1;
    static final int DEFAULT_PERCENT = 20;
    static final int MIN_PERCENT = 20;
    static final int MAX_PERCENT = 100;
    /**
     * Needs at least two dot-separated segments that each start with a letter: a.b passes, while
     * a, a..b and 1a.b fail.
     */
    private static final Pattern PACKAGE =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(?:[.][A-Za-z][A-Za-z0-9_]*)+");

    static boolean validPackage(String value) {
        return value != null && value.length() <= 255 && PACKAGE.matcher(value).matches();
    }

    static boolean validThreshold(int value) {
        return value >= MIN_PERCENT && value <= MAX_PERCENT;
    }

    static boolean sameForeground(String selected, String current) {
        return validPackage(selected) && selected.equals(current);
    }

    static boolean onMainDisplay(boolean focused, boolean running, int displayId,
            int taskUser, int currentUser) {
        return focused && running && displayId == 0 && taskUser == currentUser;
    }

    /**
     * DENIED unless enabled, the package and percent are valid and customApps equals appMode; in
     * custom mode the package must also be in the set.
     */
    static int thresholdFor(boolean enabled, boolean customApps, boolean appMode,
            Set<String> packages, String packageName, int percent) {
        if (!enabled || !validPackage(packageName) || !validThreshold(percent)) return DENIED;
        if (customApps != appMode) return DENIED;
        return customApps && (packages == null || !packages.contains(packageName)) ? DENIED : percent;
    }

    /**
     * Cross-multiplied in long so large values cannot overflow; level 39 of scale 200 at 20
     * percent gives 3900 < 4000, so not eligible.
     */
    static boolean eligible(int level, int scale, boolean goodConnectedAcOrUsb, int percent) {
        // Reaching the threshold exactly qualifies.
        return goodConnectedAcOrUsb && validThreshold(percent) && scale > 0 && level >= 0
                && level <= scale && (long) level * 100L >= (long) scale * percent;
    }

    private ChargePolicy() {}
}
