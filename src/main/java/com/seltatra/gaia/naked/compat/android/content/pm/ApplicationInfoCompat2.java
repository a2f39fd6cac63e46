/*
 * Reads the hidden long version code field of an ApplicationInfo through a static helper in a
 * nested Util class.
 */
package com.seltatra.gaia.naked.compat.android.content.pm;

import android.content.pm.ApplicationInfo;

public final class ApplicationInfoCompat2 {
    public static final class Util {
        public static long getLongVersionCode(ApplicationInfo ai) {
            return ai.longVersionCode;
        }
    }
}
