package com.seltatra.gaia.client.system;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seltatra.gaia.client.ClientManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Apps of the host system the engine treats apart. */
public final class SystemAppHelper {
    /** Google's framework apps: always installed from the system's own copy. */
    private static final Set<String> FRAMEWORK_APPS = new HashSet<>(Arrays.asList(
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending"));

    private SystemAppHelper() {
    }

    /**
     * A name check against a fixed set only; the app need not be installed.
     */
    public static boolean isFrameworkApp(String pkgName) {
        return FRAMEWORK_APPS.contains(pkgName);
    }

    /** The package is installed in the host system as a system app. */
    public static boolean isSystemApp(String pkgName) {
        try {
            ApplicationInfo ai = ClientManager.get().getPackageManager().getApplicationInfo(pkgName, 0);
            // FLAG_SYSTEM stays set for updated system apps. A package that is not installed is
            // not a system app.
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
