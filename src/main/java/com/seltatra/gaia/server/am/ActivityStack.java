/*
 * Creates guest activity records, stores them in RunningData and launches each one in its process
 * slot's host stub activity. startActivity resolves the intent, picks a task, gets or starts the
 * process through GProcessSupervisorProvider and parks the record as that process's
 * pendingActivity; startLazyActivity sends the stub intent, right away when the process is already
 * bound. Later calls carry the record itself as token and look it up in RunningData to record
 * state, answer caller, package and task queries, or drop the record along with its service
 * connections.
 */
package com.seltatra.gaia.server.am;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.intent.ShellIntentBuilder;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.pm.GaiaPackageManagerService;

/** The guest activity records and their tasks. A guest activity runs in its slot's host stub activity. */
public final class ActivityStack {

    private static final String TAG = GaiaHelper.getTag(ActivityStack.class);
    /** The stub activity of slot N is this class name with N appended. */
    public static final String STUB_ACTIVITY_PREFIX = "com.seltatra.gaia.client.stub.StubActivity$P";
    /**
     * Values stored in ActivityRecordG.state; 0 means nothing was reported yet.
     */
    static final int STATE_RESUMED = 1;
    static final int STATE_IDLE = 2;

    private final GuestActivityManagerService service;
    private final RunningData runningData = RunningData.getInstance();
    /**
     * Task ids start at 1 and only grow, read and bumped under this object's lock.
     */
    private int nextTaskId = 1;

    ActivityStack(GuestActivityManagerService service) {
        this.service = service;
    }

    /** Resolves the activity, starts or reuses its process and launches it once the process is bound. */
    int startActivity(int vuserId, Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        ActivityInfo info = GuestActivityManagerService.resolveActivity(intent, vuserId);
        if (info == null) {
            LogUtils.warnFormat(TAG, "startActivity not resolved: %s", intent);
            return ActivityManager.START_INTENT_NOT_RESOLVED;
        }
        // A null or unknown resultTo gives no caller, so the activity gets a new task.
        ActivityRecordG caller = runningData.getActivityRecord(resultTo);
        int taskId;
        synchronized (this) {
            // Keeps the caller's task unless NEW_TASK is set or there is no caller; e.g. a caller
            // in task 3 without the flag gives 3, otherwise the next id, say 4, and the counter
            // moves to 5.
            taskId = caller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0 ? caller.taskId : nextTaskId++;
        }
        // The intent is copied, so later changes by the caller do not reach the record.
        ActivityRecordG r = new ActivityRecordG(new Intent(intent), info, vuserId, resultTo, requestCode, taskId);
        ProcessRecordG app = GProcessSupervisorProvider.startProcessIfNeeded(info);
        // Null when no process slot is free or the slot's stub would not start; nothing is
        // registered then.
        if (app == null) {
            return ActivityManager.START_CANCELED;
        }
        r.app = app;
        // Registered before launch so the token resolves when the stub reports back;
        // pendingActivity holds only one record, so a second start before binding replaces the
        // first.
        runningData.addActivityRecord(r);
        app.pendingActivity = r;
        // When the process is not bound yet, the launch is left for later and START_SUCCESS is
        // still returned.
        if (app.isBound()) {
            startLazyActivity(r);
        }
        return ActivityManager.START_SUCCESS;
    }

    /**
     * Starts the intents in order with the same resultTo and options and no request code, stopping
     * at the first failure and returning its code; an empty array gives START_SUCCESS.
     */
    int startActivities(int vuserId, Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        int result = ActivityManager.START_SUCCESS;
        for (Intent intent : intents) {
            result = startActivity(vuserId, intent, resultTo, null, -1, options);
            if (result != ActivityManager.START_SUCCESS) {
                break;
            }
        }
        return result;
    }

