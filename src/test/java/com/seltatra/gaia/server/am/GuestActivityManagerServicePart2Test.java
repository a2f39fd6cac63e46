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
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.IBinder;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.IBadgerListener;
import com.seltatra.gaia.client.stub.GuestCallback;
import com.seltatra.gaia.intent.ShellIntentBuilder;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.notification.GaiaNotificationManagerService;
import com.seltatra.gaia.stubs.GuestProcessStandIn;
import com.seltatra.gaia.stubs.GuestProcessStandIn.GuestProcess;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4's jobs: services, activities, pending intents, badges, reports; through the provider's binder. */
public class GuestActivityManagerServicePart2Test extends AmTestBase {

    static final Intent SVC = new Intent("x.SVC").setPackage(PKG);
    static final ComponentName SVC_NAME = new ComponentName(PKG, PKG + ".Svc");
    static final ComponentName ACT_NAME = new ComponentName(PKG, PKG + ".Act");

    static GuestCallback callback(List<String> log, String name) {
        return new GuestCallback.Stub() {
            @Override
            public void connected(ComponentName cn, IBinder service, boolean dead) {
                log.add(name + (dead ? ":dead" : ":" + service));
            }
        };
    }

    static IBinder token(GuestProcess p) {
        return p.services.keySet().iterator().next();
    }

    @Test
    public void startedServiceGetsStartIdsAndStops() throws Exception {
        assertEquals(SVC_NAME, am.resolveService(null, SVC, 0));
        am.resolveService(null, SVC, 0);
        idle();
        GuestProcess p = process(PKG);
        assertEquals(Arrays.asList("create:Svc", "args:Svc:1", "args:Svc:2"), p.log);
        assertNull(am.resolveService(null, new Intent("x.NONE"), 0));
        IBinder token = token(p);
        assertFalse(am.startServiceToken(SVC_NAME, token, 1, 0));
        assertTrue(am.startServiceToken(SVC_NAME, token, 2, 0));
        idle();
        assertEquals("stop:Svc", p.log.get(3));

        am.resolveService(null, SVC, 0);
        idle();
        assertEquals(Arrays.asList("create:Svc", "args:Svc:1"), p.log.subList(4, 6));
        assertEquals(1, am.stopService(null, SVC, 0));
        idle();
        assertEquals("stop:Svc", p.log.get(6));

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
        assertEquals(1, am.startActivityForResult(client.asBinder(), null, SVC, c1, Context.BIND_AUTO_CREATE, 0));
        idle();
        GuestProcess p = process(PKG);
        IBinder published = p.published.get(PKG + ".Svc");
        assertEquals(Arrays.asList("c1:" + published), log);
        assertEquals(1, am.startActivityForResult(client.asBinder(), null, SVC, c2, Context.BIND_AUTO_CREATE, 0));
        assertEquals("c2:" + published, log.get(1));
        assertSame(published, am.peekService(SVC, 0));
        IBinder republished = new Binder();
        am.publishBinding(PKG, republished, SVC_NAME.getClassName().hashCode(), SVC);
        assertTrue(log.subList(2, 4).containsAll(Arrays.asList("c1:" + republished, "c2:" + republished)));
        am.setServiceForeground(token(p), SVC, false);
        idle();
        assertEquals(Arrays.asList("create:Svc", "bind:Svc", "rebind:Svc"), p.log);

        assertTrue(am.attachCallback(c1));
        idle();
        assertEquals(3, p.log.size());
        assertTrue(am.attachCallback(c2));
        idle();
        assertEquals(Arrays.asList("unbind:Svc", "stop:Svc"), p.log.subList(3, 5));
        assertEquals(-1, am.startActivityForResult(new Binder(), null, SVC, c1, Context.BIND_AUTO_CREATE, 0));
    }

    @Test
    public void foregroundServicePostsReplacesAndCancelsItsNotification() throws Exception {
        am.resolveService(null, SVC, 0);
        idle();
        GuestProcess p = process(PKG);
        IBinder token = token(p);
        Field f = GuestActivityManagerService.class.getDeclaredField("notificationManager");
        f.setAccessible(true);
        NotificationManager nm = (NotificationManager) f.get(GuestActivityManagerService.getInstance());
        GaiaNotificationManagerService g = GaiaNotificationManagerService.getInstance();
        int id5 = g.dealNotificationId(5, PKG, null, 0);
        int id6 = g.dealNotificationId(6, PKG, null, 0);
        String tag = g.dealNotificationTag(id5, PKG, null, 0);
        Notification n = new Notification();
        am.updateServiceForeground(SVC_NAME, token, 5, n, false, 0);
        assertNotNull(shadowOf(nm).getNotification(tag, id5));
        am.updateServiceForeground(SVC_NAME, token, 6, n, false, 0);
        assertNull(shadowOf(nm).getNotification(tag, id5));
        assertNotNull(shadowOf(nm).getNotification(tag, id6));
        am.updateServiceForeground(SVC_NAME, token, 0, null, true, 0);
        assertNull(shadowOf(nm).getNotification(tag, id6));
        assertThrows(IllegalArgumentException.class, () -> am.updateServiceForeground(SVC_NAME, token, 7, null, false, 0));
        assertEquals(ShellIntentBuilder.STUB_SERVICE_PREFIX + p.vpid, am.getLaunchIntent(SVC, 0).getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(am.getLaunchIntent(SVC, 0), 0));
    }

