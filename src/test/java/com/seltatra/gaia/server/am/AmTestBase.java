/*
 * Before each test, loads the package manager, builds two guest packages from one shared component
 * manifest and fetches the activity manager binder from the supervisor provider through the
 * content resolver. After each test, it kills both packages and drains the main looper. Subclasses
 * launch guest processes through start, which asks the service for a vpid and runs the looper so
 * the launch completes before the process is looked up. Recorder appends "name:resultData" to a
 * log that several receivers can share, so one list shows the order of delivery across them.
 */
package com.seltatra.gaia.server.am;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.IActivityManager;
import com.seltatra.gaia.server.pm.GaiaUserManagerService;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageManagerG;
import com.seltatra.gaia.server.pm.PackageParserG;
import com.seltatra.gaia.server.pm.PackageSettingG;
import com.seltatra.gaia.stubs.GuestProcessStandIn;
import com.seltatra.gaia.stubs.GuestProcessStandIn.GuestProcess;
import com.seltatra.gaia.testing.TestApks;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Shared setup: two installed guest packages (users 0 and 1), the stand-in guest processes, the service binder from the provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class AmTestBase {

    static final String PKG = "com.example.guest";
    static final String PKG2 = "com.example.other";
    /**
     * Both packages declare these same components, so an implicit x.MANIFEST, x.SVC or x.ACT
     * intent matches both unless it is limited by package. The receiver also takes PACKAGE_ADDED
     * with a package scheme.
     */
    static final String COMPONENTS = "<receiver android:name=\".Rcv\" android:exported=\"true\">"
            + "<intent-filter><action android:name=\"x.MANIFEST\"/></intent-filter>"
            + "<intent-filter><action android:name=\"android.intent.action.PACKAGE_ADDED\"/><data android:scheme=\"package\"/></intent-filter>"
            + "</receiver>"
            + "<service android:name=\".Svc\" android:exported=\"true\"><intent-filter><action android:name=\"x.SVC\"/></intent-filter></service>"
            + "<activity android:name=\".Act\" android:exported=\"true\"><intent-filter><action android:name=\"x.ACT\"/></intent-filter></activity>";

    Application app;
    IActivityManager am;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GuestProcessStandIn.install();
        // The live add, remove and replace notifications are ignored: the tests only need the load
        // itself to run.
        PackageManagerG.getInstance().loadPackages(new PackageManagerG.Callback() {
            public void onLivePackageAdded(PackageG pkg) {
            }

            public void onLivePackageRemoved(String pkgName) {
            }

            public void onLivePackageReplaced(PackageG pkg) {
            }
        });
        GaiaUserManagerService.getInstance().createUser(new int[]{0});
        install(PKG, 10001);
        install(PKG2, 10002);
        // The provider returns the binder inside the Bundle from its "activity" call; asInterface
        // wraps it so every test goes through IActivityManager rather than the service object.
        Bundle b = app.getContentResolver().call(Uri.parse("content://" + GProcessSupervisorProvider.AUTHORITY), "activity", null, null);
        am = IActivityManager.Stub.asInterface(b.getBinder(GProcessSupervisorProvider.EXTRA_BINDER));
    }

    @After
    public void tearDown() throws Exception {
        // User -1 is passed to both kills, and idle then runs the main-looper work that the kills
        // queue, within this test.
        am.killPackage(PKG, -1);
        am.killPackage(PKG2, -1);
        idle();
    }

    /** Installs an apk with these components for users 0 and 1. */
    void install(String pkg, int appId) throws Exception {
        // Each apk is built in a cache subdirectory named after its package, so the two installs
        // write to separate places.
        File apk = TestApks.build(new File(app.getCacheDir(), pkg), TestApks.manifest(pkg, 1, COMPONENTS), true);
        PackageG p = PackageParserG.parsePackage(new ApkInfo(pkg, apk.getPath(), false));
        PackageSettingG ps = new PackageSettingG();
        ps.packageName = pkg;
        ps.apkPath = apk.getPath();
        ps.appId = appId;
        // Only user 1's state is set here; no call in this method touches user 0's state.
        ps.getUserState(1).setInstalled(true);
        // The setting carries the appId and apk path and is attached before addPackage. Tests feed
        // the appIds 10001 and 10002 into GaiaUserHandle.getVuid to predict uids.
        p.mPackageSettingG = ps;
        PackageManagerG.getInstance().addPackage(p);
    }

    static void idle() {
        // Runs every task queued on the main looper; service replies, launches and deliveries
        // posted there take effect only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    GuestProcess start(String pkg, int vuserId) throws Exception {
        // For a package that is not installed, the service returns -1 instead of a vpid. The idle
        // runs the launch so that GuestProcessStandIn holds the entry before get is called.
        int vpid = am.initGuestProcess(pkg, pkg, vuserId);
        idle();
        return GuestProcessStandIn.get(vpid);
    }

    /** The running stand-in process of pkg for user 0. */
    static GuestProcess process(String pkg) {
        // Scans each vpid slot below MAX_PROCESS_COUNT and returns the first entry of pkg that
        // passes the user check, or null if none does.
        for (int vpid = 0; vpid < GProcessSupervisorProvider.MAX_PROCESS_COUNT; vpid++) {
            GuestProcess p = GuestProcessStandIn.get(vpid);
            // Keeps a process whose uid is unchanged when mapped to user 0; tests rely on this to
            // skip the same package's user-1 process.
            if (p != null && p.packageName.equals(pkg) && p.uid == GaiaUserHandle.getVuid(0, p.uid)) {
                return p;
            }
        }
        return null;
    }

    /** Records what it receives; then runs its action, if any. */
    static class Recorder extends BroadcastReceiver {
        /**
         * Every intent delivered, in arrival order; tests read extras and counts from it.
         */
        final List<Intent> got = new ArrayList<>();
        final List<String> log;
        final String name;
        Consumer<BroadcastReceiver> action;

        Recorder(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            // A plain broadcast logs "name:null". An ordered one logs the result data as it stood
            // when this receiver was reached.
            log.add(name + ":" + getResultData());
            if (action != null) {
                // Runs after logging, so a change the action makes to the result, or an abort,
                // shows up only in later receivers' entries.
                action.accept(this);
            }
        }
    }

}
