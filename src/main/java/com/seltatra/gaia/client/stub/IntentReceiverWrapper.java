/*
 * Adapts a local BroadcastReceiver to the engine's binder receiver interface. Each broadcast is
 * posted to the given handler, or to the main looper when none is given, where a PendingResult
 * built from the delivered code, data and extras is attached before onReceive runs. For an ordered
 * broadcast the receiver's final result and abort flag go back through the engine's activity
 * manager.
 */
package com.seltatra.gaia.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.server.GProcessSupervisorProvider;

/** Hands a broadcast to a BroadcastReceiver on its handler; an ordered one is answered with finishReceiver. */
public class IntentReceiverWrapper extends GuestIntentReceiver.Stub {

    private static final String TAG = GaiaHelper.getTag(IntentReceiverWrapper.class);

    private final Context context;
    private final BroadcastReceiver receiver;
    private final Handler handler;

    public IntentReceiverWrapper(Context context, BroadcastReceiver receiver, Handler handler) {
        this.context = context;
        this.receiver = receiver;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    @Override
    public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered, boolean sticky, int sendingUser) {
        handler.post(() -> {
            // Setting the PendingResult first makes the receiver's result getters, setters and
            // abortBroadcast act on this delivery.
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(resultCode, data, extras,
                    BroadcastReceiver.PendingResult.TYPE_REGISTERED, ordered, sticky, asBinder(), sendingUser, intent.getFlags()));
            receiver.onReceive(context, intent);
            if (!ordered) {
                return;
            }
            try {
                // asBinder identifies this wrapper as the finishing receiver;
                // getResultExtras(false) returns null rather than creating empty extras.
                GProcessSupervisorProvider.getActivityManager().finishReceiver(asBinder(), receiver.getResultCode(),
                        receiver.getResultData(), receiver.getResultExtras(false), receiver.getAbortBroadcast(), intent.getFlags());
            } catch (RemoteException e) {
                LogUtils.warnWithThrowable(TAG, "finishReceiver failed", e);
            }
        });
    }
}
