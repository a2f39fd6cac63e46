/*
 * Holds the BroadcastFilterG entries registered through one GuestIntentReceiver, together with the
 * registering process, pid, uid and user. When that binder dies, binderDied clears linkedToDeath
 * and asks the owning service to unregister the receiver.
 */
package com.seltatra.gaia.server.am;

import android.content.IntentFilter;
import android.os.IBinder;

import com.seltatra.gaia.client.stub.GuestIntentReceiver;

import java.util.ArrayList;

/** The filters registered for one receiver binder. */
final class ReceiverListG extends ArrayList<BroadcastFilterG> implements IBinder.DeathRecipient {

    final GuestActivityManagerService owner;
    final GuestIntentReceiver receiver;
    final ProcessRecordG app;
    final int pid;
    final int uid;
    final int userId;
    /**
     * The broadcast now being delivered to this receiver, or null if there is none.
     */
    BroadcastRecord curBroadcast;
    boolean linkedToDeath;

    ReceiverListG(GuestActivityManagerService owner, GuestIntentReceiver receiver, ProcessRecordG app, int pid, int uid, int userId) {
        this.owner = owner;
        this.receiver = receiver;
        this.app = app;
        this.pid = pid;
        this.uid = uid;
        this.userId = userId;
    }

    /**
     * A linear scan that compares each registered filter with filterEquals.
     */
    boolean containsFilter(IntentFilter filter) {
        for (BroadcastFilterG f : this) {
            if (IntentFilter.filterEquals(f, filter)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void binderDied() {
        linkedToDeath = false;
        owner.unregisterReceiver(receiver);
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality and hash replace ArrayList's content-based ones. Otherwise the hash
        // would change whenever a filter is added, and this list would be lost from sets such as
        // ProcessRecordG.receivers.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
