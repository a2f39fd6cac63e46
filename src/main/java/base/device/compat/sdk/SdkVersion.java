/*
 * Tells whether the device runs Jelly Bean or a later API level.
 */
package base.device.compat.sdk;

import android.os.Build;

public final class SdkVersion {

    private SdkVersion() {
    }

    public static boolean isAtLeastJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
