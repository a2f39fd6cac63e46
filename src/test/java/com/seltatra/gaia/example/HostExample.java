/*
 * Drives the host side under Robolectric, choosing by the first word of the example.args system
 * property between a permission-screen walkthrough, an install through the supervisor provider,
 * and a broadcast into a guest process. The permission path builds PermissionListActivity, prints
 * its list, clicks apply, and answers any recorded system permission request through answer(),
 * which grants all but the names marked with "!". In both mode the PermissionActivity the screen
 * started for a result is answered first, and its result is fed back to the list screen. install
 * and broadcast each fetch a binder by calling the provider with a method name. broadcast also
 * idles the main looper so that posted work runs before the run ends.
 */
package com.seltatra.gaia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.seltatra.gaia.R;
import com.seltatra.gaia.client.stub.PermissionActivity;
import com.seltatra.gaia.client.stub.PermissionListActivity;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.IActivityManager;
import com.seltatra.gaia.server.IGaiaAppManager;
import com.seltatra.gaia.stubs.GuestProcessStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start example: plays the host app's part under Robolectric. Run through the README's start
 * command with -Dexample.args="...":
 * <pre>
 * permission launch|both PACKAGE APP_NAME PERMISSION... (a leading ! marks one the user denies)
 * install APK
 * broadcast APK ACTION
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * The Robolectric application, set first thing in run; every helper below uses it for shadows,
     * the package manager and the content resolver.
     */
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Splits on runs of whitespace, so "install /tmp/a.apk" gives ["install", "/tmp/a.apk"];
        // an unset or blank property gives [""], which reaches the unknown-command branch.
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("example.args", "").trim().split("\\s+")));
        // Removing the command shifts the rest down, so each handler reads its own arguments from
        // index 0.
        String command = args.remove(0);
        switch (command) {
            case "permission":
                permission(args);
                break;
            case "install":
                // Too few words after the command make get throw IndexOutOfBoundsException, which
                // fails the run.
                install(args.get(0));
                break;
            case "broadcast":
                broadcast(args.get(0), args.get(1));
                break;
            default:
                System.out.println("unknown command: " + command);
        }
    }

    private void permission(List<String> args) {
        // Layout is mode, package, app name, then permissions from index 3; any mode word other
        // than "both" selects launch mode.
        boolean both = "both".equals(args.get(0));
        String pkg = args.get(1);
        String appName = args.get(2);
        List<String> permissions = new ArrayList<>();
        List<String> userDenies = new ArrayList<>();
        for (String p : args.subList(3, args.size())) {
            // "!android.permission.CAMERA" is listed as android.permission.CAMERA and also
            // recorded as one the user will deny.
            String name = p.startsWith("!") ? p.substring(1) : p;
            permissions.add(name);
            if (p.startsWith("!")) {
                userDenies.add(name);
            }
            // Every named permission starts denied for the host app, so the screen finds none
            // granted; answer() grants the accepted ones later.
            shadowOf(app).denyPermissions(name);
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            // The label is the last dotted segment, with underscores as spaces, in lower case:
            // "android.permission.READ_CONTACTS" becomes "read contacts".
            info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1).replace('_', ' ').toLowerCase();
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        String[] perms = permissions.toArray(new String[0]);
        Intent intent = both ? PermissionListActivity.createBothModeIntent(pkg, appName, null, perms)
                : PermissionListActivity.createLaunchIntent(pkg, appName, null, perms);
        // setup() takes the activity through creation to resumed and visible, so its list is
        // filled before the adapter is read.
        PermissionListActivity screen = Robolectric.buildActivity(PermissionListActivity.class, intent).setup().get();
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.lv_permissions)).getAdapter();
        System.out.println("screen: " + (both ? "host view" : "guest view, app " + appName));
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  lists: " + adapter.getItem(i));
        }
        System.out.println("user taps apply");
        // The effect of the click is read back below: in both mode, from the activity started for
        // a result; otherwise, from the screen's own permission request if the screen is still
        // open.
        screen.findViewById(R.id.tv_click_apply).performClick();
        if (both) {
            ShadowActivity.IntentForResult flow = shadowOf(screen).getNextStartedActivityForResult();
            // The host activity is built from the exact intent the screen started, so it sees the
            // same extras.
            Activity host = Robolectric.buildActivity(PermissionActivity.class, flow.intent).setup().get();
            answer(host, userDenies);
            // receiveResult matches the pending request by its intent and delivers the host's
            // result code and intent to the screen, as a return from the started activity would.
            shadowOf(screen).receiveResult(flow.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        }
        // A finished screen needs no answer; answer() returns at once when the activity recorded
        // no request.
        if (!screen.isFinishing()) {
            answer(screen, userDenies);
        }
        Intent result = shadowOf(screen).getResultIntent();
        // A screen that finished without a result intent reports no denied names, printed as [].
        String[] denied = result == null ? null : result.getStringArrayExtra(PermissionListActivity.EXTRA_PERMISSIONS_DENIED);
        System.out.println("result: " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + ", denied: " + (denied == null ? "[]" : Arrays.toString(denied)) + (screen.isFinishing() ? "" : ", rationale dialog open"));
    }

    /** A service binder from the supervisor provider, as the host gets it. */
    private IBinder service(String name) {
        // The provider's call method hands back a Bundle that carries the requested service's
        // binder under EXTRA_BINDER.
        Bundle b = app.getContentResolver().call(Uri.parse("content://" + GProcessSupervisorProvider.AUTHORITY), name, null, null);
        return b.getBinder(GProcessSupervisorProvider.EXTRA_BINDER);
    }

    private String install(String apk) throws Exception {
        IGaiaAppManager apps = IGaiaAppManager.Stub.asInterface(service(GProcessSupervisorProvider.METHOD_APP));
        AppProceedInfo r = apps.installFromApk(apk, 0);
        System.out.println("install " + apk + ": " + r.code + (r.msg == null ? "" : " (" + r.msg + ")"));
        // The saved record is read back only on SUCCESS.
        if (r.code == AppProceedInfo.Code.SUCCESS) {
            GuestAppInfo info = apps.getAppInfo(r.apkInfo.pkgName);
            System.out.println("installed: " + info.packageName + ", app id " + info.appId);
        }
        // Returns the parsed package name even after a failed install; it is null only when the
        // apk gave no base info.
        return r.apkInfo == null ? null : r.apkInfo.pkgName;
    }

    private void broadcast(String apk, String action) throws Exception {
        // Installed before the activity manager starts a guest, so the process it starts can be
        // looked up by its slot number below.
        GuestProcessStandIn.install();
        IActivityManager am = IActivityManager.Stub.asInterface(service(GProcessSupervisorProvider.METHOD_ACTIVITY));
        String pkg = install(apk);
        // initGuestProcess returns the slot number that GuestProcessStandIn.get takes as its key.
        GuestProcessStandIn.GuestProcess guest = GuestProcessStandIn.get(am.initGuestProcess(pkg, pkg, 0));
        // Runs what was posted to the main looper, so the guest finishes starting before its
        // receiver is registered.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("guest process " + guest.processName + " runs in slot " + guest.vpid);
        guest.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("guest receiver got " + intent.getAction() + " text=" + intent.getStringExtra("text"));
            }
        }, new IntentFilter(action));
        am.startActivityAsGuest(new Intent(action).putExtra("text", "hello"), null, -1, null, null, false, false, 0);
        // Idling again lets work posted by the start call run, so any delivery to the guest
        // receiver prints before the run ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's permission dialog: the user grants all but the denied ones. */
    private void answer(Activity activity, List<String> userDenies) {
        // Only the most recent request is answered; null means the activity never asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // The results run parallel to requestedPermissions, one code per requested name.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String p = request.requestedPermissions[i];
            System.out.println("  system asks for " + p + ": " + (userDenies.contains(p) ? "denied" : "granted"));
            if (userDenies.contains(p)) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                results[i] = PackageManager.PERMISSION_GRANTED;
                // Recording the grant in the shadow means later permission checks see it; denied
                // names keep the denial set up in permission().
                shadowOf(app).grantPermissions(p);
            }
        }
        // Delivered straight to the activity, as the system would after its dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
