/*
 * Tracks one guest service: the stub slot (vpid) chosen for it, the process once attachProcess
 * succeeds, start requests numbered with increasing ids, and its bindings. Bindings form a
 * two-level tree. There is one IntentBindingRecord for each distinct intent, compared with
 * FilterComparison, and inside it one AppBindRecord for each client process. retrieveAppBinding
 * creates both levels when needed. The record extends Binder, so it can itself serve as the
 * service's IBinder token.
 */
package com.seltatra.gaia.server.am;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.ArrayMap;

import java.util.ArrayList;

/** A guest service; the record is its token. */
public class ServiceRecordG extends Binder {

    final ServiceInfo serviceInfo;
    final int vpid;
    ProcessRecordG app;
    long createRealTime;
    long lastActivity;
    boolean startRequested;
    boolean destroying;
    int foregroundId;
    Notification foregroundNoti;
    /**
     * Start ids begin at 1. getLastStartId returns 0 until the first makeNextStartId call, which
     * returns 1.
     */
    private int lastStartId;
    final ArrayMap<Intent.FilterComparison, IntentBindingRecord> bindings = new ArrayMap<>();
    /** Connections by the client's callback binder. */
    final ArrayMap<IBinder, ArrayList<ConnectionRecord>> connections = new ArrayMap<>();
    final ArrayList<StartArgs> pendingStarts = new ArrayList<>();

    ServiceRecordG(ServiceInfo serviceInfo, int vpid) {
        this.serviceInfo = serviceInfo;
        this.vpid = vpid;
    }

    int makeNextStartId() {
        return ++lastStartId;
    }

    int getLastStartId() {
        return lastStartId;
    }

    boolean hasAutoCreateConnections() {
        for (int i = connections.size() - 1; i >= 0; i--) {
            for (ConnectionRecord cr : connections.valueAt(i)) {
                // Returns true if any connection in any callback's list has the auto-create bit
                // set.
                if ((cr.flags & 1) != 0) { // BIND_AUTO_CREATE
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs this service in app, which must be bound. */
    boolean attachProcess(ProcessRecordG app) {
        // An unbound process is refused, and the app field keeps its previous value.
        if (!app.isBound()) {
            return false;
        }
        this.app = app;
        return true;
    }

    AppBindRecord retrieveAppBinding(Intent intent, ProcessRecordG app) {
        // FilterComparison ignores extras. Two intents that differ only in extras therefore share
        // one IntentBindingRecord.
        Intent.FilterComparison filter = new Intent.FilterComparison(intent);
        IntentBindingRecord i = bindings.get(filter);
        if (i == null) {
            i = new IntentBindingRecord(this, filter);
            bindings.put(filter, i);
        }
        // ProcessRecordG does not override equals, so each client process record, by identity,
        // gets its own AppBindRecord within this intent binding.
        AppBindRecord a = i.apps.get(app);
        if (a == null) {
            a = new AppBindRecord(this, i, app);
            i.apps.put(app, a);
        }
        return a;
    }

    @Override
    public String toString() {
        return "ServiceRecordG{" + serviceInfo.packageName + "/" + serviceInfo.name + " vpid=" + vpid + "}";
    }

    static final class StartArgs {
        final int id;
        final ServiceRecordG record;
        final Intent intent;

        StartArgs(int id, ServiceRecordG record, Intent intent) {
            this.id = id;
            this.record = record;
            this.intent = intent;
        }

        @Override
        public String toString() {
            return "StartArgs{id=" + id + " " + intent + "}";
        }
    }
}
