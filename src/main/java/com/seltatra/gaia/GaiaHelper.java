/*
 * Constants shared across the engine: the host and helper package names, the class names of the
 * host's pending-intent shell components and a concurrency limit, plus a log-tag builder and the
 * host's ABI list, whose bitness test sets IS_32BIT once at class load.
 */
package com.seltatra.gaia;

import android.Manifest;
import android.os.Build;

public final class GaiaHelper {

    public static final String HOST_PACKAGE = "com.app.calculator.vault.hider";
    public static final String HELPER_PACKAGE = "com.calculator.vault.hider.hider32helper";

    /** Granting this permission only takes effect in guest processes started after the grant. */
    public static final String RELAUNCH_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static final String PENDING_RECEIVER_CLASS = "com.seltatra.gaia.client.stub.ShellPendingReceiver";
    public static final String PENDING_ACTIVITY_CLASS = "com.seltatra.gaia.client.stub.ShellPendingActivity";
    public static final String PENDING_SERVICE_CLASS = "com.seltatra.gaia.client.stub.ShellPendingService";

    /** The host's bitness, read from the same ABI list that getHostAbis returns. */
    public static final boolean IS_32BIT = !is64BitAbiList(getHostAbis());

    public static final class Limits {
        public static final int MAX_CONCURRENT_INSTALLS = 2;
    }

    private GaiaHelper() {
    }

    /**
     * Prefixes the simple class name, so ErrorReporter gets the tag Gaia.ErrorReporter.
     */
    public static String getTag(Class<?> cls) {
        return "Gaia." + cls.getSimpleName();
    }

    public static String[] getHostAbis() {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * True as soon as one entry is 64-bit: [arm64-v8a, armeabi-v7a] gives true, [armeabi-v7a,
     * armeabi] gives false.
     */
    private static boolean is64BitAbiList(String[] abis) {
        for (String abi : abis) {
            if (abi.endsWith("64") || abi.equals("arm64-v8a")) {
                return true;
            }
        }
        return false;
    }
}
