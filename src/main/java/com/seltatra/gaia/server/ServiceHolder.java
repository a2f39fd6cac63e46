/*
 * A concrete BaseServiceHolder that passes name, binder and init straight through.
 */
package com.seltatra.gaia.server;

import android.os.IBinder;

public class ServiceHolder extends BaseServiceHolder {

    public ServiceHolder(String name, IBinder binder, Runnable init) {
        super(name, binder, init);
    }
}
