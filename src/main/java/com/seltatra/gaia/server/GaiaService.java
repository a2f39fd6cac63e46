/*
 * Pairs a service name with its binder and an optional init runnable, and runs that runnable at
 * most once, on the first ensureInitialized call.
 */
package com.seltatra.gaia.server;

import android.os.IBinder;

public class GaiaService implements IGaiaService {

    private final String name;
    private final IBinder binder;
    private final Runnable init;
    private boolean initialized;

    public GaiaService(String name, IBinder binder, Runnable init) {
        this.name = name;
        this.binder = binder;
        this.init = init;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IBinder getBinder() {
        return binder;
    }

    /** Runs the init runnable once; later calls, and calls from other threads, wait for it. */
    @Override
    public synchronized void ensureInitialized() {
        // The flag is set before init runs, so a nested call from init on the same thread returns
        // at once, and an init that throws is never run again.
        if (!initialized) {
            initialized = true;
            if (init != null) {
                init.run();
            }
        }
    }
}
