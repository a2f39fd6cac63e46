/*
 * Reaches the hidden target of a PendingIntent, the IIntentSender record the system keeps for it,
 * through one static helper in a nested Util class.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.app.PendingIntent;
import android.content.IIntentSender;

public final class PendingIntentCompat2 {

    private PendingIntentCompat2() {
    }

    public static final class Util {

        private Util() {
        }

        /** The PendingIntent's hidden target: the system's record of it. */
        public static IIntentSender getMTarget(PendingIntent pendingIntent) {
            return pendingIntent.getTarget();
        }
    }
}
