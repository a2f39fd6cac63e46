package com.seltatra.gaia.client.core;

import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

/** The host's link to the 32/64-bit helper app. */
public final class ClientCore {
    /**
     * Volatile: set by whichever thread calls startHelper, read by any.
     */
    private static volatile boolean helperStarted;

    private ClientCore() {
    }

    /** Starts the helper's process by calling its provider (again when force, even if it answered before). */
    public static void startHelper(boolean force) {
        // Once the provider has answered, later calls skip the round trip unless force is set.
        if (helperStarted && !force) {
            return;
        }
        try {
            // Any non-null Bundle counts as started. A null answer or a thrown RuntimeException
            // leaves the flag false, so the next call tries again.
            helperStarted = ClientManager.get().getContext().getContentResolver()
                    .call(Gaia32bit64bitProvider.MIRROR_URI, Gaia32bit64bitProvider.METHOD_START, null, null) != null;
        } catch (RuntimeException e) {
            helperStarted = false;
        }
    }

    public static boolean isHelperStarted() {
        return helperStarted;
    }
}
