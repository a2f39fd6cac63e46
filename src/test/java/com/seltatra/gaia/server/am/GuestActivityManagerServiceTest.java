package com.seltatra.gaia.server.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.seltatra.gaia.client.stub.GuestIntentReceiver;
import com.seltatra.gaia.client.stub.IntentReceiverWrapper;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.pm.PackageManagerG;
import com.seltatra.gaia.stubs.GuestProcessStandIn.GuestProcess;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 3's jobs, each run through the binder that GProcessSupervisorProvider hands out, then rules they rest on. */
public class GuestActivityManagerServiceTest extends AmTestBase {

    @Test
    public void guestProcessStartsBindsReportsAndIsKilled() throws Exception {
        assertEquals(-1, am.initGuestProcess("not.installed", "not.installed", 0));
        GuestProcess p = start(PKG, 0);
        assertNotNull(p);
        assertEquals(p.vpid, am.initGuestProcess(PKG, PKG, 0));
        assertTrue(am.isProcessAlive(p.pid));
        assertEquals(GaiaUserHandle.getVuid(0, 10001), am.getUidForPid(p.pid));
        assertEquals(PKG, am.getProcessNameForPid(p.pid));
        assertEquals(PKG, am.getPackageForUid(p.pid));
        assertEquals(Collections.singletonList(PKG), am.getRunningPackages(p.pid));
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses(0);
        assertEquals(1, procs.size());
        assertEquals(p.pid, procs.get(0).pid);
        assertEquals(PKG, procs.get(0).processName);
        assertTrue(am.getRunningAppProcesses(1).isEmpty());

        Recorder r = new Recorder(new ArrayList<>(), "r");
        p.registerReceiver(r, new IntentFilter("x.KILL"));
        am.killPackage(PKG, 0);
        idle();
        assertTrue(ShadowProcess.wasKilled(p.pid));
        assertFalse(am.isProcessAlive(p.pid));
        assertEquals(0, am.getUidForPid(p.pid));
        am.startActivityAsGuest(new Intent("x.KILL"), null, -1, null, null, false, false, 0);
        idle();
        assertTrue(r.got.isEmpty());

        GuestProcess again = start(PKG, 0);
        am.forceStopPackage(PKG, 0);
        idle();
        assertFalse(am.isProcessAlive(again.pid));
    }

    @Test
    public void registeredReceiverGetsMatchingBroadcastsOfItsUser() throws Exception {
        GuestProcess p = start(PKG, 0);
        GuestProcess q = start(PKG, 1);
        List<String> log = new ArrayList<>();
        Recorder r = new Recorder(log, "r");
        Recorder other = new Recorder(log, "other");
        p.registerReceiver(r, new IntentFilter("x.PING"));
        q.registerReceiver(other, new IntentFilter("x.PING"));
        p.sendBroadcast(new Intent("x.PING").putExtra("k", 7));
        p.sendBroadcast(new Intent("x.PONG"));
        idle();
        assertEquals(Collections.singletonList("r:null"), log);
        assertEquals(7, r.got.get(0).getIntExtra("k", 0));

        p.unregisterReceiver(r);
        p.sendBroadcast(new Intent("x.PING"));
        idle();
        assertEquals(1, r.got.size());
        IntentReceiverWrapper w = new IntentReceiverWrapper(app, r, null);
        assertThrows(SecurityException.class, () -> am.registerReceiver(new Binder(), w, new IntentFilter("x.PING"), PKG));
    }

