/*
 * Reads the host context's running app processes from ActivityManager and returns them as a fresh
 * list.
 */
package com.seltatra.gaia.helper.compat.bit32bit64;

import android.app.ActivityManager;
import android.content.Context;

import com.seltatra.gaia.client.ClientManager;

import java.util.ArrayList;
import java.util.List;

public final class ProcessListCompat {

    private ProcessListCompat() {
    }

    /** The host's running processes, as a list the caller may change. */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        ActivityManager am = (ActivityManager) ClientManager.get().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        // A null reply from the system becomes an empty list and a non-null one is copied, so
        // callers can sort or remove entries without touching the list the system returned.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
