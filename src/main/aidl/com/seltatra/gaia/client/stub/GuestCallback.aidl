package com.seltatra.gaia.client.stub;

/** A guest's service connection. */
interface GuestCallback {
    void connected(in ComponentName name, IBinder service, boolean dead);
}
