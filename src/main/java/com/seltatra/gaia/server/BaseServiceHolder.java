/*
 * Gives GaiaService a public ensureReady that simply runs its one-time init through
 * ensureInitialized.
 */
package com.seltatra.gaia.server;

import android.os.IBinder;

public abstract class BaseServiceHolder extends GaiaService {

    protected BaseServiceHolder(String name, IBinder binder, Runnable init) {
        super(name, binder, init);
    }

    public void ensureReady() {
        ensureInitialized();
    }
}
