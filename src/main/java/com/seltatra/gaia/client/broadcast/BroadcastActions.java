/*
 * Classifies broadcast action strings into four fixed sets: system-only, no longer sendable by
 * apps, delivered to background manifest receivers, and registered-receiver-only. Each query is a
 * plain set lookup, so an unknown action is false for all four. The sets overlap: boot completed
 * is both protected and background-included, and screen on/off, time tick and battery changed are
 * both protected and registered-only.
 */
package com.seltatra.gaia.client.broadcast;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Broadcast actions the activity manager treats specially. */
public final class BroadcastActions {

    /** Only the system may send these. */
    private static final Set<String> PROTECTED = new HashSet<>(Arrays.asList(
            Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_FULLY_REMOVED,
            Intent.ACTION_PACKAGE_CHANGED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_RESTARTED,
            Intent.ACTION_PACKAGE_DATA_CLEARED, Intent.ACTION_PACKAGE_FIRST_LAUNCH, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT,
            Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_TIME_TICK, Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE));

    /** Apps are no longer allowed to send these. */
    private static final Set<String> RESTRICTED = new HashSet<>(Arrays.asList(
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    /** Delivered to manifest receivers of apps in the background too. */
    private static final Set<String> INCLUDE_BACKGROUND = new HashSet<>(Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_LOCALE_CHANGED));

    /** Only registered receivers get these. */
    private static final Set<String> REGISTERED_ONLY = new HashSet<>(Arrays.asList(
            Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_TIME_TICK,
            Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_CONFIGURATION_CHANGED));

    private BroadcastActions() {
    }

    /**
     * A null action returns false, since a HashSet lookup accepts null.
     */
    public static boolean isProtectedBroadcast(String action) {
        return PROTECTED.contains(action);
    }

    public static boolean isRestrictedBroadcast(String action) {
        return RESTRICTED.contains(action);
    }

    public static boolean isIncludeBackgroundAction(String action) {
        return INCLUDE_BACKGROUND.contains(action);
    }

    /**
     * Configuration changed is in this set but not in PROTECTED, so isProtectedBroadcast is false
     * for it.
     */
    public static boolean isRegisteredOnlyAction(String action) {
        return REGISTERED_ONLY.contains(action);
    }
}
