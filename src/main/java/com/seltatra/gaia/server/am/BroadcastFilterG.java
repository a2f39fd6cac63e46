/*
 * Copies a receiver's IntentFilter and ties it to the ReceiverListG that deliveries go to, plus
 * the owning package, calling package, uid and user.
 */
package com.seltatra.gaia.server.am;

import android.content.IntentFilter;

/** A registered receiver's filter. */
final class BroadcastFilterG extends IntentFilter {

    final ReceiverListG receiverList;
    final String packageName;
    final String callerPackage;
    final int owningUid;
    final int owningVuserId;

    BroadcastFilterG(IntentFilter filter, ReceiverListG receiverList, String packageName, String callerPackage, int owningUid, int owningVuserId) {
        // The IntentFilter copy constructor copies actions, categories and data, so later changes
        // to filter do not reach this one.
        super(filter);
        this.receiverList = receiverList;
        this.packageName = packageName;
        this.callerPackage = callerPackage;
        this.owningUid = owningUid;
        this.owningVuserId = owningVuserId;
    }
}
