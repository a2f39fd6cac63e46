package com.seltatra.gaia.client.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.seltatra.gaia.remote.IntentSenderData;
import com.seltatra.gaia.server.am.GuestActivityManagerService;

/** The host service a guest's service PendingIntent fires: it starts the guest service and stops. */
public class ShellPendingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentSenderData data = IntentSenderData.readFromIntent(intent);
        GuestActivityManagerService.getInstance().resolveService(null, ShellPendingReceiver.guestIntent(data), data.vuserId);
        // Stops only if no later start arrived since startId. Not sticky, so a killed process does
        // not restart it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; reached only by starting it.
        return null;
    }
}
