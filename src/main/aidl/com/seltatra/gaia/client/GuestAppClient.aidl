package com.seltatra.gaia.client;

import com.seltatra.gaia.remote.PendingResultData;

/** A guest process's client: the server's calls into that process. */
interface GuestAppClient {
    void scheduleCreateService(IBinder token, in ServiceInfo info);
    void scheduleBindService(IBinder token, in Intent intent, boolean rebind);
    void scheduleUnbindService(IBinder token, in Intent intent);
    void scheduleServiceArgs(IBinder token, in ServiceInfo info, int startId, int flags, in Intent args);
    void scheduleStopService(IBinder token);
    void deliverIntent(in Intent intent);
    IBinder acquireProviderClient(in ProviderInfo info);
    /** Runs the manifest receiver info with intent; the guest answers through result.finish(). */
    void scheduleReceiver(in Intent intent, in ActivityInfo info, in PendingResultData result);
}
