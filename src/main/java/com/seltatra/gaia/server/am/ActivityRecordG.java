/*
 * Keeps what the stack needs about one started guest activity: its copied intent, resolved info,
 * user, result target, request code and task, plus its process slot, last reported state and
 * service connections.
 */
package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.ArraySet;

/** A guest activity; the record is its token. */
public class ActivityRecordG extends Binder {

    final Intent intent;
    final ActivityInfo info;
    final int vuserId;
    final IBinder resultTo;
    final int requestCode;
    final int taskId;
    /**
     * Set by ActivityStack after the process is obtained, before the record is registered.
     */
    ProcessRecordG app;
    /**
     * 0 until a report arrives, then ActivityStack's STATE_RESUMED or STATE_IDLE.
     */
    int state;
    final ArraySet<ConnectionRecord> connections = new ArraySet<>();

    ActivityRecordG(Intent intent, ActivityInfo info, int vuserId, IBinder resultTo, int requestCode, int taskId) {
        this.intent = intent;
        this.info = info;
        this.vuserId = vuserId;
        this.resultTo = resultTo;
        this.requestCode = requestCode;
        this.taskId = taskId;
    }

    /**
     * Builds a new ComponentName on each call from the activity's package and class name.
     */
    ComponentName getComponent() {
        return new ComponentName(info.packageName, info.name);
    }

    @Override
    public String toString() {
        return "ActivityRecordG{" + getComponent().flattenToShortString() + " task=" + taskId + "}";
    }
}
