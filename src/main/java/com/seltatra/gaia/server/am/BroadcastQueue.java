/*
 * Holds two lists of BroadcastRecords, filled by the enqueue and replace methods and drained by
 * processNextBroadcast, which the handler runs after scheduleBroadcasts. Only the head of
 * orderedBroadcasts is ever in flight: its state tells whether a registered receiver, a manifest
 * receiver's process or nobody holds it. finishReceiver sets it back to IDLE, after which the loop
 * continues or is rescheduled. One posted timeout and one pendingBroadcast slot are shared by all
 * ordered broadcasts.
 */
package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.stub.GuestIntentReceiver;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.GProcessSupervisorProvider;

import java.util.ArrayList;

/**
 * Delivers broadcasts. A parallel broadcast goes to all its registered receivers at once; an ordered
 * one (and every one with manifest receivers) to one receiver at a time, each answered by
 * finishReceiver or passed over after the queue's timeout; then the result goes to resultTo.
 * Everything runs under the service's lock.
 */
final class BroadcastQueue {

    private static final String TAG = GaiaHelper.getTag(BroadcastQueue.class);

    final GuestActivityManagerService service;
    final Handler handler;
    final String queueName;
    final long timeoutPeriod;
    final boolean delayBehindServices;
    final ArrayList<BroadcastRecord> parallelBroadcasts = new ArrayList<>();
    final ArrayList<BroadcastRecord> orderedBroadcasts = new ArrayList<>();
    /** The ordered broadcast whose current manifest receiver waits for its process to bind. */
    BroadcastRecord pendingBroadcast;
    /**
     * Merges repeated scheduleBroadcasts calls into one post until that run starts.
     */
    private boolean broadcastsScheduled;
    /**
     * Only one timeout runnable is posted at a time; broadcastTimeout re-arms it when the current
     * receiver started later.
     */
    private boolean timeoutScheduled;
    /**
     * processNext passes true so the posted run clears broadcastsScheduled.
     */
    private final Runnable processNext = () -> processNextBroadcast(true);
    private final Runnable timeout = this::broadcastTimeout;

    BroadcastQueue(GuestActivityManagerService service, Handler handler, String queueName, long timeoutPeriod, boolean delayBehindServices) {
        this.service = service;
        this.handler = handler;
        this.queueName = queueName;
        this.timeoutPeriod = timeoutPeriod;
        this.delayBehindServices = delayBehindServices;
    }

    void enqueueParallelBroadcast(BroadcastRecord r) {
        parallelBroadcasts.add(r);
    }

    void enqueueOrderedBroadcast(BroadcastRecord r) {
        orderedBroadcasts.add(r);
    }

    BroadcastRecord replaceParallelBroadcast(BroadcastRecord r) {
        return replaceBroadcast(parallelBroadcasts, r, 0);
    }

    /** The ordered broadcast in flight (index 0) is never replaced. */
    BroadcastRecord replaceOrderedBroadcast(BroadcastRecord r) {
        return replaceBroadcast(orderedBroadcasts, r, 1);
    }

    private static BroadcastRecord replaceBroadcast(ArrayList<BroadcastRecord> list, BroadcastRecord r, int first) {
        // Scans newest to oldest down to index first and puts r in place of the first record of
        // the same user whose intent is filterEquals; returns the replaced record, or null.
        for (int i = list.size() - 1; i >= first; i--) {
            BroadcastRecord old = list.get(i);
            if (old.userId == r.userId && r.intent.filterEquals(old.intent)) {
                list.set(i, r);
                return old;
            }
        }
        return null;
    }

    void scheduleBroadcasts() {
        if (!broadcastsScheduled) {
            broadcastsScheduled = true;
            handler.post(processNext);
        }
    }

