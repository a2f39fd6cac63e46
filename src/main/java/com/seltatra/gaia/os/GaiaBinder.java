package com.seltatra.gaia.os;

import android.os.Binder;
import android.os.Process;

import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;

/** Who calls the engine's services: a guest process, or the service's own process (the system). */
public final class GaiaBinder {

    private GaiaBinder() {
    }

    /**
     * This is the real caller pid, not mapped like getCallingUid.
     */
    public static int getCallingPid() {
        return Binder.getCallingPid();
    }

    /** The calling guest's virtual uid; a call from this process is the system's (uid 1000). */
    public static int getCallingUid() {
        // Calls from this process count as the system's, whatever the real uid.
        int pid = Binder.getCallingPid();
        if (pid == Process.myPid()) {
            return Process.SYSTEM_UID;
        }
        // A pid the engine doesn't track falls back to the real binder uid, not a virtual one.
        ProcessRecordG app = RunningData.getInstance().getProcessByPid(pid);
        return app != null ? app.uid : Binder.getCallingUid();
    }
}
