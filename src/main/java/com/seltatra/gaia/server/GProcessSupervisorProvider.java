package com.seltatra.gaia.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ComponentInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.client.GuestAppClient;
import com.seltatra.gaia.gserver.GaiaAppManagerService;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.os.GaiaBinder;
import com.seltatra.gaia.server.am.GuestActivityManagerService;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.server.pm.GaiaPackageManagerService;

/**
 * The engine's entry point and process supervisor. call() hands out the service binders by name
 * ("activity", "app") and takes a guest process's attach. A guest process runs in a numbered stub slot
 * (vpid) of the host: it is started by calling the slot's stub provider (STUB_AUTHORITY + vpid),
 * and counts as bound when its client attaches here.
 */
public class GProcessSupervisorProvider extends ContentProvider {

    private static final String TAG = GaiaHelper.getTag(GProcessSupervisorProvider.class);

    public static final String AUTHORITY = GaiaHelper.HOST_PACKAGE + ".gaia.supervisor";
    /** The stub provider of slot N runs in that slot's process under this authority with N appended. */
    public static final String STUB_AUTHORITY = GaiaHelper.HOST_PACKAGE + ".gaia.stub.p";
    public static final String METHOD_ACTIVITY = "activity";
    public static final String METHOD_APP = "app";
    public static final String METHOD_ATTACH = "attach";
    /** The stub's call that starts a guest process: extras name the package, process and user. */
    public static final String METHOD_START = "start";
    public static final String EXTRA_BINDER = "binder";
    public static final String EXTRA_CLIENT = "client";
    public static final String EXTRA_VPID = "vpid";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_PROCESS = "process";
    public static final String EXTRA_UID = "uid";
    /**
     * Slots are numbered 0 to 49. When all of them are taken, no new process can start.
     */
    public static final int MAX_PROCESS_COUNT = 50;
    /**
     * How long waitProcessReady waits for a started process to attach: 10 s.
     */
    private static final long PROCESS_START_TIMEOUT_MS = 10 * 1000;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (METHOD_ACTIVITY.equals(method)) {
            BaseServiceHolder holder = GuestActivityManagerService.getActivityService();
            // The activity service's init runs before its binder leaves this provider.
            holder.ensureReady();
            out.putBinder(EXTRA_BINDER, holder.getBinder());
            return out;
        }
        if (METHOD_APP.equals(method)) {
            IGaiaService service = GaiaAppManagerService.getAppService();
            service.ensureInitialized();
            out.putBinder(EXTRA_BINDER, service.getBinder());
            return out;
        }
        // Without extras the attach is refused with null. A missing vpid reads as -1, which no
        // slot made here has.
        if (METHOD_ATTACH.equals(method) && extras != null) {
            return attach(GuestAppClient.Stub.asInterface(extras.getBinder(EXTRA_CLIENT)), extras.getInt(EXTRA_VPID, -1)) ? out : null;
        }
        return null;
    }

    /** The guest process of slot vpid attached its client: it is bound, and dies with the client. */
    private static boolean attach(GuestAppClient client, int vpid) {
        // The activity service must be ready before the record lookup and the bound callback
        // below.
        GuestActivityManagerService.getActivityService().ensureReady();
        ProcessRecordG app = RunningData.getInstance().getProcessByVpid(vpid);
        if (client == null || app == null) {
            LogUtils.warnFormat(TAG, "attach of unknown process vpid=%d", vpid);
            return false;
        }
        try {
            // Linking comes first, so a client that is already dead fails the attach instead of
            // leaving a bound record behind.
            client.asBinder().linkToDeath(app, 0);
        } catch (RemoteException e) {
            return false;
        }
        // Records the calling pid; killPackage later ends the process by it.
        app.attach(client, GaiaBinder.getCallingPid());
        GuestActivityManagerService.getInstance().onGuestProcessBound(app);
        return true;
    }

    /** The activity manager, as any caller gets it: through this provider. */
    public static IActivityManager getActivityManager() {
        Bundle b = ClientManager.get().getContext().getContentResolver().call(Uri.parse("content://" + AUTHORITY), METHOD_ACTIVITY, null, null);
        return IActivityManager.Stub.asInterface(b.getBinder(EXTRA_BINDER));
    }

    /** The slot of the component's process: the running one, or a free one kept for it; -1 when none is free. */
    public static int fetchVpid(ComponentInfo info) {
        // Reserves a slot record without starting the process. A later start finds the same record
        // by name and uid.
        ProcessRecordG app = getOrCreateRecord(info.processName, info.packageName, info.applicationInfo.uid);
        return app != null ? app.vpid : -1;
    }

    public static ProcessRecordG startProcessIfNeeded(ComponentInfo info) {
        // Reuses the record of a running or reserved process and starts it only when it is not
        // bound.
        return start(getOrCreateRecord(info.processName, info.packageName, info.applicationInfo.uid));
    }

    public static ProcessRecordG startGuestProcess(String processName, String packageName, int vuserId) {
        // A negative uid is taken as no such package, and then nothing is reserved.
        int uid = GaiaPackageManagerService.getInstance().getPackageUid(packageName, vuserId);
        return uid < 0 ? null : start(getOrCreateRecord(processName, packageName, uid));
    }

    private static ProcessRecordG getOrCreateRecord(String processName, String packageName, int uid) {
        RunningData data = RunningData.getInstance();
        // Locked on RunningData, so two callers cannot pick the same free slot or make two records
        // for one process.
        synchronized (data) {
            // A process is keyed by its name and uid together.
            ProcessRecordG app = data.findProcess(processName, uid);
            if (app != null) {
                return app;
            }
            // The first free slot wins: with slots 0 and 1 taken and 2 free, the new record gets
            // vpid 2.
            for (int vpid = 0; vpid < MAX_PROCESS_COUNT; vpid++) {
                if (data.getProcessByVpid(vpid) == null) {
                    app = new ProcessRecordG(packageName, processName, uid, vpid);
                    data.addProcess(app);
                    return app;
                }
            }
            LogUtils.error(TAG, "no free process slot for %s", processName);
            return null;
        }
    }

    /** Asks the slot's stub to run the process, unless it is bound already; null when it cannot start. */
    private static ProcessRecordG start(ProcessRecordG app) {
        // A bound process is returned as is. Any unbound record, even one whose start is still in
        // flight, asks the stub again.
        if (app == null || app.isBound()) {
            return app;
        }
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PACKAGE, app.packageName);
        extras.putString(EXTRA_PROCESS, app.processName);
        extras.putInt(EXTRA_UID, app.uid);
        extras.putInt(EXTRA_VPID, app.vpid);
        // Stays null when the stub call throws or returns nothing. Either way the record is
        // dropped below, which frees its slot.
        Bundle started = null;
        try {
            started = ClientManager.get().getContext().getContentResolver().call(Uri.parse("content://" + STUB_AUTHORITY + app.vpid), METHOD_START, null, extras);
        } catch (RuntimeException e) {
            LogUtils.warnWithThrowable(TAG, "start of " + app + " failed", e);
        }
        if (started != null) {
            return app;
        }
        RunningData.getInstance().removeProcess(app);
        return null;
    }

    /** Waits until the process is bound; null when it is not bound in time. */
    public static ProcessRecordG waitProcessReady(ProcessRecordG app) {
        if (app == null) {
            return null;
        }
        // Deadline from the current time: starting at T with the 10 s timeout, the wait ends by T
        // + 10 s whatever the wakeups.
        long end = System.currentTimeMillis() + PROCESS_START_TIMEOUT_MS;
        // A notify on the record ends the wait early; without one the wait runs to the deadline.
        synchronized (app) {
            while (!app.isBound() && System.currentTimeMillis() < end) {
                try {
                    // Waits only for the time left before the deadline.
                    app.wait(end - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    // An interrupt gives up the wait and reports not ready.
                    return null;
                }
            }
        }
        return app.isBound() ? app : null;
    }

    /** Ends the package's processes of that user (-1: of every user); their records are cleaned up. */
    public static void killPackage(String packageName, int vuserId) {
        // Matches every record of the package, bound or not; vuserId -1 matches all users.
        for (ProcessRecordG app : RunningData.getInstance().getProcesses()) {
            if (app.packageName.equals(packageName) && (vuserId == -1 || app.vuserId == vuserId)) {
                if (app.isBound()) {
                    // Unlinks first so the kill does not also fire this record's death notice;
                    // cleanup is done once, below.
                    app.getGuestClient().asBinder().unlinkToDeath(app, 0);
                    Process.killProcess(app.getPid());
                }
                // Unbound records, reserved or still starting, are cleaned up too.
                GuestActivityManagerService.getInstance().onGuestProcessDead(app);
            }
        }
    }

    public static void forceStopPackage(String packageName, int vuserId) {
        // Same as killPackage.
        killPackage(packageName, vuserId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
