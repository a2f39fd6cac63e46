/*
 * Acts as the guest apps' activity manager, run as a single shared instance, and covers four
 * areas. It routes broadcasts to manifest and dynamically registered receivers through ordered and
 * parallel queues, and it stores sticky broadcasts per user. It runs the service lifecycle: start,
 * bind, publish, unbind, stop and foreground notifications. It passes most activity and token
 * queries to ActivityStack. It turns guest pending intents into host shell intents tracked by
 * PendingIntentManager. Process, service, activity and connection records live in the shared
 * RunningData, whose handler also drives the queues. Mutating paths lock on this object, and
 * ensureInitialized must create the queues before any broadcast or receiver call.
 */
package com.seltatra.gaia.server.am;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import base.device.compat.sdk.SdkVersion;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.client.GuestAppClient;
import com.seltatra.gaia.client.IBadgerListener;
import com.seltatra.gaia.client.broadcast.BroadcastActions;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.stub.GuestCallback;
import com.seltatra.gaia.client.stub.GuestIntentReceiver;
import com.seltatra.gaia.client.stub.IntentReceiverWrapper;
import com.seltatra.gaia.helper.collection.ArrayMapG;
import com.seltatra.gaia.helper.collection.SparseArrayG;
import com.seltatra.gaia.helper.compat.bit32bit64.ProcessListCompat;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.intent.IntentUtils;
import com.seltatra.gaia.intent.ShellIntentBuilder;
import com.seltatra.gaia.naked.compat.android.app.PendingIntentCompat2;
import com.seltatra.gaia.os.GaiaBinder;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.remote.IntentSenderData;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.BaseServiceHolder;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.GaiaSystemService;
import com.seltatra.gaia.server.IActivityManager;
import com.seltatra.gaia.server.ServiceHolder;
import com.seltatra.gaia.server.notification.GaiaNotificationManagerService;
import com.seltatra.gaia.server.pm.GaiaPackageManagerService;
import com.seltatra.gaia.server.pm.GaiaUserManagerService;
import com.seltatra.gaia.server.pm.IntentResolverG;
import com.seltatra.gaia.server.pm.PackageSettingG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binder stub for the guest activity manager interface. Several overridden methods carry out
 * operations unrelated to their interface names, such as binding services, starting or stopping
 * them, or registering a badge listener. Each method's comment states what its body actually does,
 * so read those rather than trusting the name.
 */
public class GuestActivityManagerService extends IActivityManager.Stub {

    /**
     * Feeds DEBUG below, which turns on the extra info logs written whenever a broadcast record is
     * enqueued.
     */
    public static final boolean DEBUG_ENABLED = true;

    private static final String TAG = GaiaHelper.getTag(GuestActivityManagerService.class);
    private static final boolean DEBUG = DEBUG_ENABLED;
    /**
     * Created eagerly when the class loads. It must be declared before sActivityService, because
     * static fields initialise in text order and Objects.requireNonNull on the holder line would
     * throw if sInstance were still null.
     */
    private static final GuestActivityManagerService sInstance = new GuestActivityManagerService();
    /**
     * The holder owns the lazy start-up step: ensureReady on it runs initManagers, which readies
     * dependent services and creates the broadcast queues.
     */
    private static final ServiceHolder sActivityService = new ServiceHolder(Context.ACTIVITY_SERVICE, Objects.requireNonNull(sInstance), () -> sInstance.initManagers());
    /**
     * Shared store of process, activity, service and connection records, and the source of the
     * handler used for queues and process callbacks.
     */
    private final RunningData runningData = RunningData.getInstance();
    private final ActivityStack activityStack = new ActivityStack(this);
    /**
     * Host notification manager; foreground-service notifications of guests are posted and
     * cancelled here after their id and tag are mapped.
     */
    private NotificationManager notificationManager = (NotificationManager) ClientManager.get().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    private final PendingIntentManager pendingIntentManager = new PendingIntentManager();
    /**
     * One BadgerInfo per package name; later updates for the same package only overwrite the count
     * of the stored object.
     */
    private ConcurrentHashMap<String, BadgerInfo> badgerInfos = new ConcurrentHashMap<>();
    private IBadgerListener badgerCallback = null;
    /**
     * Sticky broadcasts keyed first by user id, with -1 as the all-users slot, then by action,
     * each holding intents that differ by filterEquals.
     */
    private final SparseArrayG<ArrayMapG<String, ArrayList<Intent>>> stickyBroadcasts = new SparseArrayG<>();
    /**
     * One ReceiverListG per receiver binder; registerReceiver reuses the entry, so a receiver
     * registered again must keep its uid, pid and user.
     */
    final HashMap<IBinder, ReceiverListG> receiverLists = new HashMap<>();
    /**
     * Holds the foreground queue and then the background queue once initManagers has run; process
     * cleanup and pending delivery walk it in that order.
     */
    final List<BroadcastQueue> dispatchQueues = new LinkedList<>();
    /**
     * Null until initManagers runs; selectQueue and finishReceiver read these two fields directly.
     */
    BroadcastQueue foregroundQueue;
    BroadcastQueue backgroundQueue;
    /**
     * Resolver over every dynamically registered filter; performBroadcast queries it for implicit
     * intents and removeReceiverList drops filters from it.
     */
    final IntentResolverG<BroadcastFilterG, BroadcastFilterG> receiverFilters = new IntentResolverG<BroadcastFilterG, BroadcastFilterG>() {
        @Override
        protected boolean allowFilterResult(BroadcastFilterG filter, List<BroadcastFilterG> dest) {
            // Only one filter per receiver binder ends up in a result
            IBinder target = filter.receiverList.receiver.asBinder();
            // Walks the results gathered so far backwards. A receiver that registered two filters
            // which both match one intent therefore appears once, keeping the first filter that
            // matched.
            for (int i = dest.size() - 1; i >= 0; i--) {
                if (dest.get(i).receiverList.receiver.asBinder() == target) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected boolean isPackageForFilter(String packageName, BroadcastFilterG filter) {
            return packageName.equals(filter.packageName);
        }

        @Override
        protected BroadcastFilterG[] newArray(int size) {
            return new BroadcastFilterG[size];
        }

        @Override
        protected BroadcastFilterG newResult(BroadcastFilterG filter, int match, int userId) {
            // A query user of -1 or a filter owner of -1 means no user restriction. For example, a
            // query for user 2 drops a filter owned by user 0 but keeps filters owned by 2 or by
            // -1.
            if (userId != -1) {
                int owningVuserId = filter.owningVuserId;
                if (owningVuserId != -1 && userId != owningVuserId) {
                    return null;
                }
            }
            return super.newResult(filter, match, userId);
        }

        @Override
        protected IntentFilter getIntentFilter(@NonNull BroadcastFilterG filter) {
            // BroadcastFilterG is itself an IntentFilter, so the filter is matched directly
            // against the intent.
            return filter;
        }
    };

    /**
     * Private so that sInstance stays the only instance; callers use getInstance.
     */
    private GuestActivityManagerService() {
    }

    /**
     * Host content resolver, used to resolve the MIME types of broadcast intents and sticky
     * candidates.
     */
    private static ContentResolver getContentResolver() {
        return ClientManager.get().getContext().getContentResolver();
    }

    public static GuestActivityManagerService getInstance() {
        return sInstance;
    }

    public static BaseServiceHolder getActivityService() {
    	return sActivityService;
    }

    /**
     * Sends a fresh list copy of every stored badge to the listener, and only when the map is
     * non-empty and the listener's binder is still alive. Any failure, including a remote one, is
     * logged and not thrown back to the caller.
     */
    private void notifyBadgerChanged() {
        ConcurrentHashMap<String, BadgerInfo> infosMap = this.badgerInfos;
        if (infosMap != null && !infosMap.isEmpty()) {
            try {
                if (badgerCallback != null && badgerCallback.asBinder().isBinderAlive()) {
                    ArrayList<BadgerInfo> infos = new ArrayList<>();
                    infos.addAll(badgerInfos.values());
                    badgerCallback.onBadgerChanged(infos);
                }
            } catch (Exception e) {
                LogUtils.errorWithThrowable(TAG, "notify badger change exception,", e);
            }
        }
    }

    /**
     * The broadcast goes to the single virtual user given, is limited to the package itself, and
     * carries a uid built from that user id and the package's app id.
     */
    public void sendPackageFirstLaunch(PackageSettingG ps, int vuserId) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH,
                Uri.fromParts("package", ps.packageName, null));
        intent.setPackage(ps.packageName);
        intent.putExtra(Intent.EXTRA_UID, GaiaUserHandle.getVuid(vuserId, ps.appId));
        intent.putExtra(Intent.EXTRA_USER_HANDLE, vuserId);
        broadcastIntentAsUser(intent, vuserId);
    }

