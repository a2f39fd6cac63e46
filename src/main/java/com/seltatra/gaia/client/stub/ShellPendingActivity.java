package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.os.Bundle;

import com.seltatra.gaia.remote.IntentSenderData;
import com.seltatra.gaia.server.am.GuestActivityManagerService;

/** The host activity a guest's activity PendingIntent fires: it starts the guest activity and finishes. */
public class ShellPendingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentSenderData data = IntentSenderData.readFromIntent(getIntent());
        // Started under the PendingIntent's virtual user. Finishing right away leaves no host
        // screen behind.
        GuestActivityManagerService.getInstance().startActivity(ShellPendingReceiver.guestIntent(data), null, null, 0, null, data.vuserId);
        finish();
    }
}
