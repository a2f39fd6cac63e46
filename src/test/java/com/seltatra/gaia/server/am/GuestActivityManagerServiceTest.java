/*
 * Exercises GuestActivityManagerService through the IActivityManager binder from AmTestBase,
 * calling idle after each step so queued deliveries, launches and kills land before the
 * assertions. Calls that have to come from a guest are wrapped in p.asGuest. In these tests,
 * startActivityAsGuest delivers broadcasts, resolveService starts a service,
 * startActivityForResult binds one and attachCallback unbinds it, as the assertions show. Shared
 * helpers provide receivers that never finish (silent), connection callbacks that log the binder
 * they receive, and the fixed service and activity names from the shared manifest.
 */
package com.seltatra.gaia.server.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.IBadgerListener;
import com.seltatra.gaia.client.stub.GuestCallback;
import com.seltatra.gaia.client.stub.GuestIntentReceiver;
import com.seltatra.gaia.client.stub.IntentReceiverWrapper;
import com.seltatra.gaia.intent.ShellIntentBuilder;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.notification.GaiaNotificationManagerService;
import com.seltatra.gaia.server.pm.PackageManagerG;
import com.seltatra.gaia.stubs.GuestProcessStandIn;
import com.seltatra.gaia.stubs.GuestProcessStandIn.GuestProcess;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Processes, broadcasts, services, activities, pending intents, badges and reports, each run through the binder that GProcessSupervisorProvider hands out, then the rules they rest on. */
public class GuestActivityManagerServiceTest extends AmTestBase {

    @Test
    public void guestProcessStartsBindsReportsAndIsKilled() throws Exception {
        // A package the package manager does not hold gets -1. The repeated init for PKG and user
        // 0 below returns the existing vpid rather than launching again.
        assertEquals(-1, am.initGuestProcess("not.installed", "not.installed", 0));
        GuestProcess p = start(PKG, 0);
        assertNotNull(p);
        assertEquals(p.vpid, am.initGuestProcess(PKG, PKG, 0));
        assertTrue(am.isProcessAlive(p.pid));
        // Expected uid: the virtual uid built from user 0 and PKG's appId 10001, set in install.
        assertEquals(GaiaUserHandle.getVuid(0, 10001), am.getUidForPid(p.pid));
        assertEquals(PKG, am.getProcessNameForPid(p.pid));
        // getPackageForUid is passed the pid here, and the test expects the package name back.
        assertEquals(PKG, am.getPackageForUid(p.pid));
        assertEquals(Collections.singletonList(PKG), am.getRunningPackages(p.pid));
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses(0);
        assertEquals(1, procs.size());
        assertEquals(p.pid, procs.get(0).pid);
        assertEquals(PKG, procs.get(0).processName);
        // The process was started for user 0 only, so user 1's list is empty.
        assertTrue(am.getRunningAppProcesses(1).isEmpty());

        Recorder r = new Recorder(new ArrayList<>(), "r");
        // Registered before the kill, so the later broadcast can show that a killed process's
        // receivers are gone.
        p.registerReceiver(r, new IntentFilter("x.KILL"));
        am.killPackage(PKG, 0);
        idle();
        assertTrue(ShadowProcess.wasKilled(p.pid));
        assertFalse(am.isProcessAlive(p.pid));
        // After the kill, the pid no longer maps to a uid, and 0 is reported.
        assertEquals(0, am.getUidForPid(p.pid));
        // Broadcast from the host with no resultTo, code -1, not ordered, not sticky, user 0. r
        // must not receive it, because its process was killed.
        am.startActivityAsGuest(new Intent("x.KILL"), null, -1, null, null, false, false, 0);
        idle();
        assertTrue(r.got.isEmpty());

        GuestProcess again = start(PKG, 0);
        // forceStopPackage ends a freshly started process just as killPackage does.
        am.forceStopPackage(PKG, 0);
        idle();
        assertFalse(am.isProcessAlive(again.pid));
    }