    void processNextBroadcast(boolean fromMsg) {
        // The whole pass runs under the service lock, which broadcastTimeout also takes.
        synchronized (service) {
            // Only the posted run clears the flag; a direct call leaves a pending post counted so
            // no second one is posted.
            if (fromMsg) {
                broadcastsScheduled = false;
            }
            // Parallel records are sent to every receiver at once, non-ordered, and removed; their
            // receivers must all be BroadcastFilterG, as the cast requires.
            while (!parallelBroadcasts.isEmpty()) {
                BroadcastRecord r = parallelBroadcasts.remove(0);
                for (Object target : r.receivers) {
                    deliverToRegisteredReceiver(r, (BroadcastFilterG) target, false);
                }
            }
            while (!orderedBroadcasts.isEmpty()) {
                BroadcastRecord r = orderedBroadcasts.get(0);
                // A non-IDLE head is waiting on a receiver or its process, so the pass stops until
                // that is finished.
                if (r.state != BroadcastRecord.IDLE) {
                    return; // a receiver (or its process) has it
                }
                int count = r.receivers != null ? r.receivers.size() : 0;
                // Done when every receiver had its turn or an abort stuck; a null receiver list
                // counts as 0 and finishes at once.
                if (r.nextReceiver >= count || r.resultAbort) {
                    if (r.resultTo != null) {
                        try {
                            // The final result goes to resultTo as a non-ordered call.
                            performReceive(r.callerApp, r.resultTo, new Intent(r.intent), r.resultCode, r.resultData, r.resultExtras, false, false, r.userId);
                        } catch (RemoteException e) {
                            LogUtils.warnWithThrowable(TAG, "Failure [" + queueName + "] sending broadcast result of " + r.intent, e);
                        }
                    }
                    // The pending timeout belonged to this broadcast, so it is cancelled before
                    // the next head starts.
                    handler.removeCallbacks(timeout);
                    timeoutScheduled = false;
                    orderedBroadcasts.remove(0);
                    continue;
                }
                // nextReceiver moves on before delivery, so a failure or timeout goes to the next
                // receiver instead of retrying this one.
                Object target = r.receivers.get(r.nextReceiver++);
                r.receiverTime = SystemClock.uptimeMillis();
                // The deadline counts from this receiver's start, e.g. uptime 5000 with a 10000 ms
                // period gives 15000; an already posted timeout is left as is.
                if (!r.timeoutExempt) {
                    setBroadcastTimeout(r.receiverTime + timeoutPeriod);
                }
                if (target instanceof BroadcastFilterG) {
                    deliverToRegisteredReceiver(r, (BroadcastFilterG) target, r.ordered);
                    // An ordered send that succeeded leaves this receiver holding the broadcast; a
                    // failed send cleared receiver, so the loop goes on.
                    if (r.receiver != null && r.ordered) {
                        return;
                    }
                    // Reached for non-ordered delivery or a failed send; this undoes
                    // CALL_IN_RECEIVE left by a failed ordered send.
                    r.state = BroadcastRecord.IDLE;
                    continue;
                }
                // Any entry other than a BroadcastFilterG is a manifest receiver given as a
                // ResolveInfo.
                ActivityInfo info = ((ResolveInfo) target).activityInfo;
                // APP_RECEIVE is set before the process start so the head stays blocked while the
                // process comes up.
                r.state = BroadcastRecord.APP_RECEIVE;
                r.curReceiver = info;
                ProcessRecordG app = GProcessSupervisorProvider.startProcessIfNeeded(info);
                if (app == null) {
                    LogUtils.warn(TAG, "Unable to launch app " + info.packageName + " for broadcast " + r.intent);
                    // With no process the receiver is skipped, keeping the current result, and the
                    // loop goes to the next receiver.
                    finishReceiver(r, r.resultCode, r.resultData, r.resultExtras, r.resultAbort, false);
                    continue;
                }
                r.curApp = app;
                if (!app.isBound()) {
                    // sendPendingBroadcasts resumes this broadcast when that process binds.
                    pendingBroadcast = r;
                    return;
                }
                if (processCurBroadcast(r, app)) {
                    return;
                }
                // A failed hand-off is finished like a skipped receiver.
                finishReceiver(r, r.resultCode, r.resultData, r.resultExtras, r.resultAbort, false);
            }
        }
    }

    private void deliverToRegisteredReceiver(BroadcastRecord r, BroadcastFilterG filter, boolean ordered) {
        ReceiverListG rl = filter.receiverList;
        if (ordered) {
            // This binder is what getMatchingOrderedReceiver compares a finishing caller against.
            r.receiver = rl.receiver.asBinder();
            r.curFilter = filter;
            rl.curBroadcast = r;
            r.state = BroadcastRecord.CALL_IN_RECEIVE;
        }
        try {
            performReceive(rl.app, rl.receiver, new Intent(r.intent), r.resultCode, r.resultData, r.resultExtras, ordered, r.initialSticky, r.userId);
        } catch (RemoteException e) {
            LogUtils.warnWithThrowable(TAG, "Failure sending broadcast " + r.intent, e);
            // Undoes the hold but leaves state as CALL_IN_RECEIVE; processNextBroadcast resets it
            // because receiver is now null.
            if (ordered) {
                r.receiver = null;
                r.curFilter = null;
                rl.curBroadcast = null;
            }
        }
    }

    /** Hands the current manifest receiver of r to its bound process. */
    private boolean processCurBroadcast(BroadcastRecord r, ProcessRecordG app) {
        // For a manifest receiver the process's client binder is the one later matched in
        // getMatchingOrderedReceiver.
        r.receiver = app.getGuestClient().asBinder();
        // The intent is pinned to the receiver's component for this send; finishReceiver clears it
        // again.
        r.intent.setComponent(ComponentUtils.toComponentName(r.curReceiver));
        try {
            app.getGuestClient().scheduleReceiver(new Intent(r.intent), r.curReceiver,
                    new PendingResultData(r.resultCode, r.resultData, r.resultExtras, r.ordered, r.receiver, r.intent.getFlags()));
            return true;
        } catch (RemoteException e) {
            LogUtils.warnWithThrowable(TAG, "Failure sending broadcast " + r.intent + " to " + app, e);
            return false;
        }
    }

