/*
 * Represents one guest process. It is created for a stub slot (vpid) and becomes bound when attach
 * stores the process's client and host pid. vuserId is taken from the uid. The process's
 * receivers, service connections, pending activity and pending services are kept here. When the
 * record is registered as a death recipient, binderDied hands the dead process to
 * GuestActivityManagerService.onGuestProcessDead.
 */
package com.seltatra.gaia.server.am;

import android.os.IBinder;
import android.util.ArraySet;

import com.seltatra.gaia.client.GuestAppClient;
import com.seltatra.gaia.os.GaiaUserHandle;

import java.util.ArrayList;

/** A guest process: the stub slot (vpid) it runs in and, once it attached, its client. */
public class ProcessRecordG implements IBinder.DeathRecipient {

    public final String packageName;
    public final String processName;
    public final int uid;
    public final int vuserId;
    public final int vpid;
    final ArraySet<String> pkgList = new ArraySet<>();
    ActivityRecordG pendingActivity;
    final ArrayList<ServiceRecordG> pendingServices = new ArrayList<>();
    final ArraySet<ReceiverListG> receivers = new ArraySet<>();
    final ArraySet<ConnectionRecord> connections = new ArraySet<>();
    private GuestAppClient client;
    /**
     * 0 until attach runs.
     */
    private int pid;

    public ProcessRecordG(String packageName, String processName, int uid, int vpid) {
        this.packageName = packageName;
        this.processName = processName;
        this.uid = uid;
        this.vuserId = GaiaUserHandle.getVuserId(uid);
        this.vpid = vpid;
        // The list of packages always starts with the process's own package.
        pkgList.add(packageName);
    }

    /** The process's client attached from the given pid: the process is bound. */
    public synchronized void attach(GuestAppClient client, int pid) {
        this.client = client;
        this.pid = pid;
        // Wakes any thread that is waiting on this record's monitor for the process to attach.
        notifyAll();
    }

    public int getPid() {
        return pid;
    }

    public GuestAppClient getGuestClient() {
        return client;
    }

    public boolean isBound() {
        return client != null;
    }

    public boolean isAlive() {
        // A process whose client binder has died is still bound but not alive.
        return client != null && client.asBinder().isBinderAlive();
    }

    @Override
    public void binderDied() {
        GuestActivityManagerService.getInstance().onGuestProcessDead(this);
    }

    @Override
    public String toString() {
        return "ProcessRecordG{" + processName + " vpid=" + vpid + " pid=" + pid + " uid=" + uid + "}";
    }
}