    @Test
    public void registeredReceiverGetsMatchingBroadcastsOfItsUser() throws Exception {
        GuestProcess p = start(PKG, 0);
        // The same package runs for user 1, so a registration there tests that broadcasts stay
        // within their user.
        GuestProcess q = start(PKG, 1);
        List<String> log = new ArrayList<>();
        Recorder r = new Recorder(log, "r");
        Recorder other = new Recorder(log, "other");
        p.registerReceiver(r, new IntentFilter("x.PING"));
        q.registerReceiver(other, new IntentFilter("x.PING"));
        p.sendBroadcast(new Intent("x.PING").putExtra("k", 7));
        p.sendBroadcast(new Intent("x.PONG"));
        idle();
        // Only r logs: other belongs to user 1, and x.PONG matches no filter. "null" is the result
        // data of a non-ordered broadcast.
        assertEquals(Collections.singletonList("r:null"), log);
        assertEquals(7, r.got.get(0).getIntExtra("k", 0));

        p.unregisterReceiver(r);
        p.sendBroadcast(new Intent("x.PING"));
        idle();
        // The count stays at one: after unregistering, r gets nothing more.
        assertEquals(1, r.got.size());
        IntentReceiverWrapper w = new IntentReceiverWrapper(app, r, null);
        // A fresh Binder that was never handed out as a guest process token is refused with
        // SecurityException.
        assertThrows(SecurityException.class, () -> am.registerReceiver(new Binder(), w, new IntentFilter("x.PING"), PKG));
    }

    @Test
    public void orderedBroadcastChainsResultsAbortsAndTimesOut() throws Exception {
        GuestProcess p = start(PKG, 0);
        List<String> log = new ArrayList<>();
        Recorder high = new Recorder(log, "high");
        // high adds 1 to the code and appends "H". Starting from code 1 and data "", the chain
        // ends with code 2 and data "HL".
        high.action = br -> br.setResult(br.getResultCode() + 1, br.getResultData() + "H", null);
        Recorder low = new Recorder(log, "low");
        low.action = br -> br.setResultData(br.getResultData() + "L");
        Recorder result = new Recorder(log, "result");
        IntentFilter hf = new IntentFilter("x.ORDER");
        hf.setPriority(10);
        // low is registered first, but high's priority 10 outranks the default 0, so high is
        // reached first.
        p.registerReceiver(low, new IntentFilter("x.ORDER"));
        p.registerReceiver(high, hf);
        IntentReceiverWrapper resultTo = new IntentReceiverWrapper(app, result, null);
        // Ordered send with resultTo. The resultTo receiver gets the final code and data after
        // every matching receiver.
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.ORDER"), resultTo, 1, "", null, true, false, 0));
        idle();
        // Each entry shows the data on arrival: "" at high, "H" at low, "HL" at result.
        assertEquals(Arrays.asList("high:", "low:H", "result:HL"), log);
        assertEquals(2, result.getResultCode());

        log.clear();
        // Aborting in high ends the chain: low is skipped, and result still runs with the
        // unchanged "a".
        high.action = br -> br.getPendingResult().abortBroadcast();
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.ORDER"), resultTo, 0, "a", null, true, false, 0));
        idle();
        assertEquals(Arrays.asList("high:a", "result:a"), log);

        log.clear();
        high.action = null;
        // silent logs its name and never finishes, so the ordered broadcast stalls on it.
        GuestIntentReceiver silent = silent(log, "silent");
        IntentFilter sf = new IntentFilter("x.ORDER");
        sf.setPriority(20);
        p.asGuest(() -> am.registerReceiver(p.asBinder(), silent, sf, PKG));
        // Priority 20 puts silent ahead of high. FLAG_RECEIVER_FOREGROUND selects the foreground
        // timeout for this ordered send.
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.ORDER").addFlags(Intent.FLAG_RECEIVER_FOREGROUND), resultTo, 0, "t", null, true, false, 0));
        idle();
        assertEquals(Collections.singletonList("silent"), log);
        // Advancing 11 seconds passes the timeout for the stalled receiver, and delivery moves on.
        // high now has no action, so result sees only low's "L": "tL".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("silent", "high:t", "low:t", "result:tL"), log);
    }

