/*
 * A single in-memory registry of guest processes, activity records, service records and service
 * connections. Every method is synchronized on the singleton, and the list getters return new
 * lists. A connection is linked into several collections at once, and addConnection and
 * removeConnection update them together. It also builds ActivityManager-style snapshots of
 * processes, tasks and running services for one guest user.
 */
package com.seltatra.gaia.server.am;

import android.app.ActivityManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.ArrayMap;

import com.seltatra.gaia.client.stub.GuestCallback;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** What runs: guest processes, activity and service records, service connections. */
public final class RunningData {

    private static final RunningData sInstance = new RunningData();

    /**
     * Anything posted to this handler runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stored in a plain list, so each process lookup is a linear scan that returns the first
     * match.
     */
    private final ArrayList<ProcessRecordG> processes = new ArrayList<>();
    /** In start order. */
    private final LinkedHashMap<IBinder, ActivityRecordG> activities = new LinkedHashMap<>();
    private final ArrayList<ServiceRecordG> services = new ArrayList<>();
    /** Service connections by the client's callback binder. */
    private final ArrayMap<IBinder, ArrayList<ConnectionRecord>> serviceConnections = new ArrayMap<>();

    private RunningData() {
    }

    public static RunningData getInstance() {
        return sInstance;
    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized List<ProcessRecordG> getProcesses() {
        return new ArrayList<>(processes);
    }

    public synchronized void addProcess(ProcessRecordG app) {
        processes.add(app);
    }

    /**
     * ProcessRecordG does not override equals, so the record is removed by identity.
     */
    public synchronized void removeProcess(ProcessRecordG app) {
        processes.remove(app);
    }

    /** A bound process running with that (host) pid. */
    public synchronized ProcessRecordG getProcessByPid(int pid) {
        // Only bound records can match. An unbound record keeps pid 0, so without this check
        // getProcessByPid(0) would return it.
        for (ProcessRecordG app : processes) {
            if (app.isBound() && app.getPid() == pid) {
                return app;
            }
        }
        return null;
    }

    /** The process whose client binder is token. */
    public synchronized ProcessRecordG getProcessByToken(IBinder token) {
        for (ProcessRecordG app : processes) {
            // The client binder is compared by reference.
            if (app.isBound() && app.getGuestClient().asBinder() == token) {
                return app;
            }
        }
        return null;
    }

    public synchronized ProcessRecordG getProcessByVpid(int vpid) {
        for (ProcessRecordG app : processes) {
            if (app.vpid == vpid) {
                return app;
            }
        }
        return null;
    }

    public synchronized ProcessRecordG findProcess(String processName, int vuid) {
        for (ProcessRecordG app : processes) {
            // The vuid argument is compared with each process's uid.
            if (app.uid == vuid && app.processName.equals(processName)) {
                return app;
            }
        }
        return null;
    }

    synchronized void addActivityRecord(ActivityRecordG r) {
        // The record is used as its own key, so getActivityRecord finds it when given the same
        // object back as the token.
        activities.put(r, r);
    }

    synchronized void removeActivityRecord(ActivityRecordG r) {
        activities.remove(r);
    }

    synchronized ActivityRecordG getActivityRecord(IBinder token) {
        // A null token returns null at once, so a null key is never looked up.
        return token == null ? null : activities.get(token);
    }

    synchronized List<ActivityRecordG> getActivitiesOfProcess(ProcessRecordG app) {
        List<ActivityRecordG> list = new ArrayList<>();
        for (ActivityRecordG r : activities.values()) {
            if (r.app == app) {
                list.add(r);
            }
        }
        return list;
    }

    synchronized void addServiceRecord(ServiceRecordG r) {
        services.add(r);
    }

    synchronized void removeServiceRecord(ServiceRecordG r) {
        services.remove(r);
    }

    /** The record of that service for its uid, or for any user. */
    synchronized ServiceRecordG findServiceRecord(ServiceInfo info, boolean anyUser) {
        for (ServiceRecordG r : services) {
            // Records match by class name and package. With anyUser the uid is not checked and the
            // first match in insertion order is returned.
            if (r.serviceInfo.name.equals(info.name) && r.serviceInfo.packageName.equals(info.packageName)
                    && (anyUser || r.serviceInfo.applicationInfo.uid == info.applicationInfo.uid)) {
                return r;
            }
        }
        return null;
    }

    synchronized List<ServiceRecordG> getServicesOfProcess(ProcessRecordG app) {
        List<ServiceRecordG> list = new ArrayList<>();
        for (ServiceRecordG r : services) {
            if (r.app == app) {
                list.add(r);
            }
        }
        return list;
    }

    synchronized List<ServiceRecordG> getServicesOfPackage(String packageName) {
        List<ServiceRecordG> list = new ArrayList<>();
        for (ServiceRecordG r : services) {
            if (r.serviceInfo.packageName.equals(packageName)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * One connection is added to five places: the binding's list, the activity's list when an
     * activity bound it, the client process's set, the service's per-callback list, and the global
     * per-callback list. The last two are keyed by the callback binder. removeConnection undoes
     * each of these.
     */
    synchronized void addConnection(ConnectionRecord c) {
        AppBindRecord b = c.binding;
        IBinder binder = c.conn.asBinder();
        b.connections.add(c);
        if (c.activity != null) {
            c.activity.connections.add(c);
        }
        b.client.connections.add(c);
        listOf(b.service.connections, binder).add(c);
        listOf(serviceConnections, binder).add(c);
    }

    /**
     * Creates and stores an empty list the first time a binder is used.
     */
    private static ArrayList<ConnectionRecord> listOf(ArrayMap<IBinder, ArrayList<ConnectionRecord>> map, IBinder binder) {
        ArrayList<ConnectionRecord> list = map.get(binder);
        if (list == null) {
            list = new ArrayList<>();
            map.put(binder, list);
        }
        return list;
    }

    /** Drops c from every list that holds it, but from skipApp's and skipAct's own lists. */
    synchronized void removeConnection(ConnectionRecord c, ProcessRecordG skipApp, ActivityRecordG skipAct) {
        IBinder binder = c.conn.asBinder();
        AppBindRecord b = c.binding;
        removeFrom(b.service.connections, binder, c);
        removeFrom(serviceConnections, binder, c);
        b.connections.remove(c);
        if (c.activity != null && c.activity != skipAct) {
            c.activity.connections.remove(c);
        }
        // The lists of skipApp and skipAct are left as they are.
        if (b.client != skipApp) {
            b.client.connections.remove(c);
        }
        // When a client has no connections left on this binding, its AppBindRecord is dropped from
        // the intent binding. retrieveAppBinding then makes a new one the next time that client
        // binds.
        if (b.connections.isEmpty()) {
            b.intent.apps.remove(b.client);
        }
    }

    private static void removeFrom(ArrayMap<IBinder, ArrayList<ConnectionRecord>> map, IBinder binder, ConnectionRecord c) {
        ArrayList<ConnectionRecord> list = map.get(binder);
        if (list != null) {
            list.remove(c);
            // Keys whose list becomes empty are removed, so the maps never hold empty lists and
            // getConnections returns null instead of an empty list.
            if (list.isEmpty()) {
                map.remove(binder);
            }
        }
    }

    synchronized ArrayList<ConnectionRecord> getConnections(GuestCallback conn) {
        // Returns the stored list itself, not a copy, or null if the callback has no connections.
        return serviceConnections.get(conn.asBinder());
    }

    public synchronized GuestProcessInfo getGuestProcessInfo(int vuserId) {
        ArrayList<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (ProcessRecordG app : processes) {
            // Only processes that are alive (bound, with a live client binder) and belong to
            // vuserId are reported.
            if (app.isAlive() && app.vuserId == vuserId) {
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.processName, app.getPid(), app.pkgList.toArray(new String[0]));
                info.uid = app.uid;
                list.add(info);
            }
        }
        return new GuestProcessInfo(list);
    }

    public synchronized GaiaTaskInfo getTaskInfo(int vuserId) {
        ArrayMap<Integer, ActivityManager.RunningTaskInfo> tasks = new ArrayMap<>();
        // Activities are visited in start order, so the first record of a task becomes its
        // baseActivity and the last becomes its topActivity. For example, A(task 5), B(task 7),
        // C(task 5) gives task 5 with base A, top C and 2 activities, and task 7 with base B, top
        // B and 1 activity.
        for (ActivityRecordG r : activities.values()) {
            if (r.vuserId != vuserId) {
                continue;
            }
            ActivityManager.RunningTaskInfo task = tasks.get(r.taskId);
            if (task == null) {
                task = new ActivityManager.RunningTaskInfo();
                task.taskId = r.taskId;
                task.baseActivity = r.getComponent();
                tasks.put(r.taskId, task);
            }
            task.topActivity = r.getComponent();
            task.numActivities++;
        }
        return new GaiaTaskInfo(new ArrayList<>(tasks.values()));
    }

    public synchronized ParceledListSliceG<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int userId) {
        ArrayList<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ServiceRecordG r : services) {
            // maxNum is checked before each record is added, so a maxNum of 0 or less gives an
            // empty list.
            if (list.size() >= maxNum) {
                break;
            }
            // Records with no process, and records of another guest user, are skipped.
            if (r.app == null || GaiaUserHandle.getVuserId(r.serviceInfo.applicationInfo.uid) != userId) {
                continue;
            }
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = ComponentUtils.toComponentName(r.serviceInfo);
            info.pid = r.app.getPid();
            info.uid = r.app.uid;
            info.process = r.app.processName;
            info.started = r.startRequested;
            // A service counts as foreground whenever foregroundId is non-zero.
            info.foreground = r.foregroundId != 0;
            info.activeSince = r.createRealTime;
            info.clientCount = r.connections.size();
            list.add(info);
        }
        return new ParceledListSliceG<>(list);
    }
}
