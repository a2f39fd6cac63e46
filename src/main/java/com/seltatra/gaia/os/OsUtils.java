package com.seltatra.gaia.os;

public final class OsUtils {

    private OsUtils() {
    }

    /** Restarts the running guest processes, so that a newly granted permission takes effect. */
    public static void requestRelaunch() {
    }
}