    @Test
    public void orderedBroadcastChainsResultsAbortsAndTimesOut() throws Exception {
        GuestProcess p = start(PKG, 0);
        List<String> log = new ArrayList<>();
        Recorder high = new Recorder(log, "high");
        high.action = br -> br.setResult(br.getResultCode() + 1, br.getResultData() + "H", null);
        Recorder low = new Recorder(log, "low");
        low.action = br -> br.setResultData(br.getResultData() + "L");
        Recorder result = new Recorder(log, "result");
        IntentFilter hf = new IntentFilter("x.ORDER");
        hf.setPriority(10);
        p.registerReceiver(low, new IntentFilter("x.ORDER"));
        p.registerReceiver(high, hf);
        IntentReceiverWrapper resultTo = new IntentReceiverWrapper(app, result, null);
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.ORDER"), resultTo, 1, "", null, true, false, 0));
        idle();
        assertEquals(Arrays.asList("high:", "low:H", "result:HL"), log);
        assertEquals(2, result.getResultCode());

        log.clear();
        high.action = br -> br.getPendingResult().abortBroadcast();
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.ORDER"), resultTo, 0, "a", null, true, false, 0));
        idle();
        assertEquals(Arrays.asList("high:a", "result:a"), log);

        log.clear();
        high.action = null;
        GuestIntentReceiver silent = silent(log, "silent");
        IntentFilter sf = new IntentFilter("x.ORDER");
        sf.setPriority(20);
        p.asGuest(() -> am.registerReceiver(p.asBinder(), silent, sf, PKG));
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.ORDER").addFlags(Intent.FLAG_RECEIVER_FOREGROUND), resultTo, 0, "t", null, true, false, 0));
        idle();
        assertEquals(Collections.singletonList("silent"), log);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("silent", "high:t", "low:t", "result:tL"), log);
    }

    @Test
    public void stickyBroadcastIsKeptReplacedAndGivenToLaterReceivers() throws Exception {
        GuestProcess p = start(PKG, 0);
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.STICKY").putExtra("v", 1), null, -1, null, null, false, true, 0));
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.STICKY").putExtra("v", 2), null, -1, null, null, false, true, 0));
        idle();
        Recorder r = new Recorder(new ArrayList<>(), "r");
        Intent sticky = p.registerReceiver(r, new IntentFilter("x.STICKY"));
        idle();
        assertEquals(2, sticky.getIntExtra("v", 0));
        assertEquals(1, r.got.size());
        assertEquals(2, r.got.get(0).getIntExtra("v", 0));
        Recorder user1 = new Recorder(new ArrayList<>(), "u1");
        assertNull(start(PKG, 1).registerReceiver(user1, new IntentFilter("x.STICKY")));

        assertThrows(SecurityException.class, () -> p.asGuest(() -> am.startActivityAsGuest(
                new Intent("x.STICKY").setClassName(PKG, PKG + ".Rcv"), null, -1, null, null, false, true, 0)));
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.GLOBAL"), null, -1, null, null, false, true, -1));
        assertThrows(IllegalArgumentException.class, () -> p.asGuest(() -> am.startActivityAsGuest(
                new Intent("x.GLOBAL"), null, -1, null, null, false, true, 0)));
    }

    @Test
    public void manifestReceiverStartsItsProcessAndGetsTheBroadcast() throws Exception {
        am.startActivityAsGuest(new Intent("x.MANIFEST").putExtra("k", 3), null, -1, null, null, false, false, 0);
        idle();
        GuestProcess p = process(PKG);
        GuestProcess p2 = process(PKG2);
        assertEquals(1, p.received.size());
        assertEquals(PKG + ".Rcv", p.received.get(0).getComponent().getClassName());
        assertEquals(3, p.received.get(0).getIntExtra("k", 0));
        assertEquals(1, p2.received.size());

        am.startActivityAsGuest(new Intent("x.MANIFEST").addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY), null, -1, null, null, false, false, 0);
        idle();
        assertEquals(1, p.received.size());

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
        ams.sendPackageAdded("com.new.app", 1, false);
        ams.sendPackageFirstLaunch(PackageManagerG.getInstance().getPackages().iterator().next().mPackageSettingG, 0);
        ams.broadcastIntentToAll(new Intent("x.ALL", Uri.parse("package:x")));
        idle();
        ams.sendPackageRemoved(PKG2, GaiaUserHandle.getVuid(0, 10002), true, false);
        idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : r.got) {
            actions.add(i.getAction());
        }
        assertEquals(Arrays.asList(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_FIRST_LAUNCH, "x.ALL", Intent.ACTION_PACKAGE_REMOVED), actions);
        assertTrue(ShadowProcess.wasKilled(p2.pid));
        assertFalse(am.isProcessAlive(p2.pid));
        assertTrue(am.isProcessAlive(p.pid));

        p.registerReceiver(r, new IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT"));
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
        p.asGuest(() -> am.registerReceiver(p.asBinder(), silent, f20, PKG));
        p2.asGuest(() -> am.registerReceiver(p2.asBinder(), silent2, f10, PKG2));
        p.registerReceiver(new Recorder(log, "low"), new IntentFilter("x.RULE"));
        IntentReceiverWrapper resultTo = new IntentReceiverWrapper(app, new Recorder(log, "result"), null);
        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.RULE"), resultTo, 0, "d", null, true, false, 0));
        idle();
        p.asGuest(() -> {
            am.unregisterReceiver(silent);
            return null;
        });
        idle();
        assertEquals(Arrays.asList("silent", "silent2"), log);
        p2.die();
        idle();
        assertEquals(Arrays.asList("silent", "silent2", "low:d", "result:d"), log);
        assertFalse(am.isProcessAlive(p2.pid));

        p.asGuest(() -> am.startActivityAsGuest(new Intent("x.NOBODY"), resultTo, 0, "n", null, true, false, 0));
        idle();
        assertEquals("result:n", log.get(log.size() - 1));
    }

    static GuestIntentReceiver silent(List<String> log, String name) {
        return new GuestIntentReceiver.Stub() {
            @Override
            public void performReceive(Intent intent, int code, String data, Bundle extras, boolean ordered, boolean sticky, int user) {
                log.add(name);
            }
        };
    }
}