    @Test
    public void activitiesRunInStubActivitiesAndDropTheirConnectionsWhenDestroyed() throws Exception {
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
        am.startActivity(new Intent("x.ACT"), t1, null, 1, null, 0);
        IBinder t2 = shadowOf(app).getNextStartedActivity().getBundleExtra(ShellIntentBuilder.EXTRA_TOKEN).getBinder(ShellIntentBuilder.EXTRA_TOKEN);
        assertEquals(ACT_NAME, am.getCallingActivity(t2));
        assertEquals(PKG, am.getTokenPackage(t2));
        assertEquals(am.removePendingIntentSender(t1), am.removePendingIntentSender(t2));
        assertEquals(ActivityManager.START_INTENT_NOT_RESOLVED, am.startActivity(new Intent("x.NONE"), null, null, 0, null, 0));
        assertEquals(ActivityManager.START_SUCCESS, am.startActivities(new Intent[]{new Intent("x.ACT"), new Intent("x.ACT")}, null, null, null, 0));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(app).getNextStartedActivity());

        List<String> log = new ArrayList<>();
        am.startActivityForResult(p.asBinder(), t1, SVC, callback(log, "c1"), Context.BIND_AUTO_CREATE, 0);
        am.startActivityForResult(p.asBinder(), t1, new Intent(SVC).setIdentifier("two"), callback(log, "c2"), Context.BIND_AUTO_CREATE, 0);
        idle();
        am.activityDestroyed(t1);
        idle();
        assertFalse(am.isTokenActive(t1));
        assertEquals("stop:Svc", p.log.get(p.log.size() - 1));
    }

    @Test
    public void pendingIntentsAimAtTheHostShellsAndDeliverTheGuestIntent() throws Exception {
        Intent[] guest = {new Intent("x.MANIFEST").setPackage(PKG)};
        PendingIntent pi = am.getIntentSender(1, 0, PKG, null, 0, guest, null, PendingIntent.FLAG_IMMUTABLE, null);
        assertEquals(GaiaHelper.PENDING_RECEIVER_CLASS, shadowOf(pi).getSavedIntent().getComponent().getClassName());
        IBinder target = pi.getTarget().asBinder(); // null under Robolectric: one PendingIntent at a time here
        assertEquals(PKG, am.getTokenProcess(target));
        assertEquals(GaiaUserHandle.getVuid(0, 10001), am.getTokenUid(target));
        assertTrue(am.hasTask(target));
        am.addPendingIntentSend(target, new Intent().putExtra("fill", 1), null, null, null, 0, 0, 0, null);
        assertNotNull(GuestActivityManagerService.getInstance().getPendingIntentSender(target));

        pi.send();
        idle();
        GuestProcess p = process(PKG);
        assertEquals(1, p.received.get(0).getIntExtra("fill", 0));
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
        String uuid = action(am.getIntentSender(1, 0, PKG, null, 7, guest, null, immutable, null));
        assertEquals(uuid, action(am.getIntentSender(1, 0, PKG, null, 7, extra, null, immutable | PendingIntent.FLAG_NO_CREATE, null)));
        assertNull(am.getIntentSender(1, 0, PKG, null, 8, guest, null, immutable | PendingIntent.FLAG_NO_CREATE, null));
        assertEquals(uuid, action(am.getIntentSender(1, 0, PKG, null, 7, extra, null, immutable | PendingIntent.FLAG_UPDATE_CURRENT, null)));
        assertEquals(2, GuestActivityManagerService.getInstance().getPendingIntentRecordByKey(uuid).getIntents()[0].getIntExtra("n", 0));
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
        am.killPackage(PKG2, 0);
        idle();
        List<ActivityManager.RunningTaskInfo> tasks = am.getTaskInfo(0).tasks;
        assertEquals(1, tasks.size());
        assertEquals(ACT_NAME, tasks.get(0).baseActivity);
    }

    @Test
    public void taskGivesItsActivitiesInStartOrderAndTheirStubsResolve() throws Exception {
        for (int i = 0; i < 10; i++) {
            am.startActivity(new Intent("x.ACT").setPackage(PKG), null, null, 0, null, 0);
            Intent shell = shadowOf(app).getNextStartedActivity();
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
        assertEquals(p.pid, am.getGuestProcessInfo(0).processes.get(0).pid);
        assertEquals(ACT_NAME, am.getTaskInfo(0).tasks.get(0).topActivity);
        assertEquals(SVC_NAME, ((ActivityManager.RunningServiceInfo) am.getRecentTasks(10, 0, 0).getList().get(0)).service);
        am.setServiceIntent(p.asBinder(), new Intent("x.DELIVER"));
        assertEquals("x.DELIVER", p.delivered.get(0).getAction());
        ProviderInfo info = new ProviderInfo();
        info.packageName = PKG;
        info.processName = PKG;
        info.authority = "x.auth";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = GaiaUserHandle.getVuid(0, 10001);
        assertNotNull(am.acquireProviderClient(0, info));
    }
}
