package com.seltatra.gaia.server;

import android.os.IBinder;

public class GaiaService implements IGaiaService {

    private final String name;
    private final IBinder binder;
    private Runnable init;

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
        Runnable r = init;
        init = null;
        if (r != null) {
            r.run();
        }
    }
}