    void performReceive(ProcessRecordG app, GuestIntentReceiver receiver, Intent intent, int resultCode, String data, Bundle extras,
                        boolean ordered, boolean sticky, int userId) throws RemoteException {
        receiver.performReceive(intent, resultCode, data, extras, ordered, sticky, userId);
    }

    /** Ends the current receiver of r with its result; true when a receiver had it. */
    boolean finishReceiver(BroadcastRecord r, int resultCode, String resultData, Bundle resultExtras, boolean resultAbort, boolean waitForServices) {
        // The old state is read before the reset, so a second finish for the same receiver returns
        // false.
        int state = r.state;
        r.state = BroadcastRecord.IDLE;
        if (r.curFilter != null) {
            r.curFilter.receiverList.curBroadcast = null;
        }
        if (pendingBroadcast == r) {
            pendingBroadcast = null;
        }
        r.receiver = null;
        r.curFilter = null;
        r.curApp = null;
        r.curReceiver = null;
        // Clears the component set for a manifest receiver, so later receivers and the final
        // result see the plain intent.
        r.intent.setComponent(null);
        r.resultCode = resultCode;
        r.resultData = resultData;
        r.resultExtras = resultExtras;
        // An abort sticks only for ordered broadcasts whose intent lacks FLAG_RECEIVER_NO_ABORT.
        r.resultAbort = r.ordered && resultAbort && (r.intent.getFlags() & Intent.FLAG_RECEIVER_NO_ABORT) == 0;
        return state != BroadcastRecord.IDLE;
    }

    /** The ordered broadcast whose current receiver answers to who. */
    BroadcastRecord getMatchingOrderedReceiver(IBinder who) {
        BroadcastRecord r = orderedBroadcasts.isEmpty() ? null : orderedBroadcasts.get(0);
        // Compares by identity with the head's current receiver, so an answer from any other
        // binder gets null.
        return r != null && r.receiver == who ? r : null;
    }

    /** The pending manifest receiver whose process (app) just bound gets its broadcast. */
    boolean sendPendingBroadcasts(ProcessRecordG app) {
        BroadcastRecord r = pendingBroadcast;
        // Only the process the pending receiver waits on counts; any other bound process returns
        // false.
        if (r == null || r.curApp != app) {
            return false;
        }
        pendingBroadcast = null;
        if (!processCurBroadcast(r, app)) {
            finishReceiver(r, r.resultCode, r.resultData, r.resultExtras, r.resultAbort, false);
            // The failed receiver was finished here, so the loop is posted again to move on.
            scheduleBroadcasts();
        }
        return true;
    }

    /** A dead process's current receiver is finished, so the broadcast goes on. */
    void cleanupProcess(ProcessRecordG app) {
        BroadcastRecord r = orderedBroadcasts.isEmpty() ? null : orderedBroadcasts.get(0);
        // Matches when the head waits on that process either as a manifest receiver's process or
        // as the process of its registered receiver.
        if (r != null && r.state != BroadcastRecord.IDLE
                && (r.curApp == app || (r.curFilter != null && r.curFilter.receiverList.app == app))) {
            finishReceiver(r, r.resultCode, r.resultData, r.resultExtras, r.resultAbort, false);
            scheduleBroadcasts();
        }
    }

    private void setBroadcastTimeout(long when) {
        if (!timeoutScheduled) {
            timeoutScheduled = true;
            // postAtTime uses the uptimeMillis clock, the same one receiverTime is taken from.
            handler.postAtTime(timeout, when);
        }
    }

    private void broadcastTimeout() {
        synchronized (service) {
            timeoutScheduled = false;
            BroadcastRecord r = orderedBroadcasts.isEmpty() ? null : orderedBroadcasts.get(0);
            // With nothing in flight the timeout is stale and does nothing.
            if (r == null || r.state == BroadcastRecord.IDLE) {
                return;
            }
            long when = r.receiverTime + timeoutPeriod;
            // The shared timeout may have been armed for an earlier receiver; e.g. a receiver
            // started at 8000 with a 10000 period is re-armed for 18000, not cut short.
            if (when > SystemClock.uptimeMillis()) {
                setBroadcastTimeout(when);
                return;
            }
            LogUtils.warn(TAG, "Timeout of broadcast " + r + " in [" + queueName + "], receiver " + r.receiver);
            // Ends the slow receiver with its current result and posts the loop to go on.
            finishReceiver(r, r.resultCode, r.resultData, r.resultExtras, r.resultAbort, false);
            scheduleBroadcasts();
        }
    }
}