    @Test
    public void stickyBroadcastIsKeptReplacedAndGivenToLaterReceivers() throws Exception {
        GuestProcess p = start(PKG, 0);
        // Two sticky sends for user 0 with the same action. The second replaces the first, so only
        // v=2 is kept.
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.STICKY").putExtra("v", 1), null, -1, null, null, false, true, 0));
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.STICKY").putExtra("v", 2), null, -1, null, null, false, true, 0));
        idle();
        Recorder r = new Recorder(new ArrayList<>(), "r");
        // Registering returns the kept sticky intent and also delivers it to r once the looper
        // runs.
        Intent sticky = p.registerReceiver(r, new IntentFilter("x.STICKY"));
        idle();
        assertEquals(2, sticky.getIntExtra("v", 0));
        assertEquals(1, r.got.size());
        assertEquals(2, r.got.get(0).getIntExtra("v", 0));
        Recorder user1 = new Recorder(new ArrayList<>(), "u1");
        // Sticky intents are kept per user: a user-1 registration gets null.
        assertNull(start(PKG, 1).registerReceiver(user1, new IntentFilter("x.STICKY")));

        // A sticky broadcast aimed at an explicit component is refused with SecurityException.
        assertThrows(SecurityException.class, () -> p.asGuest(() -> am.startActivityAsGuest(
                new Intent("x.STICKY").setClassName(PKG, PKG + ".Rcv"), null, -1, null, null, false, true, 0)));
        // Once x.GLOBAL is sticky for user -1, sending it sticky for user 0 throws
        // IllegalArgumentException.
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.GLOBAL"), null, -1, null, null, false, true, -1));
        assertThrows(IllegalArgumentException.class, () -> p.asGuest(() -> am.startActivityAsGuest(
                new Intent("x.GLOBAL"), null, -1, null, null, false, true, 0)));
    }

    @Test
    public void manifestReceiverStartsItsProcessAndGetsTheBroadcast() throws Exception {
        // No process runs yet. The host broadcast leaves a running process for both packages,
        // since each declares .Rcv for x.MANIFEST.
        am.startActivityAsGuest(new Intent("x.MANIFEST").putExtra("k", 3), null, -1, null, null, false, false, 0);
        idle();
        GuestProcess p = process(PKG);
        GuestProcess p2 = process(PKG2);
        // received holds manifest-receiver deliveries, with the component set to the declaring
        // .Rcv.
        assertEquals(1, p.received.size());
        assertEquals(PKG + ".Rcv", p.received.get(0).getComponent().getClassName());
        assertEquals(3, p.received.get(0).getIntExtra("k", 0));
        assertEquals(1, p2.received.size());

        // FLAG_RECEIVER_REGISTERED_ONLY skips manifest receivers, so p's count stays at 1.
        am.startActivityAsGuest(new Intent("x.MANIFEST").addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY), null, -1, null, null, false, false, 0);
        idle();
        assertEquals(1, p.received.size());

