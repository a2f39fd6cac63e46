package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.os.IBinder;
import android.util.ArrayMap;

/** A service's binding for one intent: the binder the guest published and the apps bound to it. */
final class IntentBindingRecord {

    final ServiceRecordG service;
    /**
     * Key in ServiceRecordG.bindings: intents that filterEquals each other, differing only in
     * extras, share this record.
     */
    final Intent.FilterComparison intent;
    /**
     * One AppBindRecord per client process; removeConnection drops an entry once it has no
     * connections left.
     */
    final ArrayMap<ProcessRecordG, AppBindRecord> apps = new ArrayMap<>();
    IBinder binder;
    boolean requested;
    boolean received;
    boolean hasBound;
    boolean doRebind;

    IntentBindingRecord(ServiceRecordG service, Intent.FilterComparison intent) {
        this.service = service;
        this.intent = intent;
    }
}