    /** Launches the slot's host stub activity carrying the guest intent, its info and its token. */
    void startLazyActivity(ActivityRecordG r) {
        // Cleared only if it still points at this record, so a newer pending record is kept.
        if (r.app.pendingActivity == r) {
            r.app.pendingActivity = null;
        }
        Intent shell = new Intent();
        // Targets the stub of this record's slot; e.g. vpid 7 gives the class name ending in $P7.
        shell.setClassName(GaiaHelper.HOST_PACKAGE, STUB_ACTIVITY_PREFIX + r.app.vpid);
        // NEW_TASK lets startActivity run from a context that is not an activity.
        shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shell.putExtra(ShellIntentBuilder.EXTRA_GUEST_INTENT, r.intent);
        shell.putExtra(ShellIntentBuilder.EXTRA_INFO, r.info);
        // Intent has no public extra for a binder, so the record is wrapped in a Bundle stored
        // under the same key.
        Bundle b = new Bundle();
        b.putBinder(ShellIntentBuilder.EXTRA_TOKEN, r);
        shell.putExtra(ShellIntentBuilder.EXTRA_TOKEN, b);
        ClientManager.get().getContext().startActivity(shell);
    }

    /**
     * A destroyed activity is dropped just as one whose process died; unknown tokens are ignored.
     */
    void activityDestroyed(IBinder token) {
        ActivityRecordG r = runningData.getActivityRecord(token);
        if (r != null) {
            onActivityProcessDead(r);
        }
    }

    /** Drops the record and its service connections. */
    void onActivityProcessDead(ActivityRecordG r) {
        runningData.removeActivityRecord(r);
        service.removeConnectionsOfActivity(r);
    }

    /**
     * Unknown tokens are ignored, so a late report for a removed record changes nothing.
     */
    void reportActivityState(IBinder token, int state) {
        ActivityRecordG r = runningData.getActivityRecord(token);
        if (r != null) {
            r.state = state;
        }
    }

    void activityResumed(IBinder token) {
        reportActivityState(token, STATE_RESUMED);
    }

    void activityIdle(IBinder token) {
        reportActivityState(token, STATE_IDLE);
    }

    ActivityRecordG findActivityByToken(IBinder token) {
        return runningData.getActivityRecord(token);
    }

    ComponentName getActivityForToken(IBinder token) {
        ActivityRecordG r = findActivityByToken(token);
        return r != null ? r.getComponent() : null;
    }

    /** The activity that started this one for a result. */
    ComponentName getCallingActivity(IBinder token) {
        ActivityRecordG r = findActivityByToken(token);
        // resultTo is looked up as a token in turn, giving null when there was no caller or its
        // record is gone.
        return r != null ? getActivityForToken(r.resultTo) : null;
    }

    String getPackageForToken(IBinder token) {
        ActivityRecordG r = findActivityByToken(token);
        return r != null ? r.info.packageName : null;
    }

    /** The package of the activity that started this one. */
    String getTokenPackage(IBinder token) {
        ActivityRecordG r = findActivityByToken(token);
        // Same lookup through resultTo as getCallingActivity, returning the caller's package
        // instead.
        return r != null ? getPackageForToken(r.resultTo) : null;
    }

    int getTaskIdForToken(IBinder token) {
        ActivityRecordG r = findActivityByToken(token);
        // -1 marks an unknown token; real task ids start at 1.
        return r != null ? r.taskId : -1;
    }

    /** Starts the intent's activity for the activity token, with options from extras. */
    int startActivityForToken(int vuserId, Intent intent, IBinder token, IBinder myToken, Bundle extras) {
        // token becomes the resultTo, so the new activity joins that activity's task unless the
        // intent sets NEW_TASK; no request code is passed.
        return startActivity(vuserId, intent, token, null, -1, extras);
    }

    /** The activity's service connections are unbound. */
    void unbindService(IBinder token) {
        ActivityRecordG r = findActivityByToken(token);
        if (r != null) {
            service.removeConnectionsOfActivity(r);
        }
    }

    /** The guest published the binder of its service (package, class name hash) for intent. */
    void publishBinding(String pkgName, IBinder binder, int clsHash, Intent intent) {
        // Every service of the package whose class-name hash equals clsHash gets the binder, so
        // equal hashes all match.
        for (ServiceRecordG r : runningData.getServicesOfPackage(pkgName)) {
            if (r.serviceInfo.name.hashCode() == clsHash) {
                service.bindToken(r, intent, binder);
            }
        }
    }

    int queryIntentPriority(Intent intent, int vuserId) {
        // Priority of the best match for the intent's own type, or 0 when nothing resolves.
        ResolveInfo ri = GaiaPackageManagerService.getInstance().resolveIntent(intent, intent.getType(), 0, vuserId);
        return ri != null ? ri.priority : 0;
    }
}
