package com.seltatra.gaia.server;

import android.os.IBinder;

/** A named binder service of the engine, initialized on first use. */
public interface IGaiaService {

    String getName();

    IBinder getBinder();

    /**
     * Callers run it before handing out the binder.
     */
    void ensureInitialized();
}
