/*
 * Holds the state of one broadcast while it is delivered: who sent it, the intent, the list of
 * receivers, and a result (code, data, extras, abort) that is changed as delivery goes on. The
 * fields nextReceiver, state, receiverTime, receiver and the cur* fields describe the receiver
 * being served now. The record extends Binder, so it can itself be passed as an IBinder token in
 * binder calls.
 */
package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.client.stub.GuestIntentReceiver;

import java.util.List;

/** One broadcast on its way to its receivers (BroadcastFilterG or manifest ResolveInfo). */
final class BroadcastRecord extends Binder {

    /**
     * These are the values of the state field.
     */
    static final int IDLE = 0;
    static final int APP_RECEIVE = 1;
    static final int CALL_IN_RECEIVE = 2;

    final BroadcastQueue queue;
    final Intent intent;
    final ProcessRecordG callerApp;
    final String callerPackage;
    final int callingPid;
    final int callingUid;
    final String resolvedType;
    /**
     * A raw List, because it holds two kinds of element; code that reads it must check each
     * element's type before casting it.
     */
    final List receivers;
    final GuestIntentReceiver resultTo;
    final boolean ordered;
    final boolean sticky;
    final boolean initialSticky;
    final int userId;
    final boolean timeoutExempt;
    /**
     * The result fields start with the values given to the constructor and, unlike the fields
     * above, can be changed after construction.
     */
    int resultCode;
    String resultData;
    Bundle resultExtras;
    boolean resultAbort;
    /**
     * Index into receivers of the next receiver to deliver to.
     */
    int nextReceiver;
    int state;
    long receiverTime;
    /** The binder that answers finishReceiver for the current receiver. */
    IBinder receiver;
    BroadcastFilterG curFilter;
    ProcessRecordG curApp;
    ActivityInfo curReceiver;

    BroadcastRecord(BroadcastQueue queue, Intent intent, ProcessRecordG callerApp, String callerPackage, int callingPid, int callingUid,
                    String resolvedType, List receivers, GuestIntentReceiver resultTo, int resultCode, String resultData, Bundle resultExtras,
                    boolean ordered, boolean sticky, boolean initialSticky, int userId, boolean timeoutExempt) {
        this.queue = queue;
        this.intent = intent;
        this.callerApp = callerApp;
        this.callerPackage = callerPackage;
        this.callingPid = callingPid;
        this.callingUid = callingUid;
        this.resolvedType = resolvedType;
        this.receivers = receivers;
        this.resultTo = resultTo;
        this.resultCode = resultCode;
        this.resultData = resultData;
        this.resultExtras = resultExtras;
        this.ordered = ordered;
        this.sticky = sticky;
        this.initialSticky = initialSticky;
        this.userId = userId;
        this.timeoutExempt = timeoutExempt;
    }

    @Override
    public String toString() {
        // A null receivers list is shown as 0 receivers instead of throwing.
        return "BroadcastRecord{" + intent.getAction() + " u" + userId + " receivers=" + (receivers == null ? 0 : receivers.size()) + "}";
    }
}