    /**
     * Delivered to every virtual user through VUSER_ALL; the package name travels as the
     * scheme-specific part of a package: URI.
     */
    public void sendPackageRemoved(String pkg, int uid, boolean dataRemoved, boolean replacing) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PACKAGE_REMOVED);
        Uri data = buildPackageUri(pkg);
        intent.setData(data);
        intent.putExtra(Intent.EXTRA_UID, uid);
        intent.putExtra(Intent.EXTRA_DATA_REMOVED, dataRemoved);
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        this.broadcastIntentToAll(intent);
    }

    /**
     * Same shape as the removal broadcast, also sent to all users, with EXTRA_REPLACING telling
     * receivers whether an existing install was replaced.
     */
    public void sendPackageAdded(String pkg, int uid, boolean isReplace) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PACKAGE_ADDED);
        Uri data = buildPackageUri(pkg);
        intent.setData(data);
        intent.putExtra(Intent.EXTRA_UID, uid);
        intent.putExtra(Intent.EXTRA_REPLACING, isReplace);
        broadcastIntentToAll(intent);
    }

    private Uri buildPackageUri(String pkg) {
        return Uri.fromParts("package", pkg, null);
    }

    /**
     * The identifier of VUSER_ALL becomes the target user id, which queryBroadcastReceivers
     * expands to every user.
     */
    public void broadcastIntentToAll(Intent intent) {
        broadcastIntentForUser(intent, GaiaUserHandle.VUSER_ALL);
    }

    /**
     * Sends an unordered, non-sticky broadcast with no result receiver through the same path guest
     * callers use. Calling identity is cleared for the call and restored in finally, even when
     * performBroadcast throws a SecurityException.
     */
    public void broadcastIntentAsUser(Intent intent, int vuserId) {
        long token = Binder.clearCallingIdentity();

        try {
            startActivityAsGuest(intent, null, -1, null, null, false, false, vuserId);
        } finally {
            Binder.restoreCallingIdentity(token);
        }

    }

    /**
     * A null user falls back to user id 0.
     */
    public void broadcastIntentForUser(Intent intent, GaiaUserHandle user) {
        broadcastIntentAsUser(intent, user == null ? 0 : user.getIdentifier());
    }

    /**
     * Always ordered. A non-null BroadcastReceiver is wrapped in IntentReceiverWrapper bound to
     * the host context and handler, so it receives the final result once every receiver has run.
     */
    public void sendBroadcastAsUser(Intent intent, GaiaUserHandle user, String receiverPermission, BroadcastReceiver receiver, Handler handler, int resultCode, String resultData, Bundle resultExtras) {
        long token = Binder.clearCallingIdentity();

        try {
            int userId = user == null ? 0 : user.getIdentifier();
            startActivityAsGuest(intent, receiver != null ? new IntentReceiverWrapper(ClientManager.get().getContext(), receiver, handler) : null, resultCode, resultData, resultExtras, true, false, userId);
        } finally {
            Binder.restoreCallingIdentity(token);
        }

    }

    /**
     * Copies the intent so the caller's instance is not modified, records the user id under an
     * extra key when a user is given, and binds through the host context.
     */
    public boolean bindServiceAsUser(Intent service, ServiceConnection connection, int flags, GaiaUserHandle user) {
        Intent intent = new Intent(service);
        if (user != null) {
            intent.putExtra("GaiaKey@_vuser_id_", user.getIdentifier());
        }
        return ClientManager.get().getContext().bindService(intent, connection, flags);
    }

    /**
     * Throws a SecurityException naming the method when the uid belongs to an isolated process.
     */
    private static void checkNotIsolated(int uid, String methodName) {
        if (GaiaUserHandle.isIsolated(uid)) {throw new SecurityException("Isolated process not allowed to call "+methodName);}
    }

    /**
     * Service tokens handed to guests are the ServiceRecordG objects themselves, so any other
     * binder maps to null.
     */
    private ServiceRecordG toServiceRecord(IBinder token) {
        return token instanceof ServiceRecordG ? (ServiceRecordG) token : null;
    }

    /**
     * An explicitly started service is active. Otherwise the answer depends on requesting. When
     * false, the service is active only if auto-create connections remain. When true, the caller's
     * callerFgApp value is returned as given. For example, stopService clears startRequested and
     * passes false, so the service survives only while BIND_AUTO_CREATE connections exist.
     */
    private boolean isServiceActive(ServiceRecordG r, boolean requesting, boolean callerFgApp) {
        if(r.startRequested) {
            return true;
        } else {
            if(!requesting) {
                requesting = r.hasAutoCreateConnections();
            } else {
                requesting = callerFgApp;
            }

            return requesting;
        }
    }

    /**
     * Runs once the process has bound. It drains pendingServices in FIFO order, brings each one
     * up, then stops it at once if it is neither started nor held by auto-create connections. A
     * null process is ignored.
     */
    private void startLazyServices(ProcessRecordG app) {
        if(app == null) {
            return;
        }

        while(app.pendingServices.size() > 0) {
            ServiceRecordG serviceRecord = app.pendingServices.remove(0);
            LogUtils.info(TAG, "lazyStartServices do start: %s", serviceRecord);
            bringUpService(serviceRecord, app);
            if (!isServiceActive(serviceRecord, false, false)) {
                bringDownService(serviceRecord);
            }
        }
    }

    /**
     * Maps the guest id and tag through the notification service and records the notification
     * there before posting it to the host. A failed post is only printed, so the recorded entry
     * stays.
     */
    private void postServiceNotification(int vuserId, int notificationId, String pkg, Notification notification) {
        int guestId = GaiaNotificationManagerService.getInstance().dealNotificationId(notificationId, pkg, null, vuserId);
        String guestTag = GaiaNotificationManagerService.getInstance().dealNotificationTag(guestId, pkg, null, vuserId);
        GaiaNotificationManagerService.getInstance().addNotification(guestId, guestTag, pkg, vuserId, notification);

        try {
            LogUtils.debug(TAG, "notifyNotification: id=%s, tag=%s, notification=%s", guestId, guestTag, notification);
            notificationManager.notify(guestTag, guestId, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same id and tag mapping as postServiceNotification, so the cancel targets the host
     * notification that the post created.
     */
    private void cancelServiceNotification(int vuserId, int notificationId, String pkg) {
        int guestId = GaiaNotificationManagerService.getInstance().dealNotificationId(notificationId, pkg, null, vuserId);
        String guestTag = GaiaNotificationManagerService.getInstance().dealNotificationTag(guestId, pkg, null, vuserId);
        LogUtils.debug(TAG, "cancelNotification: id=%d, tag=%s", guestId, guestTag);
        notificationManager.cancel(guestTag, guestId);
    }

    /**
     * Dependent services are readied first because broadcast routing queries package and user data
     * from them. Both queues share the RunningData handler and differ in name, timeout and the
     * last flag.
     */
    private void initManagers() {
        GaiaSystemService.getServiceHolder().ensureReady();
        GaiaNotificationManagerService.getServiceHolder().ensureReady();
        GaiaPackageManagerService.getServiceHolder().ensureReady();
        GaiaUserManagerService.getServiceHolder().ensureReady();
        this.foregroundQueue = new BroadcastQueue(this, this.runningData.getHandler(), "foreground", BroadcastConstants.foregroundTimeout(), false);
        this.backgroundQueue = new BroadcastQueue(this, this.runningData.getHandler(), "background", BroadcastConstants.backgroundTimeout(), true);
        this.dispatchQueues.add(this.foregroundQueue);
        this.dispatchQueues.add(this.backgroundQueue);
    }

    /**
     * Every broadcast and receiver entry point calls this first, so the queues exist before they
     * are used.
     */
    private static void ensureInitialized() {
    	getActivityService().ensureReady();
    }

    /**
     * Hands each activity of the dead process to ActivityStack for its own death handling.
     */
    private void onProcessDeadActivities(ProcessRecordG app) {
        List<ActivityRecordG> records = this.runningData.getActivitiesOfProcess(app);

        for(ActivityRecordG rec : records) {
            LogUtils.info(TAG, "onProcessDead activity: %s", rec);
            this.activityStack.onActivityProcessDead(rec);
        }

    }

    /**
     * First drops the connections this process held as a client. The process is passed as skipApp,
     * and app.connections is cleared afterwards in one step. Then every service hosted in the
     * process is removed from RunningData and detached. A zero createRealTime makes bringUpService
     * schedule creation again, and the reset binding flags make the next bind request a fresh
     * binder while the binding intents are kept.
     */
    private void onProcessDeadServices(ProcessRecordG app) {
        for(int i = app.connections.size() - 1; i >= 0; --i) {
            ConnectionRecord r = app.connections.valueAt(i);
            this.removeConnectionLocked(r, app, null);
        }

        app.connections.clear();

        List<ServiceRecordG> services = this.runningData.getServicesOfProcess(app);

        for(ServiceRecordG rec : services) {
            LogUtils.info(TAG, "onProcessDead service: %s", rec);
            this.runningData.removeServiceRecord(rec);
            rec.app = null;
            rec.createRealTime = 0L;

            for(int i = rec.bindings.size() - 1; i >= 0; --i) {
                IntentBindingRecord binding = rec.bindings.valueAt(i);
                binding.binder = null;
                binding.hasBound = false;
                binding.received = false;
                binding.requested = false;
            }
        }

    }

    /**
     * Work runs on the handler under this object's lock. The order is the deferred activity, then
     * deferred services, then broadcasts held back while the process was not bound.
     */
    public void onGuestProcessBound(ProcessRecordG app) {
        LogUtils.info(TAG, "onGuestProcessBound: (%s)(%s)%s", app.vuserId, app.packageName, app.processName);
        getHandler().post(() -> {
            synchronized (this) {
                if (app.pendingActivity != null) {
                    LogUtils.info(TAG, "real start lazyStartActivity: %s", app.pendingActivity);
                    activityStack.startLazyActivity(app.pendingActivity);
                }
                startLazyServices(app);
                notifyReceiversForProcess(app);
            }
        });
    }

    /**
     * postAtFrontOfQueue runs the cleanup ahead of work already queued on the handler. Process
     * removal comes first, then broadcasts, then services, then activities, all under one lock.
     */
    public void onGuestProcessDead(final ProcessRecordG app) {
    	LogUtils.warnFormat(TAG, "onGuestProcessDead(receive DeathRecipient): %s", app);
    	getHandler().postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
	    		synchronized(GuestActivityManagerService.this) {
	    			runningData.removeProcess(app);
	    			cleanupProcessBroadcasts(app);
	    			onProcessDeadServices(app);
	    			onProcessDeadActivities(app);
	    		}
			}
    	});
    }
    
    /** Remove all registered receivers associated with a process */
    private void cleanupProcessBroadcasts(ProcessRecordG app) {
    	// Queues drop their deliveries to the process first, so no broadcast is sent to it while
    	// its receiver lists are being removed.
    	removeProcessFromQueues(app);
        for (int i = app.receivers.size() - 1 ; i >= 0; i--) {
        	removeReceiverList(app.receivers.valueAt(i));
        }
        app.receivers.clear();
    }
    
    /**
     * Removes the binder's map entry and each of its filters from the resolver. Detaching the list
     * from app.receivers and unlinking death notification are left to the callers.
     */
    void removeReceiverList(ReceiverListG rl) {
        receiverLists.remove(rl.receiver.asBinder());
        for (int i=rl.size()-1; i>=0; i--) {
        	final BroadcastFilterG bf = rl.get(i);
            receiverFilters.removeFilter(bf);
        }
    }

    /**
     * Expands the user id into concrete users and queries manifest receivers for each. For
     * non-zero users it drops the flagged receivers, and it turns empty lists into null. The first
     * non-null list becomes the result itself, and later lists are appended to it. A
     * FLAG_SINGLE_USER component is added only once across users. With users 0 and 10, a
     * single-user receiver X and a normal receiver Y, the result holds X once and Y twice.
     */
    private List<ResolveInfo> queryBroadcastReceivers(Intent intent, int vuserId) {
        int[] vuserIds = GaiaUserManagerService.getInstance().resolveVuserIds(vuserId);
        List<ResolveInfo> resolves = null;

        try {
            HashSet<ComponentName> singleUserReceivers = null;
            boolean scannedFirstReceivers = false;

            for(int id : vuserIds) {
                List<ResolveInfo> receivers = GaiaPackageManagerService.getInstance().queryIntentReceivers(intent, intent.getType(), 0, id);
                if (id != 0 && receivers != null) {
                    Iterator<ResolveInfo> it = receivers.iterator();
                    while (it.hasNext()) {
                        // receivers limited to the system user
                        if ((it.next().activityInfo.flags & 0x20000000) != 0) {
                            it.remove();
                        }
                    }
                }

                if (receivers != null && receivers.size() == 0) {
                    receivers = null;
                }

                if (resolves == null) {
                    resolves = receivers;
                } else if (receivers != null) {
                    // The single-user set is seeded from the first list only when a second
                    // non-null list arrives, so a single-user receiver from that first list is not
                    // added again.
                    if (!scannedFirstReceivers) {
                        for (ResolveInfo ri : resolves) {
                            if ((ri.activityInfo.flags & ActivityInfo.FLAG_SINGLE_USER) != 0) {
                                ComponentName comp = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                                if (singleUserReceivers == null) {
                                    singleUserReceivers = new HashSet<>();
                                }
                                singleUserReceivers.add(comp);
                            }
                        }
                        scannedFirstReceivers = true;
                    }

                    for (ResolveInfo ri : receivers) {
                        if ((ri.activityInfo.flags & ActivityInfo.FLAG_SINGLE_USER) != 0) {
                            ComponentName comp = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                            if (singleUserReceivers == null) {
                                singleUserReceivers = new HashSet<>();
                            }
                            if (!singleUserReceivers.contains(comp)) {
                                singleUserReceivers.add(comp);
                                resolves.add(ri);
                            }
                            continue;
                        }
                        resolves.add(ri);
                    }
                }
            }
        } catch (Throwable e) {
            // on failure, the receivers collected so far are returned
        }

        return resolves;
    }

    boolean checkPermission(String permission, int pid, String packageName, int uid) {
        return true;
    }

    /**
     * Below Jelly Bean every broadcast uses the background queue; otherwise
     * FLAG_RECEIVER_FOREGROUND selects the foreground queue. registerReceiver's sticky replay uses
     * the same rule.
     */
    BroadcastQueue selectQueue(Intent intent) {
        if (!SdkVersion.isAtLeastJellyBean()) {
            return backgroundQueue;
        }

        return (intent.getFlags() & Intent.FLAG_RECEIVER_FOREGROUND) != 0 ? foregroundQueue : backgroundQueue;
    }

    private void notifyPackageChanged(int flags, String[] changedPkgs, int userId) {}

    private void enforceProviderPermission(ProviderInfo info, int callingPid) {}

    /**
     * Returns 0 on every normal path, including the shortcut actions, and reports denials by
     * throwing. Working on a copy of the intent, it resolves the type, checks what a non-system
     * caller may send, applies action side effects and stores sticky copies. It then gathers
     * manifest and registered receivers, sends registered ones in parallel for unordered
     * broadcasts, and places everything else into one ordered record merged by priority.
     */
    @SuppressLint("WrongConstant")
    private int performBroadcast(ProcessRecordG callerApp, String callerPackage,
                                 Intent intent, GuestIntentReceiver resultTo, int resultCode,
                                 String resultData, Bundle resultExtras, boolean serialized,
                                 boolean sticky, int userId, int callingPid, int callingUid) {
        // The copy keeps the flags, package and type set below from leaking into the caller's
        // intent object.
        Intent intent2 = new Intent(intent);
        intent2.resolveType(getContentResolver());
        intent2.addFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
        LogUtils.verbose(TAG, (sticky ? "Broadcast sticky: " : "Broadcast: ") + intent2 + " ordered=" + serialized + " vuserId=" + userId);
        if (resultTo != null && !serialized) {
            LogUtils.warn(TAG, "Broadcast " + intent2 + " not ordered but result callback requested!");
        }

        String action = intent2.getAction();
        // Only the host system uid skips the protected, restricted and app-widget checks below.
        boolean callerIsSystem = callingUid == Process.SYSTEM_UID;
        boolean isProtectedBroadcast = BroadcastActions.isProtectedBroadcast(action);
        if(!callerIsSystem) {
            String msg;
            if(isProtectedBroadcast) {
                msg = "Permission Denial: not allowed to send broadcast " + action + " from pid=" + callingPid + ", uid=" + callingUid;
                LogUtils.warn(TAG, msg);
                throw new SecurityException(msg);
            }

            // The two app-widget actions are allowed from a non-system caller only when it is
            // known and targets its own package. An explicit component in another package is
            // refused, and an implicit intent is confined to the caller's package.
            if(!"android.appwidget.action.APPWIDGET_CONFIGURE".equals(action) && !"android.appwidget.action.APPWIDGET_UPDATE".equals(action)) {
                if(BroadcastActions.isRestrictedBroadcast(action)) {
                    msg = "Permission Denial: not allowed to send broadcast " + action + " from pid=" + callingPid + ", uid=" + callingUid;
                    LogUtils.warnFormat(TAG, msg);
                    throw new SecurityException(msg);
                }
            } else {
                if(callerPackage == null) {
                    msg = "Permission Denial: not allowed to send broadcast " + action + " from unknown caller.";
                    LogUtils.warn(TAG, msg);
                    throw new SecurityException(msg);
                }

                if(intent2.getComponent() != null) {
                    if(!intent2.getComponent().getPackageName().equals(callerPackage)) {
                        msg = "Permission Denial: not allowed to send broadcast " + action + " to " + intent2.getComponent().getPackageName() + " from " + callerPackage;
                        LogUtils.warn(TAG, msg);
                        throw new SecurityException(msg);
                    }
                } else {
                    intent2.setPackage(callerPackage);
                }
            }
        }

        if(action != null) {
            if(BroadcastActions.isIncludeBackgroundAction(action)) {
                LogUtils.verbose(TAG, "Broadcast action " + action + " forcing include-background");
                // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND
                intent2.addFlags(16777216);
            }

            if(BroadcastActions.isRegisteredOnlyAction(action)) {
                intent2.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            }

            // Action side effects run before any receiver is queried. Unavailable external apps
            // are killed for the given user, and removal or change kills the package unless
            // EXTRA_DONT_KILL_APP is set.
            switch(action) {
                case Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE: {
                    String[] pkgList = intent2.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                    for (String pkg : pkgList) {
                        this.killPackage(pkg, userId);
                    }

                    this.notifyPackageChanged(1, pkgList, userId);
                    break;
                }
                case Intent.ACTION_PACKAGE_REMOVED:
                case Intent.ACTION_PACKAGE_CHANGED: {
                    Uri data = intent2.getData();
                    if (data != null) {
                        String pkgName = data.getSchemeSpecificPart();
                        if(pkgName != null && !intent2.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false)) {
                            this.killPackage(pkgName, userId);
                        }
                    }
                    break;
                }
                case Intent.ACTION_PACKAGE_REPLACED: {
                    Uri data = intent2.getData();
                    if (data != null) {
                        String pkgName = data.getSchemeSpecificPart();
                        if(pkgName != null) {
                            this.notifyPackageChanged(3, new String[]{pkgName}, userId);
                        }
                    }
                    break;
                }
                case "android.hardware.action.NEW_PICTURE":
                case "android.hardware.action.NEW_VIDEO":
                    intent2.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    break;
                // Shortcut actions stop here, before sticky storage and receiver lookup, so no
                // guest receiver gets them.
                case Intent.ACTION_CREATE_SHORTCUT:
                case "com.android.launcher.action.INSTALL_SHORTCUT":
                case "com.android.launcher.action.UNINSTALL_SHORTCUT":
                    return 0;
                default:
                    break;
            }
        }

        // Sticky broadcasts cannot name a component. A per-user sticky that is filterEquals to a
        // global one for the same action is rejected, but a global sticky is not checked against
        // the per-user ones.
        if(sticky) {
            if(intent2.getComponent() != null) {
                throw new SecurityException("Sticky broadcasts can't target a specific component");
            }

            if(userId != -1) {
                ArrayMapG<String, ArrayList<Intent>> sub = this.stickyBroadcasts.get(-1);
                if(sub != null) {
                    ArrayList<Intent> list = sub.get(intent2.getAction());
                    if(list != null) {
                        int count = list.size();

                        for(int i = 0; i < count; ++i) {
                            if(intent2.filterEquals(list.get(i))) {
                                throw new IllegalArgumentException("Sticky broadcast " + intent2 + " for user " + userId + " conflicts with existing global broadcast");
                            }
                        }
                    }
                }
            }

            ArrayMapG<String, ArrayList<Intent>> subSticky = this.stickyBroadcasts.get(userId);
            if(subSticky == null) {
                subSticky = new ArrayMapG<>();
                this.stickyBroadcasts.put(userId, subSticky);
            }

            ArrayList<Intent> stickies = subSticky.get(intent2.getAction());
            if(stickies == null) {
                stickies = new ArrayList<>();
                subSticky.put(intent2.getAction(), stickies);
            }

            // The loop index outlives the loop. A filterEquals match is overwritten in place, so
            // two stickies that differ only in extras leave just the newer one. If nothing
            // matches, i equals the count and the copy is appended.
            int stickiesCount = stickies.size();

            int i;
            for(i = 0; i < stickiesCount; ++i) {
                if(intent2.filterEquals(stickies.get(i))) {
                    stickies.set(i, new Intent(intent2));
                    break;
                }
            }

            if(i >= stickiesCount) {
                stickies.add(new Intent(intent2));
            }
        }

        // Raw list because it will hold both ResolveInfo entries and BroadcastFilterG entries once
        // the priority merge below has run.
        List receivers = null;
        if((intent2.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) == 0) {
            receivers = this.queryBroadcastReceivers(intent2, userId);
        }

        List registeredReceivers = null;
        // An intent with an explicit component reaches only manifest receivers; registered filters
        // are not consulted.
        if(intent2.getComponent() == null) {
            registeredReceivers = this.receiverFilters.queryIntent(intent2, intent2.getType(), false, userId);
        }

        boolean replacePending = (intent2.getFlags() & Intent.FLAG_RECEIVER_REPLACE_PENDING) != 0;

        LogUtils.verbose(TAG, "Enqueueing broadcast: " + intent2.getAction() + " replacePending=" + replacePending);
        int NR = registeredReceivers != null ? registeredReceivers.size() : 0;
        // For unordered broadcasts every registered receiver goes into one parallel record. When
        // replacePending is set and the queue swaps out a pending parallel record, nothing new is
        // enqueued. Clearing the list afterwards leaves only manifest receivers for the ordered
        // record.
        if(!serialized && NR > 0) {
            BroadcastQueue queue = this.selectQueue(intent2);
            BroadcastRecord r = new BroadcastRecord(queue, intent2, callerApp, callerPackage, callingPid, callingUid, intent2.getType(), registeredReceivers, resultTo, resultCode, resultData, resultExtras, serialized, sticky, false, userId, false);
            if(DEBUG) {
                LogUtils.info(TAG, "Enqueueing parallel broadcast: %s", r);
            }

            boolean replaced = replacePending && queue.replaceParallelBroadcast(r) != null;
            if(!replaced) {
                queue.enqueueParallelBroadcast(r);
                queue.scheduleBroadcasts();
            }

            registeredReceivers = null;
            NR = 0;
        }

        // ir indexes the registered receivers still to place; it stays 0 and NR keeps its count
        // only for ordered broadcasts.
        int ir = 0;
        if(receivers != null) {
            String[] skipPackages;
            // The package named in the data URI of added, restarted or data-cleared broadcasts is
            // removed from the manifest receivers. For external-apps-available, every listed
            // package is removed instead.
            if(!"android.intent.action.PACKAGE_ADDED".equals(intent2.getAction()) && !"android.intent.action.PACKAGE_RESTARTED".equals(intent2.getAction()) && !"android.intent.action.PACKAGE_DATA_CLEARED".equals(intent2.getAction())) {
                if("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE".equals(intent2.getAction())) {
                    skipPackages = intent2.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                } else {
                    skipPackages = null;
                }
            } else {
                Uri data = intent2.getData();
                String ssp = data != null ? data.getSchemeSpecificPart() : null;
                if(ssp != null) {
                    skipPackages = new String[]{ssp};
                } else {
                    skipPackages = null;
                }
            }

            if(skipPackages != null && skipPackages.length > 0) {
                for(String skipPackage : skipPackages) {
                    if(skipPackage != null) {
                        Iterator it = receivers.iterator();

                        while(it.hasNext()) {
                            ResolveInfo curt = (ResolveInfo)it.next();
                            if(curt.activityInfo.packageName.equals(skipPackage)) {
                                it.remove();
                            }
                        }
                    }
                }
            }

            // Merge registered receivers into the manifest receivers by priority
            int NT = receivers.size();
            int it = 0;
            ResolveInfo curt = null;
            BroadcastFilterG curr = null;

            // A registered filter is inserted ahead of the first manifest receiver with the same
            // or lower priority. For manifest priorities [10, 0] and registered [5, 0], the result
            // is [M10, R5, R0, M0]. The insertion advances both the index and NT, so the manifest
            // entry still held in curt is compared again at its new index.
            while(it < NT && ir < NR) {
                if(curt == null) {
                    curt = (ResolveInfo)receivers.get(it);
                }

                if(curr == null) {
                    curr = (BroadcastFilterG)registeredReceivers.get(ir);
                }

                if(curr.getPriority() >= curt.priority) {
                    receivers.add(it, curr);
                    ++ir;
                    ++it;
                    ++NT;
                    curr = null;
                } else {
                    ++it;
                    curt = null;
                }
            }
        }

        // Registered receivers left after the merge, or all of them when there were no manifest
        // receivers, go at the end of the ordered list.
        for(; ir < NR; ++ir) {
            if(receivers == null) {
                receivers = new ArrayList();
            }

            receivers.add(registeredReceivers.get(ir));
        }

        // An ordered record is created even with no receivers when a result receiver exists.
        if((receivers != null && receivers.size() > 0) || resultTo != null) {
            BroadcastQueue queue = this.selectQueue(intent2);
            BroadcastRecord r = new BroadcastRecord(queue, intent2, callerApp, callerPackage, callingPid, callingUid, intent2.getType(), receivers, resultTo, resultCode, resultData, resultExtras, serialized, sticky, false, userId, false);
            if(DEBUG) {LogUtils.info(TAG, "Enqueueing ordered broadcast: %s", r);}

            BroadcastRecord oldRecord = null;
            // When a pending ordered record is replaced, the old record's result receiver gets a
            // final result with code 0 and no data, and the new record is not enqueued a second
            // time.
            if(replacePending) {
                oldRecord = queue.replaceOrderedBroadcast(r);
            }

            if(oldRecord != null) {
                if(oldRecord.resultTo != null) {
                    BroadcastQueue oldQueue = this.selectQueue(oldRecord.intent);

                    try {
                        oldQueue.performReceive(oldRecord.callerApp, oldRecord.resultTo, oldRecord.intent, 0, null, null, false, false, oldRecord.userId);
                    } catch (RemoteException e) {
                        LogUtils.warnWithThrowable(TAG, "Failure [" + queue.queueName + "] sending broadcast result of " + intent2, e);
                    }
                }
            } else {
                queue.enqueueOrderedBroadcast(r);
                queue.scheduleBroadcasts();
            }
        }

        return 0;
    }

    /**
     * Returns null on success or an error text. In a bound process it only delivers queued start
     * arguments. Otherwise it starts the process if needed. If that fails, the service is brought
     * down and the reason returned; if the process is bound, the service is brought up; if not, it
     * is queued once in pendingServices for startLazyServices.
     */
    private String startServiceLocked(ServiceRecordG r) {
        if(r.app != null && r.app.isBound()) {
            this.sendServiceArgs(r);
            return null;
        } else {
            ProcessRecordG app = GProcessSupervisorProvider.startProcessIfNeeded(r.serviceInfo);
            if(app == null) {
                String reason = "Unable to launch app " + r.serviceInfo.packageName + "/" + r.serviceInfo.applicationInfo.uid + " for service " + r + ": process is bad";
                LogUtils.errorFormat(TAG, reason, r);
                this.bringDownService(r);
                return reason;
            } else {
                if(app.isBound()) {
                    this.bringUpService(r, app);
                } else if(!app.pendingServices.contains(r)) {
                    LogUtils.info(TAG, "lazyStartServices add: %s", r);
                    app.pendingServices.add(r);
                }

                return null;
            }
        }
    }

    /**
     * Drains pendingStarts in FIFO order. An entry with a null intent is sent only if it was the
     * sole pending start at entry. For example, [A with intent, B null] sends A and drops B, while
     * [B null] alone is sent. On a remote failure the method returns, so the remaining entries
     * stay queued.
     */
    private void sendServiceArgs(ServiceRecordG r) {
        int size = r.pendingStarts.size();
        if(size == 0) {
            return;
        }

        while(r.pendingStarts.size() > 0) {
            ServiceRecordG.StartArgs args = r.pendingStarts.remove(0);
            if(args.intent != null || size <= 1) {
                LogUtils.info(TAG, "bringUpServiceLocked scheduleServiceArgs: %s", args);

                try {
                    r.app.getGuestClient().scheduleServiceArgs(r, r.serviceInfo, args.id, 0, args.intent);
                } catch (Exception e) {
                    LogUtils.errorWithThrowable(TAG, "bringUpServiceLocked scheduleServiceArgs failed: " + e.getMessage(), e);
                    return;
                }
            }
        }

    }

    /**
     * Returns true only when the service was brought down here.
     */
    private boolean stopServiceIfUnused(ServiceRecordG r, boolean requesting, boolean callerFgApp) {
        if(this.isServiceActive(r, requesting, callerFgApp)) {
            return false;
        } else {
            this.bringDownService(r);
            return true;
        }
    }

    /**
     * Removes the record and tells every connection, marked serviceDead, that the service is gone.
     * If the service was created in a process with a client, each bound binding is unbound and the
     * stop is scheduled. A failed remote call falls back to forceStopService. Bindings and queued
     * starts are cleared last; the connections map itself is left as it is.
     */
    private void bringDownService(ServiceRecordG r) {
        LogUtils.info(TAG, "bringDownServiceLocked real stop for serviceRecord: %s", r);
        this.runningData.removeServiceRecord(r);
        ComponentName comp = ComponentUtils.toComponentName(r.serviceInfo);

        for(int i = r.connections.size() - 1; i >= 0; --i) {
            ArrayList<ConnectionRecord> list = r.connections.valueAt(i);

            for(int j = 0; j < list.size(); ++j) {
                ConnectionRecord cr = list.get(j);
                cr.serviceDead = true;
                LogUtils.info(TAG, "disconnect conn(%s) for compName(%s)", cr.conn, comp);
                this.sendServiceConnection(cr.conn, comp, null, true);
            }
        }

        if(r.app != null && r.app.getGuestClient() != null && r.createRealTime > 0L) {
            for(int i = r.bindings.size() - 1; i >= 0; --i) {
                IntentBindingRecord binding = r.bindings.valueAt(i);
                if(binding.hasBound) {
                    binding.hasBound = false;
                    binding.requested = false;
                    Intent intent = binding.intent.getIntent();
                    LogUtils.debug(TAG, "bringDownServiceLocked scheduleUnbindService for record: %s, intent: %s", r, intent);

                    try {
                        r.app.getGuestClient().scheduleUnbindService(r, intent);
                    } catch (Exception e) {
                        LogUtils.warnWithThrowable(TAG, "bringDownServiceLocked scheduleUnbindService exception: ", e);
                        this.forceStopService(r);
                    }
                }
            }

            r.foregroundId = 0;
            LogUtils.debug(TAG, "bringDownServiceLocked scheduleStopService for record: %s", r);

            try {
                // Set before the remote call so that the done-executing report of type 2 in
                // setProcessState fully resets the record.
                r.destroying = true;
                r.app.getGuestClient().scheduleStopService(r);
            } catch (Exception e) {
                LogUtils.warnWithThrowable(TAG, "bringDownServiceLocked scheduleStopService exception: ", e);
                this.forceStopService(r);
            }
        }

        r.bindings.clear();
        r.pendingStarts.clear();
    }

    /**
     * The dead flag also picks the log wording; remote failures are logged and not rethrown.
     */
    private void sendServiceConnection(GuestCallback conn, ComponentName componentName, IBinder binder, boolean dead) {
        String action = dead ? "disconnect" : "connect";

        try {
            conn.connected(componentName, binder, dead);
            LogUtils.info(TAG, "%s service(%s, %s, %s) with IBinder(%s) success", action, conn, componentName, dead, binder);
        } catch (RemoteException e) {
            LogUtils.severe(TAG, "%s service(%s, %s, %s) with IBinder(%s) failed", action, conn, componentName, dead, binder);
        }

    }

    /**
     * stopping clears the destroying flag and every binding; processDead detaches the process and
     * zeroes createRealTime so the next bring-up schedules creation again.
     */
    private void resetServiceRecord(ServiceRecordG r, boolean stopping, boolean processDead) {
        if(stopping) {
            r.destroying = false;
            r.bindings.clear();
        }

        if(processDead) {
            r.app = null;
            r.createRealTime = 0L;
        }

    }

    /**
     * Resets both the stopping state and the process state; bringDownService and
     * removeConnectionLocked use it when a remote unbind or stop call fails.
     */
    private void forceStopService(ServiceRecordG r) {
        this.resetServiceRecord(r, true, true);
    }

    /**
     * Resolves with flags 0; a null intent or no match yields null.
     */
    static ServiceInfo resolveServiceInfo(Intent intent, int vuserId) {
        return resolveServiceForUser(intent, 0, vuserId);
    }

    static ServiceInfo resolveServiceForUser(Intent intent, int flag, int vuserId) {
        if(intent == null) {
            return null;
        } else {
            ResolveInfo r = GaiaPackageManagerService.getInstance().resolveServiceIntent(intent, intent.getType(), flag, vuserId);
            return r == null ? null : r.serviceInfo;
        }
    }

    /**
     * Resolves the type through the host resolver only when the intent does not already carry one.
     */
    static ActivityInfo resolveActivity(Intent intent, int vuserId) {
        if(intent == null) {
            return null;
        } else {
            ResolveInfo r = GaiaPackageManagerService.getInstance().resolveIntent(intent, intent.resolveTypeIfNeeded(getContentResolver()), 0, vuserId);
            return r == null ? null : r.activityInfo;
        }
    }

    /**
     * Looks up the resolved service's running record and creates one only when create is true and
     * the supervisor returns a non-negative vpid. stopService passes false, so stopping a service
     * that never ran creates nothing. The tag only labels the log lines.
     */
    private ServiceRecordG retrieveServiceRecord(Intent intent, int vuserId, String tag, boolean create) {
        ServiceInfo resolvedService = resolveServiceInfo(intent, vuserId);
        if(resolvedService == null) {
            LogUtils.severe(TAG, "%s serviceInfo not resolved for intent: %s", tag, intent);
            return null;
        } else {
            ServiceRecordG record = this.runningData.findServiceRecord(resolvedService, false);
            if(record != null) {
                LogUtils.info(TAG, "%s resolved service record: %s", tag, record);
            } else {
                if(!create) {
                    return null;
                }

                int vpid = GProcessSupervisorProvider.fetchVpid(resolvedService);
                if(vpid < 0) {
                    LogUtils.severe(TAG, "%s vpid fetch failed: %s", tag, intent);
                    return null;
                }

                record = new ServiceRecordG(resolvedService, vpid);
                this.runningData.addServiceRecord(record);
                LogUtils.info(TAG, "%s create new record: %s", tag, record);
            }

            return record;
        }
    }

    /**
     * Creation is scheduled only when the record is unattached or was never created.
     * createRealTime is set only after the remote call succeeds, so later checks read it as proof
     * of creation. Bindings are requested before start arguments are sent. An attach or create
     * failure returns early and leaves queued starts in place.
     */
    private void bringUpService(ServiceRecordG r, ProcessRecordG app) {
        if(app == null) {
            LogUtils.error(TAG, "scheduleStartServiceLocked skip for app not available");
        } else {
            if(r.app == null || r.createRealTime <= 0L) {
                if(!r.attachProcess(app)) {
                    LogUtils.errorFormat(TAG, "bringUpServiceLocked attach process failed: %s", r);
                    return;
                }

                LogUtils.debug(TAG, "bringUpServiceLocked scheduleCreateService for record: %s", r);

                try {
                    r.app.getGuestClient().scheduleCreateService(r, r.serviceInfo);
                    r.createRealTime = SystemClock.elapsedRealtime();
                } catch (Exception e) {
                    LogUtils.errorWithThrowable(TAG, "bringUpServiceLocked scheduleCreateService failed: " + e.getMessage(), e);
                    return;
                }
            }

            this.requestAllBindings(r);
            this.sendServiceArgs(r);
        }
    }

    /**
     * Stops at the first binding that cannot be requested, since later ones would fail on the same
     * service state.
     */
    private void requestAllBindings(ServiceRecordG r) {
        Iterator<IntentBindingRecord> iterator = r.bindings.values().iterator();

        while(iterator.hasNext()) {
            IntentBindingRecord ibr = iterator.next();
            if(!this.requestServiceBinding(r, ibr, false)) {
                break;
            }
        }

    }

    /**
     * Returns false when the service is not created or the remote call fails, and true otherwise,
     * even when nothing was sent. A binding is requested only once unless rebind is set, and only
     * while at least one app holds it. A rebind does not set requested.
     */
    private boolean requestServiceBinding(ServiceRecordG r, IntentBindingRecord i, boolean rebind) {
        if(r.app != null && r.createRealTime > 0L) {
            if((!i.requested || rebind) && i.apps.size() > 0) {
                Intent intent = i.intent.getIntent();
                LogUtils.debug(TAG, "requestServiceBindingLocked scheduleBindService for record: %s, intent: %s", r, intent);

                try {
                    r.app.getGuestClient().scheduleBindService(r, intent, rebind);
                    if(!rebind) {
                        i.requested = true;
                    }

                    i.hasBound = true;
                    i.doRebind = false;
                } catch (RemoteException e) {
                    LogUtils.errorWithThrowable(TAG, "requestServiceBindingLocked scheduleBindService exception: ", e);
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Entry point for broadcasts despite its name. The caller record is found by pid; an unknown
     * caller leaves the package null, which the app-widget check refuses. The broadcast runs under
     * this object's lock and may throw a SecurityException or an IllegalArgumentException.
     */
    public @Override
    int startActivityAsGuest(Intent intent, GuestIntentReceiver resultTo, int resultCode, String resultData, Bundle resultExtras, boolean ordered, boolean sticky, int userId) {
        ensureInitialized();
        int callingPid = GaiaBinder.getCallingPid();
        int callingUid = GaiaBinder.getCallingUid();
        ProcessRecordG callerApp = this.runningData.getProcessByPid(callingPid);
        String callerPackage = callerApp != null ? callerApp.packageName : null;
        synchronized(this) {
            return this.performBroadcast(callerApp, callerPackage, intent, resultTo, resultCode, resultData, resultExtras, ordered, sticky, userId, callingPid, callingUid);
        }
    }

    public @Override
    int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options, int vuserId) {
        return this.activityStack.startActivity(vuserId, intent, resultTo, resultWho, requestCode, options);
    }

    public @Override
    int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options, int vuserId) {
        return this.activityStack.startActivities(vuserId, intents, resolvedTypes, resultTo, options);
    }

    public @Override
    void activityDestroyed(IBinder token) {
        this.activityStack.activityDestroyed(token);
    }

    public @Override
    void reportActivityState(IBinder token, int state) {
        this.activityStack.reportActivityState(token, state);
    }

    public @Override
    ComponentName getCallingActivity(IBinder token) {
        return this.activityStack.getCallingActivity(token);
    }

    /**
     * Forwards to ActivityStack.startActivityForToken with the user id as first argument.
     */
    public @Override
    int bindService2(Intent service, IBinder token, IBinder myToken, Bundle extras, int vuserId) {
        return this.activityStack.startActivityForToken(vuserId, service, token, myToken, extras);
    }

    public @Override
    void unbindService(IBinder token) {
        this.activityStack.unbindService(token);
    }

    public @Override
    void publishBinding(String pkgName, IBinder binder, int clsHash, Intent intent) {
        this.activityStack.publishBinding(pkgName, binder, clsHash, intent);
    }

    /**
     * Binds a guest service for a client. Returns -1 when the caller process is unknown, 0 when
     * the calling activity or service cannot be resolved or an auto-create start fails, and 1
     * otherwise. The connection is recorded before any start attempt, so it stays registered even
     * when 0 is returned after a failed start.
     */
    public @Override
    int startActivityForResult(IBinder token, IBinder callerToken, Intent intent, GuestCallback connection, int flags, int vuserId) {
        LogUtils.info(TAG, "bindGuestService: %s", intent);
        LogUtils.debug(TAG, "bindGuestService callingUid=%d callingPid=%d", Binder.getCallingUid(), Binder.getCallingPid());
        synchronized(this) {
            ProcessRecordG callerApp = this.runningData.getProcessByToken(token);
            if(callerApp == null) {
                LogUtils.severe(TAG, "bindGuestService callerApp record not found: %s", token);
                return -1;
            }

            ActivityRecordG activity = null;
            if(callerToken != null) {
                activity = this.runningData.getActivityRecord(callerToken);
                if(activity == null) {
                    LogUtils.severe(TAG, "bindGuestService callerActivity record not found: %s", callerToken);
                    return 0;
                }
            }

            ServiceRecordG s = this.retrieveServiceRecord(intent, vuserId, "bindGuestService", true);
            if(s == null) {
                return 0;
            }

            ComponentName componentName = ComponentUtils.toComponentName(s.serviceInfo);
            AppBindRecord b = s.retrieveAppBinding(intent, callerApp);
            ConnectionRecord conn = new ConnectionRecord(b, activity, connection, flags);
            this.runningData.addConnection(conn);
            if((flags & Context.BIND_AUTO_CREATE) != 0 && this.startServiceLocked(s) != null) {
                return 0;
            }

            // When the binder has already been published, the client connects at once, and a
            // rebind is requested if this is the only app and doRebind was set earlier. Otherwise
            // a first binding request is sent unless one is already outstanding.
            if(s.app != null && s.createRealTime > 0L && b.intent.received) {
                this.sendServiceConnection(conn.conn, componentName, b.intent.binder, false);
                if(b.intent.apps.size() == 1 && b.intent.doRebind) {
                    this.requestServiceBinding(s, b.intent, true);
                }
            } else if(!b.intent.requested) {
                this.requestServiceBinding(s, b.intent, false);
            }

            return 1;
        }
    }

    /**
     * Handles an unbind-finished report, as its log line says. If apps still hold the binding it
     * is rebound now; otherwise doRebind is set so that the next bind by a single app triggers the
     * rebind.
     */
    public @Override
    void setServiceForeground(IBinder token, Intent intent, boolean removeNotification) {
        synchronized(this) {
            ServiceRecordG r = this.toServiceRecord(token);
            if(r == null) {
                LogUtils.warnFormat(TAG, "unbindFinished call with unknown service token(%s) for intent: %s", token, intent);
            } else {
                Intent.FilterComparison filter = new Intent.FilterComparison(intent);
                IntentBindingRecord b = r.bindings.get(filter);
                if(b != null) {
                    if(b.apps.size() > 0) {
                        this.requestServiceBinding(r, b, true);
                    } else {
                        b.doRebind = true;
                    }
                }

            }
        }
    }

    /**
     * Removes every connection of the callback. If removeConnectionLocked leaves the head entry in
     * place, it is dropped here, which keeps the loop from spinning forever. Returns false when
     * the callback has no connections.
     */
    public @Override
    boolean attachCallback(GuestCallback connection) {
        synchronized(this) {
            ArrayList<ConnectionRecord> connections = this.runningData.getConnections(connection);
            if(connections != null) {
                LogUtils.debug(TAG, "unbindGuestService unbind conn(%s) for records: %s", connection.asBinder(), connections.size());

                while(connections.size() > 0) {
                    ConnectionRecord conn = connections.get(0);
                    this.removeConnectionLocked(conn, null, null);
                    if(connections.size() > 0 && connections.get(0) == conn) {
                        LogUtils.warnFormat(TAG, "unbindGuestService %s not remove for binder(%s)", conn, connection.asBinder());
                        connections.remove(0);
                    }
                }

                return true;
            } else {
                LogUtils.warnFormat(TAG, "unbindGuestService connections not found for: %s", connection.asBinder());
                return false;
            }
        }
    }

    /**
     * Passes the activity as skipAct and clears its connection list after the loop rather than one
     * entry at a time.
     */
    public void removeConnectionsOfActivity(ActivityRecordG activity) {
        synchronized(this) {
            for(ConnectionRecord conn : activity.connections) {
                this.removeConnectionLocked(conn, null, activity);
            }
            activity.connections.clear();
        }
    }

    /**
     * Does nothing to the service once bringDownService has marked the connection serviceDead.
     * Otherwise the binding is unbound only when no app holds its intent any more and it had been
     * bound. Dropping an auto-create connection stops the service unless it was started or other
     * auto-create connections remain, because hasAutoCreateConnections is passed as callerFgApp.
     */
    private void removeConnectionLocked(ConnectionRecord c, ProcessRecordG skipApp, ActivityRecordG skipAct) {
        this.runningData.removeConnection(c, skipApp, skipAct);
        if(!c.serviceDead) {
            AppBindRecord b = c.binding;
            ServiceRecordG s = b.service;
            ProcessRecordG app = s.app;
            if(app != null && app.getGuestClient() != null && s.createRealTime > 0L && b.intent.apps.size() == 0) {
                IntentBindingRecord ibr = b.intent;
                if(ibr.hasBound) {
                    ibr.hasBound = false;
                    ibr.doRebind = false;
                    Intent intent = ibr.intent.getIntent();
                    LogUtils.debug(TAG, "removeConnectionLocked scheduleUnbindService for record: %s, intent: %s", s, intent);

                    try {
                        s.app.getGuestClient().scheduleUnbindService(s, intent);
                    } catch (Exception e) {
                        LogUtils.warnWithThrowable(TAG, "removeConnectionLocked scheduleUnbindService exception: ", e);
                        this.forceStopService(s);
                    }
                }
            }

            if((c.flags & Context.BIND_AUTO_CREATE) != 0) {
                this.stopServiceIfUnused(c.binding.service, true, s.hasAutoCreateConnections());
            }
        }
    }

    /**
     * Creates the service record if needed and wraps the original intent in a host shell intent
     * carrying the service info, vpid and record; returns null when no record can be made.
     */
    public @Override
    Intent getLaunchIntent(Intent origin, int vuserId) {
        ServiceRecordG record = this.retrieveServiceRecord(origin, vuserId, "retrieveServiceShellIntent", true);
        if(record == null) {
            return null;
        } else {
            return ShellIntentBuilder.buildServiceShellIntent(origin, origin.getType(), record.serviceInfo, record.vpid, record);
        }
    }

    public 
    @Override
    String getPackageNameByToken(IBinder token) {
        // Answered by ActivityStack from its own token records.
        return this.activityStack.getPackageForToken(token);
    }

    public 
    @Override
    String getTokenPackage(IBinder token) {
        return this.activityStack.getTokenPackage(token);
    }

    /**
     * Publishes a service binder. It marks the filter-equal binding as requested and received,
     * stores the binder, and connects every connection of the service whose binding intent matches
     * that filter. Unknown tokens and bindings are ignored.
     */
    public 
    @Override
    void bindToken(IBinder token, Intent intent, IBinder service) {
        synchronized(this) {
            ServiceRecordG record = this.toServiceRecord(token);
            if(record != null) {
                Intent.FilterComparison filter = new Intent.FilterComparison(intent);
                IntentBindingRecord binding = record.bindings.get(filter);
                ComponentName compName = ComponentUtils.toComponentName(record.serviceInfo);
                if(binding != null) {
                    binding.binder = service;
                    binding.requested = true;
                    binding.received = true;

                    for(int i = record.connections.size() - 1; i >= 0; --i) {
                        ArrayList<ConnectionRecord> conns = record.connections.valueAt(i);

                        for(int j = 0; j < conns.size(); ++j) {
                            ConnectionRecord conn = conns.get(j);
                            if(filter.equals(conn.binding.intent.intent)) {
                                this.sendServiceConnection(conn.conn, compName, service, false);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles a service's done-executing report. For type 1, results 0 to 3 are accepted and any
     * other value is sent to ErrorReporter. For type 2 the record is fully reset, but only while
     * it is marked destroying.
     */
    public 
    @Override
    void setProcessState(IBinder token, int type, int startId, int res) {
        synchronized(this) {
            ServiceRecordG record = this.toServiceRecord(token);
            if(record == null) {
                LogUtils.warnFormat(TAG, "serviceDoneExecuting(%d) for token(%s) found empty record", type, token);
                return;
            }

            LogUtils.debug(TAG, "serviceDoneExecuting(%d) for record: %s", type, record);
            if(1 == type) {
                switch(res) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        break;
                    }
                    default: {
                        ErrorReporter.getInstance().report(new RuntimeException("Unknown service start result: " + res), "SERVICE_DONE_EXECUTING", null);
                        break;
                    }

                }
            } else if(2 == type) {
                boolean inDestroying = record.destroying;
                this.resetServiceRecord(record, inDestroying, inDestroying);
            }

        }
    }

    /**
     * Starts a service. It creates the record if needed, marks it started, queues a start argument
     * with the next start id, and starts it. A failure comes back as a component whose package is
     * "!!" and whose class is the error text.
     */
    public 
    @Override
    ComponentName resolveService(IBinder token, Intent service, int vuserId) {
        synchronized(this) {
            ServiceRecordG record = this.retrieveServiceRecord(service, vuserId, "startGuestService", true);
            if(record == null) {
                return null;
            }

            record.lastActivity = SystemClock.uptimeMillis();
            record.startRequested = true;
            record.pendingStarts.add(new ServiceRecordG.StartArgs(record.makeNextStartId(), record, service));
            String error = this.startServiceLocked(record);
            if(error != null) {
                return new ComponentName("!!", error);
            }

            return ComponentUtils.toComponentName(record.serviceInfo);
        }
    }

    /**
     * Returns 1 only when clearing the started flag let the service be brought down. It returns 0
     * for a service with no record, or one still held by auto-create connections.
     */
    public 
    @Override
    int stopService(IBinder token, Intent service, int vuserId) {
        synchronized(this) {
            int result = 0;
            ServiceRecordG record = this.retrieveServiceRecord(service, vuserId, "stopGuestService", false);
            if(record == null) {
                return 0;
            }

            record.startRequested = false;
            if(this.stopServiceIfUnused(record, false, false)) {
                result = 1;
            }

            return result;
        }
    }

    /**
     * Returns the binder already published for a filter-equal intent, or null. It never creates
     * records or requests a binding.
     */
    public 
    @Override
    IBinder peekService(Intent service, int vuserId) {
        synchronized(this) {
            ServiceInfo info = resolveServiceInfo(service, vuserId);
            if(info == null) {
                LogUtils.warnFormat(TAG, "peekService serviceInfo not resolved for intent: %s", service);
                return null;
            }

            LogUtils.debug(TAG, "peekService resolved serviceInfo: %s", info);
            ServiceRecordG record = this.runningData.findServiceRecord(info, false);
            if(record == null) {
                LogUtils.warnFormat(TAG, "peekService service record not found for serviceInfo: %s", info);
                return null;
            }

            IntentBindingRecord binding = record.bindings.get(new Intent.FilterComparison(service));
            if(binding != null) {
                return binding.binder;
            }

            return null;
        }
    }

    /**
     * Not done under this object's lock. A non-zero id requires a notification; a changed id
     * cancels the old notification before the new one is posted. An id of 0 cancels only when
     * removeNotification is set and otherwise changes nothing.
     */
    public 
    @Override
    void updateServiceForeground(ComponentName name, IBinder token, int id, Notification notification, boolean removeNotification, int vuserId) {
        ServiceRecordG record = (ServiceRecordG) token;
        LogUtils.info(TAG, "setServiceForeground: id=%s, remove=%s, notification=%s, record=%s", id, removeNotification, notification, record);
        if(record != null) {
            if(id != 0) {
                if(notification == null) {
                    throw new IllegalArgumentException("null notification");
                }

                int oldId = record.foregroundId;
                if(oldId != id) {
                    if(oldId != 0) {
                        this.cancelServiceNotification(vuserId, oldId, record.serviceInfo.packageName);
                    }

                    record.foregroundId = id;
                }

                record.foregroundNoti = notification;
                this.postServiceNotification(vuserId, id, record.serviceInfo.packageName, notification);
            } else if(removeNotification) {
                this.cancelServiceNotification(vuserId, record.foregroundId, record.serviceInfo.packageName);
                record.foregroundId = 0;
                record.foregroundNoti = null;
            }
        }
    }

    /**
     * Returns the task id ActivityStack holds for the token.
     */
    public 
    @Override
    int removePendingIntentSender(IBinder token) {
        return this.activityStack.getTaskIdForToken(token);
    }

    /**
     * Installs the binder as the badge listener, replacing any previous one, and pushes the
     * current badges to it at once.
     */
    public 
    @Override
    void killToken(IBinder token) {
    	this.badgerCallback = IBadgerListener.Stub.asInterface(token);
    	this.notifyBadgerChanged();
    }

    /**
     * The first info for a package is stored as given; later ones only copy the count into the
     * stored object. Infos without a package are ignored, and any exception while storing or
     * notifying is discarded.
     */
    public 
    @Override
    void notifyBadgerChange(BadgerInfo info) throws RemoteException {
        if(info != null) {
            String packageName = info.packageName;
            if(packageName != null) {
                try {
                    if(!this.badgerInfos.containsKey(packageName)) {
                        this.badgerInfos.put(info.packageName, info);
                    } else {
                        this.badgerInfos.get(info.packageName).badgerCount = info.badgerCount;
                    }

                    LogUtils.verbose(TAG, "notifyBadgerChange: pkg:" + info.packageName + "; count=" + info.badgerCount);
                    this.notifyBadgerChanged();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Starts from the host's process list and keeps only processes with a live record for the
     * requested user. Each kept entry's name and package list are rewritten to the guest's values.
     * A process without a live record, or owned by another user, is removed.
     */
    public 
    @Override
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(int vuserId) {
        List<ActivityManager.RunningAppProcessInfo> list = ProcessListCompat.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> it = list.iterator();

        while(it.hasNext()) {
            ActivityManager.RunningAppProcessInfo apInfo = it.next();
            ProcessRecordG processRecord = this.runningData.getProcessByPid(apInfo.pid);
            if(processRecord != null && processRecord.isAlive()) {
                if(vuserId != processRecord.vuserId) {
                    LogUtils.debug(TAG, "processName=%s(%d) removed cause vuserId(%d)", apInfo.processName, apInfo.pid, processRecord.vuserId);
                    it.remove();
                } else {
                    String processName = processRecord.processName;
                    LogUtils.debug(TAG, "processName changed from '%s'(%s) to '%s'", apInfo.processName, apInfo.pid, processName);
                    apInfo.processName = processName;
                    apInfo.pkgList = processRecord.pkgList.toArray(new String[0]);
                }
            } else {
                LogUtils.debug(TAG, "processName=%s(%d) removed", apInfo.processName, apInfo.pid);
                it.remove();
            }
        }

        return list;
    }

    /**
     * Returns the live process's package name, not its process name, or null.
     */
    public 
    @Override
    String getProcessNameForPid(int pid) {
        ProcessRecordG processRecord = this.runningData.getProcessByPid(pid);
        return processRecord != null && processRecord.isAlive() ? processRecord.packageName : null;
    }

    /**
     * Despite the parameter name, the pid is looked up, and the live process's process name is
     * returned, or null.
     */
    public 
    @Override
    String getPackageForUid(int pid) {
        ProcessRecordG processRecord = this.runningData.getProcessByPid(pid);
        return processRecord != null && processRecord.isAlive() ? processRecord.processName : null;
    }

    /**
     * Returns 0 for an unknown pid and does not check whether the process is alive.
     */
    public 
    @Override
    int getUidForPid(int pid) {
        ProcessRecordG processRecord = this.runningData.getProcessByPid(pid);
        if(processRecord != null) {
            return processRecord.uid;
        }

        return 0;
    }

    /**
     * True only when the pending-intent record has intents and none of them sets both package and
     * component; an empty array counts as true.
     */
    public 
    @Override
    boolean hasTask(IBinder token) throws RemoteException {
        PendingIntentRecord ref = this.pendingIntentManager.getRecord(token);
        if(ref == null) {
            return false;
        } else {
            Intent[] intents = ref.getIntents();
            if(intents == null) {
                return false;
            } else {
                for(Intent intent : intents) {
                    if(intent.getPackage() != null && intent.getComponent() != null) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    public 
    @Override
    String getTokenProcess(IBinder token) {
        PendingIntentRecord ref = this.pendingIntentManager.getRecord(token);
        return ref != null ? ref.getPackageName() : null;
    }

    /**
     * Returns -1 for an unknown token; otherwise the uid that the package manager reports for the
     * record's package.
     */
    public 
    @Override
    int getTokenUid(IBinder token) {
        PendingIntentRecord ref = this.pendingIntentManager.getRecord(token);
        return ref != null ? GaiaPackageManagerService.getInstance().getPackageUid(ref.getPackageName(), 0) : -1;
    }

    /**
     * Only checks that the token is a service record; it does not look at the service's state.
     */
    public 
    @Override
    boolean isServiceRunning(IBinder token) {
        return token instanceof ServiceRecordG;
    }

    public 
    @Override
    boolean isTokenActive(IBinder token) {
        return this.activityStack.findActivityByToken(token) != null;
    }

    public 
    @Override
    ComponentName getActivityForToken(IBinder token) {
        return this.activityStack.getActivityForToken(token);
    }

    /**
     * Stop-self handling. The service stops only when callingId equals its last start id or is -1,
     * and nothing else keeps it active. A stale id from an earlier start leaves it running and
     * returns false.
     */
    public 
    @Override
    boolean startServiceToken(ComponentName comp, IBinder token, int callingId, int startId) {
        synchronized(this) {
            ServiceRecordG r = this.toServiceRecord(token);
            LogUtils.info(TAG, "stopGuestServiceToken resolved serviceRecord: %s", r);
            if(r != null && (r.getLastStartId() == callingId || callingId == -1)) {
                r.startRequested = false;
                return this.stopServiceIfUnused(r, false, false);
            } else {
                return false;
            }
        }
    }

    public 
    @Override
    void activityResumed(IBinder token) throws RemoteException {
        this.activityStack.activityResumed(token);
    }

    public 
    @Override
    int queryIntentPriority(Intent intent, int vuserId) {
        return this.activityStack.queryIntentPriority(intent, vuserId);
    }

    public 
    @Override
    GuestProcessInfo getGuestProcessInfo(int vuserId) {
        return this.runningData.getGuestProcessInfo(vuserId);
    }

    public 
    @Override
    List<String> getRunningPackages(int pid) {
        ProcessRecordG processRecord = this.runningData.getProcessByPid(pid);
        return processRecord != null && processRecord.isAlive() ? new ArrayList<>(processRecord.pkgList) : Collections.<String>emptyList();
    }

    public 
    @Override
    boolean isProcessAlive(int pid) {
        ProcessRecordG processRecord = this.runningData.getProcessByPid(pid);
        return processRecord != null && processRecord.isAlive();
    }

    /**
     * Delivers the intent to the client of the process owning the token; a missing process or
     * client is ignored.
     */
    public 
    @Override
    void setServiceIntent(IBinder token, Intent intent) throws RemoteException {
        ProcessRecordG processRecord = this.runningData.getProcessByToken(token);
        if(processRecord == null) {
            return;
        }

        GuestAppClient client = processRecord.getGuestClient();
        if(client == null) {
            return;
        }

        client.deliverIntent(intent);
    }

    public 
    @Override
    GaiaTaskInfo getTaskInfo(int vuserId) {
        return this.runningData.getTaskInfo(vuserId);
    }

    /**
     * Returns running services from RunningData, bounded by maxNum and the given flags.
     */
    public 
    @Override
    ParceledListSliceG<ActivityManager.RunningServiceInfo> getRecentTasks(int maxNum, int flags, int userId) {
        return this.runningData.getRunningServices(maxNum, flags, userId);
    }

    public 
    @Override
    void activityIdle(IBinder token) {
        this.activityStack.activityIdle(token);
    }

    /**
     * Removes the pending-intent record for the token.
     */
    public 
    @Override
    void finishActivity(IBinder token) throws RemoteException {
        this.pendingIntentManager.removeRecord(token);
    }

    public 
    @Override
    void addPendingIntentSend(IBinder token, Intent fillIntent, String resolvedType, IBinder resultTo, String resultWho, int resultCode, int flagsMask, int flagsValues, Bundle options) {
        LogUtils.info(TAG, "addPendingIntentSend: binder=%s, fillIntent=%s, resolvedType=%s, resultTo=%s, resultWho=%s, resultCode=%s, flagsMask=%s, flagsValues=%s, options=%s", token, fillIntent, resolvedType, resultTo, resultWho, resultCode, flagsMask, flagsValues, options);
        this.pendingIntentManager.addPendingIntentSend(token, fillIntent, resolvedType, resultTo, resultWho, resultCode, flagsMask, flagsValues, options);
    }

    /**
     * Creates a record and wraps the last intent in a host shell intent that targets the host's
     * receiver, activity or service class. The record's uuid is the shell's action, so each record
     * yields a distinct host PendingIntent. Unknown types are reported and return null. Null or
     * empty intents also return null, but the record created above remains.
     */
    public 
    @Override
    PendingIntent getIntentSender(int type, int vuserId, String packageName, String resultWho, int requestCode, Intent[] intents, String[] resolvedTypes, int flags, Bundle options) {
        PendingIntentRecord record = this.pendingIntentManager.createRecord(type, vuserId, packageName, resultWho, requestCode, intents, resolvedTypes, flags);
        if(record == null) {
            return null;
        }

        if(intents != null && intents.length != 0) {
            Context context = ClientManager.get().getContext();
            Intent intent = intents[intents.length - 1];
            String resolvedType = resolvedTypes == null ? null : resolvedTypes[resolvedTypes.length - 1];
            String uuid = record.getUuid();
            PendingIntent pendingIntent;
            // types: 1 broadcast, 2 activity, 4 service, 5 foreground service
            if(type == 1) {
                Intent shell = new Intent();
                shell.setPackage(GaiaHelper.HOST_PACKAGE);
                shell.setClassName(GaiaHelper.HOST_PACKAGE, GaiaHelper.PENDING_RECEIVER_CLASS);
                shell.setAction(uuid);
                new IntentSenderData(uuid, intent, false, vuserId).writeToIntent(shell);
                pendingIntent = PendingIntent.getBroadcast(context, requestCode, shell, flags);
            } else if(type == 2) {
                Intent shell = new Intent();
                shell.setPackage(GaiaHelper.HOST_PACKAGE);
                shell.setClassName(GaiaHelper.HOST_PACKAGE, GaiaHelper.PENDING_ACTIVITY_CLASS);
                shell.setAction(uuid);
                new IntentSenderData(uuid, intent, false, vuserId).writeToIntent(shell);
                if(SdkVersion.isAtLeastJellyBean()) {
                    pendingIntent = PendingIntent.getActivity(context, requestCode, shell, flags, options);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, requestCode, shell, flags);
                }
            } else if(type == 4 || type == 5) {
                // Service types store the resolved type on the guest intent itself, keeping its
                // data URI.
                intent.setDataAndType(intent.getData(), resolvedType);
                Intent shell = new Intent();
                shell.setPackage(GaiaHelper.HOST_PACKAGE);
                shell.setClassName(GaiaHelper.HOST_PACKAGE, GaiaHelper.PENDING_SERVICE_CLASS);
                shell.setAction(uuid);
                new IntentSenderData(uuid, intent, type == 5, vuserId).writeToIntent(shell);
                pendingIntent = PendingIntent.getService(context, requestCode, shell, flags);
            } else {
                String msg = "redirectIntentSender could not handle this type: " + type;
                LogUtils.error(TAG, msg);
                ErrorReporter.getInstance().report(new RuntimeException(msg), "HookedGetIntentSender", null);
                return null;
            }

            if(pendingIntent != null) {
                // The host PendingIntent's target binder becomes the key that token lookups such
                // as getRecord and getSendInfo use later.
                IBinder binder = PendingIntentCompat2.Util.getMTarget(pendingIntent).asBinder();
                LogUtils.info(TAG, "addPendingIntent: uuid=%s, pkgName=%s, binder=%s", uuid, packageName, binder);
                this.pendingIntentManager.addPendingIntent(uuid, packageName, binder, pendingIntent);
            }

            return pendingIntent;
        }

        return null;
    }

    public PendingIntentRecord.SendInfo getPendingIntentSender(IBinder token) {
        return this.pendingIntentManager.getSendInfo(token);
    }

    public PendingIntentRecord.SendInfo getPendingIntentSenderByUuid(String uuid) {
        LogUtils.debug(TAG, "getPendingIntentSend by uuid=%s", uuid);
        return this.pendingIntentManager.getSendInfoByUuid(uuid);
    }

    public PendingIntentRecord getPendingIntentRecord(IBinder token) {
        return this.pendingIntentManager.getRecord(token);
    }

    public PendingIntentRecord getPendingIntentRecordByKey(String uuid) {
        return this.pendingIntentManager.getRecordByKey(uuid);
    }

    public Handler getHandler() {
        return this.runningData.getHandler();
    }

    public 
    @Override
    void killPackage(String packageName, int vuserId) {
        GProcessSupervisorProvider.killPackage(packageName, vuserId);
    }

    public 
    @Override
    void forceStopPackage(String packageName, int vuserId) {
        GProcessSupervisorProvider.forceStopPackage(packageName, vuserId);
    }

    /**
     * Returns the started process's vpid, or -1 when the supervisor could not start it.
     */
    public 
    @Override
    int initGuestProcess(String packageName, String processName, int vuserId) {
        LogUtils.verbose(TAG, "initGuestProcess pkgName:" + packageName);
        ProcessRecordG processRecord = GProcessSupervisorProvider.startGuestProcess(processName, packageName, vuserId);
        return processRecord != null ? processRecord.vpid : -1;
    }

    /**
     * Starts the provider's process if needed and waits for it. The provider binder is fetched
     * from the guest client only once the process is bound; otherwise, or on a remote failure,
     * null is returned.
     */
    public 
    @Override
    IBinder acquireProviderClient(int vuserId, ProviderInfo info) {
        LogUtils.info(TAG, "acquireProviderClient info: %s", info);
        enforceProviderPermission(info, GaiaBinder.getCallingPid());
        ProcessRecordG processRecord = GProcessSupervisorProvider.waitProcessReady(GProcessSupervisorProvider.startProcessIfNeeded(info));
        if(processRecord != null && processRecord.isBound()) {
            LogUtils.verbose(TAG, "acquireProviderClient call guest");
            try {
                IBinder binder = processRecord.getGuestClient().acquireProviderClient(info);
                LogUtils.verboseConcat(TAG, "acquireProviderClient return to guest \uff08", binder, ") from another guest");
                return binder;
            } catch (RemoteException e) {
                LogUtils.printThrowable(TAG, e);
                return null;
            }
        }

        LogUtils.verbose(TAG, "acquireProviderClient process dead so quickly or start process unsuccessful return null");
        return null;
    }

    public 
    @Override
    void systemReady() {}

    /**
     * Works in three steps. Under the lock, it finds the caller by token or pid and gathers sticky
     * intents for each filter action, global ones first. Outside the lock, it keeps those the
     * filter matches and returns the first. Registration happens only when the caller token is
     * that process's client binder; otherwise null is returned. Matching stickies are replayed to
     * the new filter as parallel records. A null receiver only queries stickies.
     */
    public 
    @Override
    Intent registerReceiver(IBinder caller, GuestIntentReceiver receiver, IntentFilter filter, String callerPackage) {
        ensureInitialized();
        ProcessRecordG callerApp;
        String packageName;
        int callingUid;
        int callingPid;
        int userId;
        ArrayList<Intent> stickyCandidates;
        synchronized(this) {
            callerApp = caller != null ? this.runningData.getProcessByToken(caller) : this.runningData.getProcessByPid(GaiaBinder.getCallingPid());
            if(callerApp == null) {
                throw new SecurityException("Unable to find app for caller " + caller + " (pid=" + GaiaBinder.getCallingPid() + ") when registering receiver " + receiver);
            }

            packageName = callerApp.packageName;
            callingUid = callerApp.uid;
            callingPid = callerApp.getPid();
            userId = GaiaUserHandle.getVuserId(callingUid);
            Iterator<String> actions = filter.actionsIterator();
            // A filter with no actions is looked up under the null action key, so it finds only
            // stickies stored without an action.
            if(actions == null) {
                ArrayList<String> noAction = new ArrayList<>(1);
                noAction.add(null);
                actions = noAction.iterator();
            }

            // sticky broadcasts of all users first, then those of the caller's user
            int[] vuserIds = new int[]{-1, userId};
            stickyCandidates = null;

            while(actions.hasNext()) {
                String action = actions.next();

                for(int vuserId : vuserIds) {
                    ArrayMapG<String, ArrayList<Intent>> stickyMap = this.stickyBroadcasts.get(vuserId);
                    if(stickyMap != null) {
                        ArrayList<Intent> intents = stickyMap.get(action);
                        if(intents != null) {
                            if(stickyCandidates == null) {
                                stickyCandidates = new ArrayList<>();
                            }

                            stickyCandidates.addAll(intents);
                        }
                    }
                }
            }
        }

        ArrayList<Intent> stickyIntents = null;
        if(stickyCandidates != null) {
            ContentResolver resolver = getContentResolver();
            int count = stickyCandidates.size();

            for(int i = 0; i < count; ++i) {
                Intent intent = stickyCandidates.get(i);
                // Passing true lets the match resolve each candidate's type through the content
                // resolver.
                if(filter.match(resolver, intent, true, TAG) >= 0) {
                    if(stickyIntents == null) {
                        stickyIntents = new ArrayList<>();
                    }

                    stickyIntents.add(intent);
                }
            }
        }

        Intent sticky = null;
        if(stickyIntents != null) {
            sticky = stickyIntents.get(0);
        }

        LogUtils.verbose(TAG, "register receiver " + filter + ": (sticky) " + sticky);
        if(receiver == null) {
            return sticky;
        }

        synchronized(this) {
            if(callerApp.getGuestClient() != null && callerApp.getGuestClient().asBinder() == caller) {
                ReceiverListG rl = this.receiverLists.get(receiver.asBinder());
                if(rl == null) {
                    rl = new ReceiverListG(this, receiver, callerApp, callingPid, callingUid, userId);
                    // A list tied to a process is cleaned up by cleanupProcessBroadcasts when that
                    // process dies; otherwise death is watched on the receiver binder. If linking
                    // fails, the sticky is returned without registering.
                    if(rl.app != null) {
                        rl.app.receivers.add(rl);
                    } else {
                        try {
                            receiver.asBinder().linkToDeath(rl, 0);
                        } catch (RemoteException e) {
                            return sticky;
                        }

                        rl.linkedToDeath = true;
                    }

                    this.receiverLists.put(receiver.asBinder(), rl);
                } else {
                    if(rl.uid != callingUid) {
                        throw new IllegalArgumentException("Receiver requested to register for uid " + callingUid + " was previously registered for uid " + rl.uid + " callerPackage is " + packageName);
                    }

                    if(rl.pid != callingPid) {
                        throw new IllegalArgumentException("Receiver requested to register for pid " + callingPid + " was previously registered for pid " + rl.pid + " callerPackage is " + packageName);
                    }

                    if(rl.userId != userId) {
                        throw new IllegalArgumentException("Receiver requested to register for user " + userId + " was previously registered for user " + rl.userId + " callerPackage is " + packageName);
                    }
                }

                BroadcastFilterG bf = new BroadcastFilterG(filter, rl, packageName, callerPackage, callingUid, userId);
                // A filter already present is not added again, but the new BroadcastFilterG is
                // still used for the sticky replay below.
                if(rl.containsFilter(filter)) {
                    LogUtils.warn(TAG, "Receiver with filter " + filter + " already registered for pid " + rl.pid + ", callerPackage is " + packageName);
                } else {
                    rl.add(bf);
                    this.receiverFilters.addFilter(bf);
                }

                if(stickyIntents != null) {
                    ArrayList<BroadcastFilterG> receivers = new ArrayList<>();
                    receivers.add(bf);
                    int stickyCount = stickyIntents.size();

                    for(int i = 0; i < stickyCount; ++i) {
                        Intent intent = stickyIntents.get(i);
                        BroadcastQueue queue = this.selectQueue(intent);
                        queue.enqueueParallelBroadcast(new BroadcastRecord(queue, intent, null, null, -1, -1, intent.getType(), receivers, null, 0, null, null, false, true, true,
                                -1, false));
                        queue.scheduleBroadcasts();
                    }
                }

                return sticky;
            }

            return null;
        }
    }

    /**
     * If the receiver is handling an ordered broadcast right now, that receiver is finished with
     * its current result and the next one is dispatched, so the broadcast does not wait on a
     * receiver that is leaving. The list is then detached from its process, removed, and unlinked
     * from death notification.
     */
    public 
    @Override
    void unregisterReceiver(GuestIntentReceiver receiver) {
        ensureInitialized();
        synchronized(this) {
            ReceiverListG rl = this.receiverLists.get(receiver.asBinder());
            if(rl == null) {
                return;
            }

            BroadcastRecord r = rl.curBroadcast;
            if(r != null && r == r.queue.getMatchingOrderedReceiver(receiver.asBinder()) && r.queue.finishReceiver(r, r.resultCode, r.resultData, r.resultExtras, r.resultAbort, false)) {
                r.queue.processNextBroadcast(false);
            }

            if(rl.app != null) {
                rl.app.receivers.remove(rl);
            }

            this.removeReceiverList(rl);
            if(rl.linkedToDeath) {
                rl.linkedToDeath = false;
                rl.receiver.asBinder().unlinkToDeath(rl, 0);
            }

        }
    }

    /**
     * Bundles holding file descriptors are refused. The queue comes from the flags the receiver
     * reports, and the next receiver is dispatched only when finishing the matching record says
     * so.
     */
    public 
    @Override
    void finishReceiver(IBinder who, int resultCode, String resultData, Bundle resultExtras, boolean resultAbort, int flags) {
        LogUtils.verbose(TAG, "Finish receiver: " + who);
        if(resultExtras != null && resultExtras.hasFileDescriptors()) {
            throw new IllegalArgumentException("File descriptors passed in Bundle");
        } else {
            long origId = Binder.clearCallingIdentity();

            try {
                synchronized(this) {
                    boolean doNext = false;
                    BroadcastRecord r = null;
                    BroadcastQueue queue = (flags & Intent.FLAG_RECEIVER_FOREGROUND) != 0 ? this.foregroundQueue : this.backgroundQueue;
                    r = queue.getMatchingOrderedReceiver(who);
                    if(r != null) {
                        doNext = r.queue.finishReceiver(r, resultCode, resultData, resultExtras, resultAbort, true);
                    }

                    if(doNext) {
                        r.queue.processNextBroadcast(false);
                    }

                }
            } finally {
                Binder.restoreCallingIdentity(origId);
            }

        }
    }

    /**
     * Every queue drops its pending work for the process.
     */
    void removeProcessFromQueues(ProcessRecordG app) {
        for(BroadcastQueue queue : this.dispatchQueues) {
            queue.cleanupProcess(app);
        }

    }

    /**
     * The non-short-circuit |= makes every queue deliver its pending broadcasts, even after an
     * earlier queue already reported delivery.
     */
    boolean notifyReceiversForProcess(ProcessRecordG app) {
        boolean notified = false;

        for(BroadcastQueue q : this.dispatchQueues) {
            notified |= q.sendPendingBroadcasts(app);
        }

        return notified;
    }

    /**
     * Uses the guest intent carried in the extra when present, prepares it for the guest, and
     * hands it on; the return value is true on every path.
     */
    @Deprecated
    boolean handleStaticBroadcast(int vuid, ActivityInfo info, Intent intent, PendingResultData resultData) {
        final Intent guestIntent = intent.getParcelableExtra("GaiaKey@_guest_intent_");
    	LogUtils.verboseConcat(TAG, "handleStaticBroadcast vuid:", vuid, " real:", guestIntent, " info:", info);

        if(guestIntent != null) {
            intent = guestIntent;
        }

        IntentUtils.prepareForGuest(intent);

        handleStaticBroadcastAsUser(vuid, info, intent, resultData);

        return true;
    }

    @Deprecated
    private void performStaticReceiver(GuestAppClient client, ActivityInfo info, Intent intent, PendingResultData resultData) {}

    /**
     * Finds the receiver's process or starts it. If no client is available, the pending result is
     * finished here rather than left open.
     */
    @Deprecated
    private void handleStaticBroadcastAsUser(int vuid, ActivityInfo info, Intent intent, PendingResultData resultData) {
        synchronized(this) {
            ProcessRecordG processRecord = this.runningData.findProcess(info.processName, vuid);
            if(processRecord == null) {
                LogUtils.debug(TAG, "handleStaticBroadcastAsUser process(%s) newly start process", info.processName);
                processRecord = GProcessSupervisorProvider.startProcessIfNeeded(info);
            }

            LogUtils.info(TAG, "handleStaticBroadcastAsUser vuid(%s) processRecord(%s) info(%s) for intent: %s", vuid, processRecord, info, intent);
            if(processRecord != null && processRecord.getGuestClient() != null) {
                performStaticReceiver(processRecord.getGuestClient(), info, intent, resultData);
            } else {
                LogUtils.warnFormat(TAG, "process(%s) inactive for performStaticReceiver", info.processName);
                if(resultData != null) {
                    resultData.finish();
                }
            }

        }
    }

}
