package com.seltatra.gaia.stubs;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.GuestAppClient;
import com.seltatra.gaia.client.stub.IntentReceiverWrapper;
import com.seltatra.gaia.intent.ShellIntentBuilder;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.IActivityManager;
import com.seltatra.gaia.server.am.ActivityStack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * STAND-IN, not product code: plays the guest app runtime, which runs inside a stub slot's process
 * and is not rebuilt here (it loads and runs another app's dex code). It serves every stub slot's
 * provider (GProcessSupervisorProvider.STUB_AUTHORITY + vpid), and registers each slot's stub
 * activity (StubActivity$P<vpid>) and stub service (StubService$P<vpid>) with the host's package
 * manager so that their launch intents resolve. The server's "start" call makes a GuestProcess, which attaches its GuestAppClient through the supervisor provider while looking
 * like another process (ShadowBinder calling pid/uid, a RunningAppProcessInfo of its own). Each
 * process answers the server's calls as the runtime would, on the main looper: it creates, starts,
 * binds (publishing a binder with bindToken) and stops services, runs manifest receivers and
 * finishes them, and records what it got so tests can check it.
 */
public final class GuestProcessStandIn extends ContentProvider {

    /** A guest process of slot vpid looks like host pid PID_BASE + vpid. */
    public static final int PID_BASE = 30000;
    private static final Map<Integer, GuestProcess> processes = new HashMap<>();
    /** Set by a test: the processes started from then on are still starting, they do not attach. */
    public static boolean holdAttach;

    /** Serves the stub slots' providers and registers their stub activities and services; call at the start of each test. */
    public static void install() {
        processes.clear();
        holdAttach = false;
        GuestProcessStandIn provider = new GuestProcessStandIn();
        ShadowPackageManager pm = Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager());
        for (int vpid = 0; vpid < GProcessSupervisorProvider.MAX_PROCESS_COUNT; vpid++) {
            ShadowContentResolver.registerProviderInternal(GProcessSupervisorProvider.STUB_AUTHORITY + vpid, provider);
            pm.addActivityIfNotPresent(new ComponentName(GaiaHelper.HOST_PACKAGE, ActivityStack.STUB_ACTIVITY_PREFIX + vpid));
            pm.addServiceIfNotPresent(new ComponentName(GaiaHelper.HOST_PACKAGE, ShellIntentBuilder.STUB_SERVICE_PREFIX + vpid));
        }
    }

    /** The guest process now running in slot vpid, if any. */
    public static GuestProcess get(int vpid) {
        return processes.get(vpid);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!GProcessSupervisorProvider.METHOD_START.equals(method)) {
            return null;
        }
        int vpid = extras.getInt(GProcessSupervisorProvider.EXTRA_VPID);
        GuestProcess p = new GuestProcess(extras.getString(GProcessSupervisorProvider.EXTRA_PACKAGE),
                extras.getString(GProcessSupervisorProvider.EXTRA_PROCESS), extras.getInt(GProcessSupervisorProvider.EXTRA_UID), vpid);
        processes.put(vpid, p);
        if (!holdAttach) {
            p.attach();
        }
        return new Bundle();
    }

    /** One guest process. Its calls into the server are made as its own pid. */
    public static final class GuestProcess extends GuestAppClient.Stub {

        public final String packageName;
        public final String processName;
        public final int uid;
        public final int vpid;
        public final int pid;
        /** What the server had this process do, in order: "create:Cls", "args:Cls:startId", "bind:Cls", "rebind:Cls", "unbind:Cls", "stop:Cls". */
        public final List<String> log = new ArrayList<>();
        /** Intents its manifest receivers got, and intents delivered to it. */
        public final List<Intent> received = new ArrayList<>();
        public final List<Intent> delivered = new ArrayList<>();
        /** Binders its services published, by service class name. */
        public final Map<String, IBinder> published = new HashMap<>();
        /** Sets a manifest receiver's result; null answers with the result it got. */
        public Consumer<PendingResultData> onReceive;
        /** Its running services by token. */
        public final Map<IBinder, ServiceInfo> services = new HashMap<>();
        private final Map<BroadcastReceiver, IntentReceiverWrapper> receivers = new HashMap<>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        GuestProcess(String packageName, String processName, int uid, int vpid) {
            this.packageName = packageName;
            this.processName = processName;
            this.uid = uid;
            this.vpid = vpid;
            this.pid = PID_BASE + vpid;
        }

        void attach() {
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>(am.getRunningAppProcesses());
            list.add(new ActivityManager.RunningAppProcessInfo(RuntimeEnvironment.getApplication().getPackageName() + ":p" + vpid, pid, new String[]{packageName}));
            ((ShadowActivityManager) Shadow.extract(am)).setProcesses(list);
            Bundle extras = new Bundle();
            extras.putBinder(GProcessSupervisorProvider.EXTRA_CLIENT, this);
            extras.putInt(GProcessSupervisorProvider.EXTRA_VPID, vpid);
            asGuest(() -> RuntimeEnvironment.getApplication().getContentResolver().call(
                    Uri.parse("content://" + GProcessSupervisorProvider.AUTHORITY), GProcessSupervisorProvider.METHOD_ATTACH, null, extras));
        }

        /** Runs a call into the server as this process. */
        public <T> T asGuest(Callable<T> call) {
            ShadowBinder.setCallingPid(pid);
            ShadowBinder.setCallingUid(uid);
            try {
                return call.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                ShadowBinder.reset();
            }
        }

        public IActivityManager am() {
            return GProcessSupervisorProvider.getActivityManager();
        }

        /** Context.registerReceiver as the guest runtime does it. */
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            IntentReceiverWrapper wrapper = new IntentReceiverWrapper(RuntimeEnvironment.getApplication(), receiver, handler);
            receivers.put(receiver, wrapper);
            return asGuest(() -> am().registerReceiver(asBinder(), wrapper, filter, packageName));
        }

        public void unregisterReceiver(BroadcastReceiver receiver) {
            asGuest(() -> {
                am().unregisterReceiver(receivers.remove(receiver));
                return null;
            });
        }

        /** Context.sendBroadcast of this guest. */
        public int sendBroadcast(Intent intent) {
            return asGuest(() -> am().startActivityAsGuest(intent, null, -1, null, null, false, false, com.seltatra.gaia.os.GaiaUserHandle.getVuserId(uid)));
        }

        /** The process dies: its client's death links fire. */
        public void die() {
            for (IBinder.DeathRecipient r : ((ShadowBinder) Shadow.extract(this)).getDeathRecipients()) {
                r.binderDied();
            }
        }

        private static String cls(ServiceInfo info) {
            return info == null ? "?" : info.name.substring(info.name.lastIndexOf('.') + 1);
        }

        @Override
        public void scheduleCreateService(IBinder token, ServiceInfo info) {
            handler.post(() -> {
                services.put(token, info);
                log.add("create:" + cls(info));
            });
        }

        @Override
        public void scheduleBindService(IBinder token, Intent intent, boolean rebind) {
            handler.post(() -> {
                ServiceInfo info = services.get(token);
                log.add((rebind ? "rebind:" : "bind:") + cls(info));
                IBinder binder = published.computeIfAbsent(info.name, n -> new Binder(n));
                asGuest(() -> {
                    am().bindToken(token, intent, binder);
                    return null;
                });
            });
        }

        @Override
        public void scheduleUnbindService(IBinder token, Intent intent) {
            handler.post(() -> log.add("unbind:" + cls(services.get(token))));
        }

        @Override
        public void scheduleServiceArgs(IBinder token, ServiceInfo info, int startId, int flags, Intent args) {
            handler.post(() -> {
                log.add("args:" + cls(info) + ":" + startId);
                asGuest(() -> {
                    am().setProcessState(token, 1, startId, 1);
                    return null;
                });
            });
        }

        @Override
        public void scheduleStopService(IBinder token) {
            handler.post(() -> {
                log.add("stop:" + cls(services.remove(token)));
                asGuest(() -> {
                    am().setProcessState(token, 2, 0, 0);
                    return null;
                });
            });
        }

        @Override
        public void deliverIntent(Intent intent) {
            delivered.add(intent);
        }

        @Override
        public IBinder acquireProviderClient(ProviderInfo info) {
            return new Binder(info.authority);
        }

        @Override
        public void scheduleReceiver(Intent intent, ActivityInfo info, PendingResultData result) {
            handler.post(() -> {
                received.add(intent);
                if (onReceive != null) {
                    onReceive.accept(result);
                }
                asGuest(() -> {
                    result.finish();
                    return null;
                });
            });
        }
    }

    @Override
    public boolean onCreate() {
        return true;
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
