package com.seltatra.gaia.intent;

import android.content.Intent;

public final class IntentUtils {

    /** Extras the engine adds to an intent on its way; the guest must not see them. */
    private static final String[] ENGINE_EXTRAS = {"GaiaKey@_guest_intent_", "GaiaKey@_vuser_id_"};

    private IntentUtils() {
    }

    /** Makes an intent ready to hand to guest code: the engine's own extras are taken out. */
    public static void prepareForGuest(Intent intent) {
        // Removing a key that is absent does nothing, so an intent the engine never touched passes
        // through unchanged.
        for (String key : ENGINE_EXTRAS) {
            intent.removeExtra(key);
        }
    }
}