        // PACKAGE_ADDED for PKG with PKG's user-0 vuid. PKG's own receiver is not given it, while
        // PKG2's is, with the package name as the data's scheme-specific part.
        GuestActivityManagerService.getInstance().sendPackageAdded(PKG, GaiaUserHandle.getVuid(0, 10001), false);
        idle();
        assertEquals(1, p.received.size());
        assertEquals(Intent.ACTION_PACKAGE_ADDED, p2.received.get(1).getAction());
        assertEquals(PKG, p2.received.get(1).getData().getSchemeSpecificPart());
    }

    @Test
    public void protectedBroadcastsAreTheSystemsOnly() throws Exception {
        GuestProcess p = start(PKG, 0);
        GuestProcess p2 = start(PKG2, 0);
        // A guest sending ACTION_PACKAGE_ADDED is refused with SecurityException.
        assertThrows(SecurityException.class, () -> p.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG))));

        List<String> log = new ArrayList<>();
        Recorder r = new Recorder(log, "r");
        IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_REMOVED);
        f.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        f.addAction("x.ALL");
        f.addDataScheme("package");
        p.registerReceiver(r, f);
        GuestActivityManagerService ams = GuestActivityManagerService.getInstance();
        // The service's own senders do reach r. Each action appears in f, and the package-scheme
        // data matches f's scheme.
        ams.sendPackageAdded("com.new.app", 1, false);
        ams.sendPackageFirstLaunch(PackageManagerG.getInstance().getPackages().iterator().next().mPackageSettingG, 0);
        // The Uri gives this action the package scheme, which f requires.
        ams.broadcastIntentToAll(new Intent("x.ALL", Uri.parse("package:x")));
        idle();
        // Removing PKG2 for its user-0 vuid also kills PKG2's process, while PKG's process stays
        // alive.
        ams.sendPackageRemoved(PKG2, GaiaUserHandle.getVuid(0, 10002), true, false);
        idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : r.got) {
            actions.add(i.getAction());
        }
        // r got one intent per send, in the order they were sent.
        assertEquals(Arrays.asList(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_FIRST_LAUNCH, "x.ALL", Intent.ACTION_PACKAGE_REMOVED), actions);
        assertTrue(ShadowProcess.wasKilled(p2.pid));
        assertFalse(am.isProcessAlive(p2.pid));
        assertTrue(am.isProcessAlive(p.pid));

        p.registerReceiver(r, new IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT"));
        // INSTALL_SHORTCUT sent from a guest returns 0 and is not delivered: r's count stays at 4.
        assertEquals(0, p.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")));
        idle();
        assertEquals(4, r.got.size());
    }

    /** A silent receiver holding an ordered broadcast: unregistering it, or its process dying, passes the broadcast on at once. */
    @Test
    public void orderedBroadcastGoesOnWhenItsReceiverUnregistersOrDies() throws Exception {
        GuestProcess p = start(PKG, 0);
        GuestProcess p2 = start(PKG2, 0);
        List<String> log = new ArrayList<>();
        GuestIntentReceiver silent = silent(log, "silent");
        GuestIntentReceiver silent2 = silent(log, "silent2");
        IntentFilter f20 = new IntentFilter("x.RULE");
        f20.setPriority(20);
        IntentFilter f10 = new IntentFilter("x.RULE");
        f10.setPriority(10);
        // The priorities 20, 10 and default order the receivers silent, silent2, low. silent2
        // lives in p2, so p2's death can release it.
        p.asGuest(() -> am.registerReceiver(p.asBinder(), silent, f20, PKG));
        p2.asGuest(() -> am.registerReceiver(p2.asBinder(), silent2, f10, PKG2));
        p.registerReceiver(new Recorder(log, "low"), new IntentFilter("x.RULE"));
        IntentReceiverWrapper resultTo = new IntentReceiverWrapper(app, new Recorder(log, "result"), null);
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.RULE"), resultTo, 0, "d", null, true, false, 0));
        idle();
        p.asGuest(() -> {
            // Unregistering silent passes the broadcast to silent2, which stalls as well.
            am.unregisterReceiver(silent);
            return null;
        });
        idle();
        assertEquals(Arrays.asList("silent", "silent2"), log);
        // p2 dying frees the broadcast held by silent2, so low and result get the data "d"
        // unchanged.
        p2.die();
        idle();
        assertEquals(Arrays.asList("silent", "silent2", "low:d", "result:d"), log);
        assertFalse(am.isProcessAlive(p2.pid));

        // An ordered broadcast that matches no receiver goes straight to resultTo.
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.NOBODY"), resultTo, 0, "n", null, true, false, 0));
        idle();
        assertEquals("result:n", log.get(log.size() - 1));
    }

    /**
     * The receiver never calls back to finish, so an ordered broadcast given to it waits for a
     * timeout, an unregister or its process's death.
     */
    static GuestIntentReceiver silent(List<String> log, String name) {
        return new GuestIntentReceiver.Stub() {
            @Override
            public void performReceive(Intent intent, int code, String data, Bundle extras, boolean ordered, boolean sticky, int user) {
                log.add(name);
            }
        };
    }

    /**
     * Implicit x.SVC limited to PKG, so it resolves to PKG's .Svc only, although PKG2 declares the
     * same filter.
     */
    static final Intent SVC = new Intent("x.SVC").setPackage(PKG);
    static final ComponentName SVC_NAME = new ComponentName(PKG, PKG + ".Svc");
    static final ComponentName ACT_NAME = new ComponentName(PKG, PKG + ".Act");

    /**
     * Logs "name:binder" on connect, or "name:dead" when dead is set. Tests compare the text with
     * the published binder's.
     */
    static GuestCallback callback(List<String> log, String name) {
        return new GuestCallback.Stub() {
            @Override
            public void connected(ComponentName cn, IBinder service, boolean dead) {
                log.add(name + (dead ? ":dead" : ":" + service));
            }
        };
    }

    /**
     * Takes the first key of the process's services; callers use it while PKG runs a single
     * service.
     */
    static IBinder token(GuestProcess p) {
        return p.services.keySet().iterator().next();
    }

    @Test
    public void startedServiceGetsStartIdsAndStops() throws Exception {
        // Returns the resolved component and starts the service. Two calls give one create and the
        // start ids 1 and 2.
        assertEquals(SVC_NAME, am.resolveService(null, SVC, 0));
        am.resolveService(null, SVC, 0);
        idle();
        GuestProcess p = process(PKG);
        assertEquals(Arrays.asList("create:Svc", "args:Svc:1", "args:Svc:2"), p.log);
        assertNull(am.resolveService(null, new Intent("x.NONE"), 0));
        IBinder token = token(p);
        // Stopping with start id 1 fails because id 2 is newer. Stopping with 2, the latest,
        // succeeds, and the service stops.
        assertFalse(am.startServiceToken(SVC_NAME, token, 1, 0));
        assertTrue(am.startServiceToken(SVC_NAME, token, 2, 0));
        idle();
        assertEquals("stop:Svc", p.log.get(3));

        // Starting after the stop creates the service again, and start ids begin again at 1.
        am.resolveService(null, SVC, 0);
        idle();
        assertEquals(Arrays.asList("create:Svc", "args:Svc:1"), p.log.subList(4, 6));
        // stopService returns 1 here, where it stopped a running service.
        assertEquals(1, am.stopService(null, SVC, 0));
        idle();
        assertEquals("stop:Svc", p.log.get(6));

        // Started, then its package killed. The next start runs in a new process whose log holds
        // only a fresh create and start id 1.
        am.resolveService(null, SVC, 0);
        am.killPackage(PKG, 0);
        idle();
        am.resolveService(null, SVC, 0);
        idle();
        assertEquals(Arrays.asList("create:Svc", "args:Svc:1"), process(PKG).log);
    }

    @Test
    public void boundServiceHandsItsBinderToEachConnection() throws Exception {
        GuestProcess client = start(PKG2, 0);
        List<String> log = new ArrayList<>();
        GuestCallback c1 = callback(log, "c1");
        GuestCallback c2 = callback(log, "c2");
        // Binds SVC for the client with BIND_AUTO_CREATE, and 1 is returned. c1 gets the binder
        // the service published.
        assertEquals(1, am.startActivityForResult(client.asBinder(), null, SVC, c1, Context.BIND_AUTO_CREATE, 0));
        idle();
        GuestProcess p = process(PKG);
        IBinder published = p.published.get(PKG + ".Svc");
        assertEquals(Arrays.asList("c1:" + published), log);
        // The second connection is served the already published binder at once, without idle, and
        // the service logs no second bind.
        assertEquals(1, am.startActivityForResult(client.asBinder(), null, SVC, c2, Context.BIND_AUTO_CREATE, 0));
        assertEquals("c2:" + published, log.get(1));
        assertSame(published, am.peekService(SVC, 0));
        IBinder republished = new Binder();
        // Publishing a new binder, with the hash of the service class name as id, reconnects both
        // connections, in either order.
        am.publishBinding(PKG, republished, SVC_NAME.getClassName().hashCode(), SVC);
        assertTrue(log.subList(2, 4).containsAll(Arrays.asList("c1:" + republished, "c2:" + republished)));
        am.setServiceForeground(token(p), SVC, false);
        idle();
        // Across all the steps above, the service logged one create, one bind and one rebind.
        assertEquals(Arrays.asList("create:Svc", "bind:Svc", "rebind:Svc"), p.log);

        // Each call drops one connection. After c1, c2 still holds the binding. After c2, none is
        // left, and the service unbinds and stops.
        assertTrue(am.attachCallback(c1));
        idle();
        assertEquals(3, p.log.size());
        assertTrue(am.attachCallback(c2));
        idle();
        assertEquals(Arrays.asList("unbind:Svc", "stop:Svc"), p.log.subList(3, 5));
        // A binder that was never handed out as a guest process token is refused with -1.
        assertEquals(-1, am.startActivityForResult(new Binder(), null, SVC, c1, Context.BIND_AUTO_CREATE, 0));
    }

    @Test
    public void foregroundServicePostsReplacesAndCancelsItsNotification() throws Exception {
        am.resolveService(null, SVC, 0);
        idle();
        GuestProcess p = process(PKG);
        IBinder token = token(p);
        // Reads the service's private NotificationManager, so that the Robolectric shadow can show
        // what was posted.
        Field f = GuestActivityManagerService.class.getDeclaredField("notificationManager");
        f.setAccessible(true);
        NotificationManager nm = (NotificationManager) f.get(GuestActivityManagerService.getInstance());
        GaiaNotificationManagerService g = GaiaNotificationManagerService.getInstance();
        // Guest ids 5 and 6 are mapped to host id and tag by GaiaNotificationManagerService; the
        // test maps them the same way to look them up.
        int id5 = g.dealNotificationId(5, PKG, null, 0);
        int id6 = g.dealNotificationId(6, PKG, null, 0);
        String tag = g.dealNotificationTag(id5, PKG, null, 0);
        Notification n = new Notification();
        am.updateServiceForeground(SVC_NAME, token, 5, n, false, 0);
        assertNotNull(shadowOf(nm).getNotification(tag, id5));
        // Moving to id 6 cancels the notification under id 5 and posts one under id 6.
        am.updateServiceForeground(SVC_NAME, token, 6, n, false, 0);
        assertNull(shadowOf(nm).getNotification(tag, id5));
        assertNotNull(shadowOf(nm).getNotification(tag, id6));
        // Leaving foreground with the remove flag cancels the current notification.
        am.updateServiceForeground(SVC_NAME, token, 0, null, true, 0);
        assertNull(shadowOf(nm).getNotification(tag, id6));
        // Id 7 with a null notification while staying foreground is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> am.updateServiceForeground(SVC_NAME, token, 7, null, false, 0));
        // The launch intent targets the host stub service class for this process's vpid, and the
        // host package manager resolves it.
        assertEquals(ShellIntentBuilder.STUB_SERVICE_PREFIX + p.vpid, am.getLaunchIntent(SVC, 0).getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(am.getLaunchIntent(SVC, 0), 0));
    }

    @Test
    public void activitiesRunInStubActivitiesAndDropTheirConnectionsWhenDestroyed() throws Exception {
        // The guest activity runs inside the host stub activity numbered by its process's vpid.
        // The guest intent and a token travel as extras of the shell intent.
        assertEquals(ActivityManager.START_SUCCESS, am.startActivity(new Intent("x.ACT"), null, null, 0, null, 0));
        idle();
        GuestProcess p = process(PKG);
        Intent shell = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityStack.STUB_ACTIVITY_PREFIX + p.vpid, shell.getComponent().getClassName());
        assertEquals("x.ACT", shell.<Intent>getParcelableExtra(ShellIntentBuilder.EXTRA_GUEST_INTENT).getAction());
        IBinder t1 = shell.getBundleExtra(ShellIntentBuilder.EXTRA_TOKEN).getBinder(ShellIntentBuilder.EXTRA_TOKEN);
        assertEquals(ACT_NAME, am.getActivityForToken(t1));
        assertEquals(PKG, am.getPackageNameByToken(t1));
        assertTrue(am.isTokenActive(t1));
        // Starting from t1 with request code 1 makes t1's activity the caller of the activity
        // behind t2.
        am.startActivity(new Intent("x.ACT"), t1, null, 1, null, 0);
        IBinder t2 = shadowOf(app).getNextStartedActivity().getBundleExtra(ShellIntentBuilder.EXTRA_TOKEN).getBinder(ShellIntentBuilder.EXTRA_TOKEN);
        assertEquals(ACT_NAME, am.getCallingActivity(t2));
        assertEquals(PKG, am.getTokenPackage(t2));
        // The two tokens, from one chain of starts, give equal results from
        // removePendingIntentSender.
        assertEquals(am.removePendingIntentSender(t1), am.removePendingIntentSender(t2));
        assertEquals(ActivityManager.START_INTENT_NOT_RESOLVED, am.startActivity(new Intent("x.NONE"), null, null, 0, null, 0));
        // One shell is started per intent, so two shells are queued.
        assertEquals(ActivityManager.START_SUCCESS, am.startActivities(new Intent[]{new Intent("x.ACT"), new Intent("x.ACT")}, null, null, null, 0));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(app).getNextStartedActivity());

        List<String> log = new ArrayList<>();
        // Two bindings tied to t1. The second sets another identifier, so it is a distinct binding
        // of the same service.
        am.startActivityForResult(p.asBinder(), t1, SVC, callback(log, "c1"), Context.BIND_AUTO_CREATE, 0);
        am.startActivityForResult(p.asBinder(), t1, new Intent(SVC).setIdentifier("two"), callback(log, "c2"), Context.BIND_AUTO_CREATE, 0);
        idle();
        // Destroying t1 deactivates the token and drops both bindings, and the service stops.
        am.activityDestroyed(t1);
        idle();
        assertFalse(am.isTokenActive(t1));
        assertEquals("stop:Svc", p.log.get(p.log.size() - 1));
    }

    @Test
    public void pendingIntentsAimAtTheHostShellsAndDeliverTheGuestIntent() throws Exception {
        Intent[] guest = {new Intent("x.MANIFEST").setPackage(PKG)};
        // Type 1 returns a host PendingIntent aimed at the pending receiver class. Below, types 2
        // and 4 map to the activity and service classes, and type 3 without FLAG_IMMUTABLE gives
        // null.
        PendingIntent pi = am.getIntentSender(1, 0, PKG, null, 0, guest, null, PendingIntent.FLAG_IMMUTABLE, null);
        assertEquals(GaiaHelper.PENDING_RECEIVER_CLASS, shadowOf(pi).getSavedIntent().getComponent().getClassName());
        IBinder target = pi.getTarget().asBinder(); // null under Robolectric: one PendingIntent at a time here
        // The target token maps back to PKG and its user-0 vuid.
        assertEquals(PKG, am.getTokenProcess(target));
        assertEquals(GaiaUserHandle.getVuid(0, 10001), am.getTokenUid(target));
        assertTrue(am.hasTask(target));
        // Fill-in extras recorded for the target: the intent delivered on send carries fill=1.
        am.addPendingIntentSend(target, new Intent().putExtra("fill", 1), null, null, null, 0, 0, 0, null);
        assertNotNull(GuestActivityManagerService.getInstance().getPendingIntentSender(target));

        pi.send();
        idle();
        GuestProcess p = process(PKG);
        assertEquals(1, p.received.get(0).getIntExtra("fill", 0));
        // finishActivity on the target drops its record, so lookups then return null.
        am.finishActivity(target);
        assertNull(am.getTokenProcess(target));
        assertEquals(GaiaHelper.PENDING_ACTIVITY_CLASS, shadowOf(am.getIntentSender(2, 0, PKG, null, 0, guest, null, PendingIntent.FLAG_IMMUTABLE, null)).getSavedIntent().getComponent().getClassName());
        assertEquals(GaiaHelper.PENDING_SERVICE_CLASS, shadowOf(am.getIntentSender(4, 0, PKG, null, 0, guest, null, PendingIntent.FLAG_IMMUTABLE, null)).getSavedIntent().getComponent().getClassName());
        assertNull(am.getIntentSender(3, 0, PKG, null, 0, guest, null, 0, null));
    }

    @Test
    public void equalPendingIntentRequestsShareOneRecord() throws Exception {
        Intent[] guest = {new Intent("x.MANIFEST").setPackage(PKG)};
        Intent[] extra = {new Intent("x.MANIFEST").setPackage(PKG).putExtra("n", 2)};
        int immutable = PendingIntent.FLAG_IMMUTABLE;
        // The saved host intent's action holds the record key, so equal requests return equal
        // keys.
        String uuid = action(am.getIntentSender(1, 0, PKG, null, 7, guest, null, immutable, null));
        // FLAG_NO_CREATE finds the record for type 1, PKG and request code 7 although the extras
        // differ; request code 8 finds none.
        assertEquals(uuid, action(am.getIntentSender(1, 0, PKG, null, 7, extra, null, immutable | PendingIntent.FLAG_NO_CREATE, null)));
        assertNull(am.getIntentSender(1, 0, PKG, null, 8, guest, null, immutable | PendingIntent.FLAG_NO_CREATE, null));
        // FLAG_UPDATE_CURRENT keeps the key but replaces the stored intents, so n=2 is read back.
        assertEquals(uuid, action(am.getIntentSender(1, 0, PKG, null, 7, extra, null, immutable | PendingIntent.FLAG_UPDATE_CURRENT, null)));
        assertEquals(2, GuestActivityManagerService.getInstance().getPendingIntentRecordByKey(uuid).getIntents()[0].getIntExtra("n", 0));
        // FLAG_CANCEL_CURRENT removes the old record and issues a new key.
        String fresh = action(am.getIntentSender(1, 0, PKG, null, 7, guest, null, immutable | PendingIntent.FLAG_CANCEL_CURRENT, null));
        assertNotEquals(uuid, fresh);
        assertNull(GuestActivityManagerService.getInstance().getPendingIntentRecordByKey(uuid));
    }

    static String action(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getAction();
    }

    @Test
    public void killingOneStartingProcessKeepsAnothersActivity() throws Exception {
        GuestProcessStandIn.holdAttach = true; // both processes are starting: neither has a pid yet
        am.startActivity(new Intent("x.ACT").setPackage(PKG), null, null, 0, null, 0);
        am.startActivity(new Intent("x.ACT").setPackage(PKG2), null, null, 0, null, 0);
        // Killing PKG2 while both are starting removes only PKG2's task. PKG's .Act remains as the
        // only task.
        am.killPackage(PKG2, 0);
        idle();
        List<ActivityManager.RunningTaskInfo> tasks = am.getTaskInfo(0).tasks;
        assertEquals(1, tasks.size());
        assertEquals(ACT_NAME, tasks.get(0).baseActivity);
    }

    @Test
    public void taskGivesItsActivitiesInStartOrderAndTheirStubsResolve() throws Exception {
        // Each round starts PKG's activity in a new task, then PKG2's activity from that task's
        // token. Each of the 10 tasks ends with PKG's .Act at the base and PKG2's on top.
        for (int i = 0; i < 10; i++) {
            am.startActivity(new Intent("x.ACT").setPackage(PKG), null, null, 0, null, 0);
            Intent shell = shadowOf(app).getNextStartedActivity();
            // Every shell intent must resolve in the host package manager across all ten starts.
            assertNotNull(app.getPackageManager().resolveActivity(shell, 0));
            IBinder first = shell.getBundleExtra(ShellIntentBuilder.EXTRA_TOKEN).getBinder(ShellIntentBuilder.EXTRA_TOKEN);
            am.startActivity(new Intent("x.ACT").setPackage(PKG2), first, null, 0, null, 0);
        }
        List<ActivityManager.RunningTaskInfo> tasks = am.getTaskInfo(0).tasks;
        assertEquals(10, tasks.size());
        for (ActivityManager.RunningTaskInfo task : tasks) {
            assertEquals(ACT_NAME, task.baseActivity);
            assertEquals(new ComponentName(PKG2, PKG2 + ".Act"), task.topActivity);
        }
    }

    @Test
    public void badgeListenerGetsTheCountsAtOnceAndOnChange() throws Exception {
        List<Integer> counts = new ArrayList<>();
        IBadgerListener listener = new IBadgerListener.Stub() {
            @Override
            public void onBadgerChanged(List<BadgerInfo> infos) {
                for (BadgerInfo i : infos) {
                    if (i.packageName.equals(PKG)) {
                        counts.add(i.badgerCount);
                    }
                }
            }
        };
        // Counts for PKG reach the listener in order, 3 then 5. The second arrives after killToken
        // has been given the listener's binder.
        am.notifyBadgerChange(new BadgerInfo(PKG, 3));
        am.killToken(listener.asBinder());
        am.notifyBadgerChange(new BadgerInfo(PKG, 5));
        assertEquals(Arrays.asList(3, 5), counts);
    }

    @Test
    public void reportsDeliveryAndProviders() throws Exception {
        am.resolveService(null, SVC, 0);
        am.startActivity(new Intent("x.ACT"), null, null, 0, null, 0);
        idle();
        GuestProcess p = process(PKG);
        // With one service and one activity of PKG running, the process, task and service reports
        // each list PKG's entry first.
        assertEquals(p.pid, am.getGuestProcessInfo(0).processes.get(0).pid);
        assertEquals(ACT_NAME, am.getTaskInfo(0).tasks.get(0).topActivity);
        // getRecentTasks is read as a list of RunningServiceInfo whose first entry is .Svc.
        assertEquals(SVC_NAME, ((ActivityManager.RunningServiceInfo) am.getRecentTasks(10, 0, 0).getList().get(0)).service);
        // The intent reaches p's delivered list at once, without idle.
        am.setServiceIntent(p.asBinder(), new Intent("x.DELIVER"));
        assertEquals("x.DELIVER", p.delivered.get(0).getAction());
        // Provider info for PKG with its user-0 vuid. Acquiring a client for it must not give
        // null.
        ProviderInfo info = new ProviderInfo();
        info.packageName = PKG;
        info.processName = PKG;
        info.authority = "x.auth";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = GaiaUserHandle.getVuid(0, 10001);
        assertNotNull(am.acquireProviderClient(0, info));
    }
}
