package com.seltatra.gaia.server.am;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.Collections;
import java.util.List;

public final class GuestProcessHelper {
    private GuestProcessHelper() {
    }

    /**
     * Kills the guest processes (the host's ":"-named processes) left running from before this
     * start: those the running activity manager does not know.
     */
    public static void cleanUp(Context context) {
        // getRunningAppProcesses may return null, which is treated as no processes.
        List<ActivityManager.RunningAppProcessInfo> processes = context.getSystemService(ActivityManager.class).getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo p : processes == null ? Collections.<ActivityManager.RunningAppProcessInfo>emptyList() : processes) {
            // The own pid is skipped so the caller never kills itself, and only names of the form
            // "<host package>:..." match. getProcessByPid finds only bound records, so a guest
            // process that has not attached yet is killed as well.
            if (p.pid != Process.myPid() && RunningData.getInstance().getProcessByPid(p.pid) == null && p.processName.startsWith(context.getPackageName() + ":")) {
                Process.killProcess(p.pid);
            }
        }
    }
}
