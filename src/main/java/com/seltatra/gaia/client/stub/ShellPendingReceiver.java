package com.seltatra.gaia.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltatra.gaia.remote.IntentSenderData;
import com.seltatra.gaia.server.am.GuestActivityManagerService;
import com.seltatra.gaia.server.am.PendingIntentRecord;

/** The host receiver a guest's broadcast PendingIntent fires: it broadcasts the guest intent to the guests. */
public class ShellPendingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentSenderData data = IntentSenderData.readFromIntent(intent);
        GuestActivityManagerService.getInstance().broadcastIntentAsUser(guestIntent(data), data.vuserId);
    }

    /** The guest intent of the PendingIntent, filled in with what its last send added. */
    static Intent guestIntent(IntentSenderData data) {
        // A copy, so filling in never alters the intent stored in the sender data.
        Intent intent = new Intent(data.intent);
        PendingIntentRecord.SendInfo info = GuestActivityManagerService.getInstance().getPendingIntentSenderByUuid(data.uuid);
        // An unknown uuid, or a send without a fill intent, leaves the base intent as it is.
        if (info != null && info.fillIntent != null) {
            // With flags 0, only fields the copy lacks are taken, and extras are merged.
            intent.fillIn(info.fillIntent, 0);
        }
        return intent;
    }
}
