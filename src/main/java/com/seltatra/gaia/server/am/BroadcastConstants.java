package com.seltatra.gaia.server.am;

/** How long a receiver of an ordered broadcast may take before the queue passes it over. */
final class BroadcastConstants {

    /**
     * foregroundTimeout returns 10 s and backgroundTimeout returns 60 s.
     */
    private static final long FOREGROUND_TIMEOUT_MS = 10 * 1000;
    private static final long BACKGROUND_TIMEOUT_MS = 60 * 1000;

    private BroadcastConstants() {
    }

    static long foregroundTimeout() {
        return FOREGROUND_TIMEOUT_MS;
    }

    static long backgroundTimeout() {
        return BACKGROUND_TIMEOUT_MS;
    }
}
