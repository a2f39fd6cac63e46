package com.seltatra.gaia.server;

/** The engine's system service: its holder is readied before the activity manager starts. It has no init of its own. */
public final class GaiaSystemService {

    /**
     * No binder and no init: ensureReady on it only sets the flag.
     */
    private static final ServiceHolder sService = new ServiceHolder("system", null, null);

    private GaiaSystemService() {
    }

    public static BaseServiceHolder getServiceHolder() {
        return sService;
    }
}
