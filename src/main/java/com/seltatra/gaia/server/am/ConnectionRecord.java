/*
 * Links one client's bind callback to the AppBindRecord it joined and, when there is one, the
 * activity that bound, along with the bind flags.
 */
package com.seltatra.gaia.server.am;

import com.seltatra.gaia.client.stub.GuestCallback;

/** One bindService of a client. */
final class ConnectionRecord {

    final AppBindRecord binding;
    final ActivityRecordG activity;
    final GuestCallback conn;
    /**
     * ServiceRecordG.hasAutoCreateConnections reads bit 1 of these flags as BIND_AUTO_CREATE.
     */
    final int flags;
    boolean serviceDead;

    ConnectionRecord(AppBindRecord binding, ActivityRecordG activity, GuestCallback conn, int flags) {
        this.binding = binding;
        this.activity = activity;
        this.conn = conn;
        this.flags = flags;
    }
}
