package com.seltatra.gaia.server.am;

import android.util.ArraySet;

/** The connections of one client process to one binding of a service. */
final class AppBindRecord {

    final ServiceRecordG service;
    final IntentBindingRecord intent;
    /**
     * The process that bound: one record per client process per binding.
     */
    final ProcessRecordG client;
    final ArraySet<ConnectionRecord> connections = new ArraySet<>();

    AppBindRecord(ServiceRecordG service, IntentBindingRecord intent, ProcessRecordG client) {
        this.service = service;
        this.intent = intent;
        this.client = client;
    }
}
