/*
 * Tests the guest app manager service through the binder the host gets from the supervisor
 * provider, starting each test with GuestProcessStandIn installed, the service restarted and the
 * binder fetched. Tests build apks with TestApks and install them, then check result codes and
 * messages, files under the install or mirror root, and saved PackageManagerG records. They also
 * check the event strings the Recorder observer collects and the intents guest processes received.
 * restart() drops the service's in-memory packages and initializes it again, so anything read
 * after it must have come from disk. Installs on the helper side need helperPackage() in the
 * shadow package manager and a Gaia32bit64bitProvider registered for its mirror authority.
 */
package com.seltatra.gaia.gserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.R;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.PathUtils;
import com.seltatra.gaia.os.OsUtils;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.AppProceedInfo.Code;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.GaiaService;
import com.seltatra.gaia.server.IActivityManager;
import com.seltatra.gaia.server.IGaiaAppManager;
import com.seltatra.gaia.server.am.GuestActivityManagerService;
import com.seltatra.gaia.server.observer.AppObserver;
import com.seltatra.gaia.server.pm.GaiaPackageManagerService;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageManagerG;
import com.seltatra.gaia.server.pm.PackageSettingG;
import com.seltatra.gaia.stubs.GuestProcessStandIn;
import com.seltatra.gaia.testing.TestApks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GaiaAppManagerServiceTest {
    /**
     * An activity ".Main" with a MAIN/LAUNCHER filter, passed as the manifest body; tests expect
     * it as the package's first activity.
     */
    static final String LAUNCHER = "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
            + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private IGaiaAppManager am;

    @Before
    public void setUp() throws Exception {
        GuestProcessStandIn.install();
        restart();
        am = service();
    }

    /** The service as the host gets it: "app" from the supervisor provider. */
    static IGaiaAppManager service() {
        // The provider's call returns a Bundle carrying the binder under EXTRA_BINDER; asInterface
        // turns it into the service interface.
        Bundle b = RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://" + GProcessSupervisorProvider.AUTHORITY), GProcessSupervisorProvider.METHOD_APP, null, null);
        return IGaiaAppManager.Stub.asInterface(b.getBinder(GProcessSupervisorProvider.EXTRA_BINDER));
    }

    /**
     * Drops what the service holds in memory and starts it again over the same disk, as a new
     * host process would (Robolectric keeps the singleton across tests, each test has a new disk).
     */
    static void restart() throws Exception {
        GaiaAppManagerService s = GaiaAppManagerService.getInstance();
        // Only this service's "packages" map is cleared; PackageManagerG keeps its list, unlike
        // the fuller reset in activityManagerAskedFirstFindsThePackagesSavedBefore.
        Field packages = GaiaAppManagerService.class.getDeclaredField("packages");
        packages.setAccessible(true);
        ((Map<?, ?>) packages.get(s)).clear();
        // The private initialize() reloads the packages from disk; without the clear above,
        // records left in memory would hide whether they were saved.
        Method initialize = GaiaAppManagerService.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        initialize.invoke(s);
    }

    File apk(String pkg, int version, String body, boolean dex, String... libs) throws Exception {
        // The int version shows up as the versionName, so version 3 reads back as "3.0"; dex
        // chooses whether the apk carries code, and libs are the native library entry paths.
        return TestApks.build(tmp.newFolder(), TestApks.manifest(pkg, version, body), dex, libs);
    }

    static File appDir(String pkg) {
        // For "com.example.app" this is dataDir/gaia/app/com.example.app; two levels up,
        // dataDir/gaia, holds packages.json.
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "gaia/app/" + pkg);
    }

    static PackageG saved(String pkg) {
        // A linear scan of the saved records; null means the package has no record, which the
        // removal tests rely on.
        for (PackageG p : PackageManagerG.getInstance().getPackages()) {
            if (p.packageName.equals(pkg)) {
                return p;
            }
        }
        return null;
    }

    /** Records what an observer is told. */
    static class Recorder extends AppObserver.Stub {
        /**
         * Event strings in callback order, such as "start:1:com.example.app" or
         * "finish:1:SUCCESS".
         */
        final List<String> events = new ArrayList<>();
        /**
         * Filled once by onRegistered with the installed apps and the operations in progress at
         * registration time.
         */
        List<GuestAppInfo> apps;
        List<AppProceedInfo> proceeding;

        @Override
        public void onRegistered(List<GuestAppInfo> apps, List<AppProceedInfo> proceeding) {
            this.apps = apps;
            this.proceeding = proceeding;
        }

        @Override
        public void onAppAdded(GuestAppInfo app) {
            events.add("added:" + app.packageName);
        }

        @Override
        public void onAppRemoved(String pkgName) {
            events.add("removed:" + pkgName);
        }

        @Override
        public void onAppReplaced(GuestAppInfo app) {
            events.add("replaced:" + app.packageName);
        }

        @Override
        public void onStartProceed(AppProceedInfo info) {
            // The action number as these tests expect it: 1 for a fresh install, 2 for a replace
            // or reinstall, 3 for an uninstall.
            events.add("start:" + info.action + ":" + info.apkInfo.pkgName);
        }

        @Override
        public void onFinishProceed(AppProceedInfo info) {
            events.add("finish:" + info.action + ":" + info.code);
        }
    }

    @Test
    public void packageInstalledBeforeRestartIsLoadedAgain() throws Exception {
        // Version 3 with an armeabi-v7a library; createUser then adds user 1 beside the user 0
        // made by the install.
        assertEquals(Code.SUCCESS, am.installFromApk(apk("com.example.keep", 3, LAUNCHER, true, "lib/armeabi-v7a/libk.so").getPath(), 0).code);
        assertEquals(Code.SUCCESS, am.createUser("com.example.keep").code);
        GuestAppInfo before = am.getAppInfo("com.example.keep");
        String libPath = saved("com.example.keep").mPackageSettingG.libPath;

        restart();

        GuestAppInfo after = am.getAppInfo("com.example.keep");
        assertEquals(before.apkPath, after.apkPath);
        assertEquals(before.appId, after.appId);
        assertEquals("3.0", after.versionName);
        // User 0 exists from the install and user 1 from createUser, and both must survive the
        // restart.
        assertArrayEquals(new int[]{0, 1}, am.getVuserIds("com.example.keep"));
        PackageG pkg = saved("com.example.keep");
        assertEquals(libPath, pkg.mPackageSettingG.libPath);
        assertEquals("armeabi-v7a", pkg.mPackageSettingG.primaryAbi);
        // The saved class name is the full name, so cutting off the package name leaves ".Main".
        assertEquals(".Main", pkg.activities.get(0).className.substring("com.example.keep".length()));
    }

    @Test
    public void installFromApkInstallsTheAppAndTellsEveryone() throws Exception {
        // The listener app registers for PACKAGE_ADDED with the package scheme; it is installed
        // before the observer registers, so its own events are not recorded.
        String receiver = "<receiver android:name=\".Added\"><intent-filter><action android:name=\"android.intent.action.PACKAGE_ADDED\"/>"
                + "<data android:scheme=\"package\"/></intent-filter></receiver>";
        assertEquals(Code.SUCCESS, am.installFromApk(apk("com.example.addlistener", 1, receiver, true).getPath(), 0).code);
        Recorder observer = new Recorder();
        am.registerObserver(observer);

        AppProceedInfo result = am.installFromApk(apk("com.example.app", 1, LAUNCHER, true, "lib/armeabi-v7a/libfoo.so").getPath(), 0);
        // Lets the PACKAGE_ADDED broadcast posted to the main looper reach guest receivers before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(result.msg, Code.SUCCESS, result.code);
        assertTrue(new File(appDir("com.example.app"), "base.apk").isFile());
        // The armeabi-v7a library is stored under lib/arm, not under the apk's folder name.
        assertTrue(new File(appDir("com.example.app"), "lib/arm/libfoo.so").isFile());
        PackageG pkg = saved("com.example.app");
        assertEquals(pkg.mPackageSettingG.appId, am.getAppInfo("com.example.app").appId);
        assertTrue(pkg.mPackageSettingG.appId >= android.os.Process.FIRST_APPLICATION_UID);
        // packages.json sits two levels above the app folder and must hold the new appId.
        assertTrue(new String(Files.readAllBytes(new File(appDir("com.example.app").getParentFile().getParentFile(), "packages.json").toPath()))
                .contains("\"appId\":" + pkg.mPackageSettingG.appId));
        assertEquals(1, pkg.mPackageSettingG.dexFilePaths.length);
        assertEquals(List.of("start:1:com.example.app", "added:com.example.app", "finish:1:SUCCESS"), observer.events);
        GInstallProgress progress = am.getInstallProgress("com.example.app");
        assertEquals(1f, progress.getProgress(), 0f);
        assertTrue(progress.isProceedEnd());
        boolean told = false;
        // Scans every process slot, counting only processes of the listener package; a hit needs
        // both the action and the data "package:com.example.app".
        for (int vpid = 0; vpid < GProcessSupervisorProvider.MAX_PROCESS_COUNT; vpid++) {
            GuestProcessStandIn.GuestProcess p = GuestProcessStandIn.get(vpid);
            for (Intent i : p == null || !p.packageName.equals("com.example.addlistener") ? List.<Intent>of() : p.received) {
                told |= Intent.ACTION_PACKAGE_ADDED.equals(i.getAction()) && "package:com.example.app".equals(i.getDataString());
            }
        }
        assertTrue("the guest's receiver got PACKAGE_ADDED", told);
    }

    @Test
    public void harmlessMistakesAreRefusedWithTheirReason() throws Exception {
        File dir = tmp.newFolder();
        File notApk = tmp.newFile("x.apk");
        Files.write(notApk.toPath(), "not a zip".getBytes());
        assertEquals("apkPath == NULL", check(am.installFromApk(null, 0)));
        assertEquals("apkPath not exist", check(am.installFromApk(new File(dir, "none.apk").getPath(), 0)));
        assertEquals("apkPath is not file", check(am.installFromApk(dir.getPath(), 0)));
        // A file that is not a zip gives no base info, so it is refused before any dex check.
        assertEquals("apkFile extract baseInfo failed", check(am.installFromApk(notApk.getPath(), 0)));
        // A valid apk built without dex is refused for missing code.
        assertEquals("apkFile dex not exist", check(am.installFromApk(apk("com.example.nodex", 1, "", false).getPath(), 0)));
        File locked = apk("com.example.locked", 1, "", true);
        // setReadable(false) has no effect when the tests run as root, hence the canRead guard
        // below.
        locked.setReadable(false);
        if (!locked.canRead()) { // root reads everything
            assertEquals("apkFile not readable", check(am.installFromApk(locked.getPath(), 0)));
        }
        // The refused apk leaves no saved record behind.
        assertNull(am.getAppInfo("com.example.nodex"));
    }

    private static String check(AppProceedInfo info) {
        assertEquals(Code.APK_INVALID, info.code);
        return info.msg;
    }

    @Test
    public void sameVersionNeedsNoUpdateAndNewerOneReplacesIt() throws Exception {
        File v1 = apk("com.example.up", 1, LAUNCHER, true);
        assertEquals(Code.SUCCESS, am.installFromApk(v1.getPath(), 0).code);
        Recorder observer = new Recorder();
        am.registerObserver(observer);

        // Installing the same file again needs no update; with second argument 2 the newer version
        // is cancelled; only the last call with 0 replaces the app.
        assertEquals(Code.UPDATE_NO_NEED, am.installFromApk(v1.getPath(), 0).code);
        assertEquals(Code.CANCEL, am.installFromApk(apk("com.example.up", 2, LAUNCHER, true).getPath(), 2).code);
        AppProceedInfo update = am.installFromApk(apk("com.example.up", 2, LAUNCHER, true).getPath(), 0);

        assertEquals(Code.SUCCESS, update.code);
        assertEquals(2, update.action);
        assertEquals("2.0", am.getAppInfo("com.example.up").versionName);
        // Neither the no-need nor the cancelled attempt produces observer events; only the replace
        // shows up, as action 2.
        assertEquals(List.of("start:2:com.example.up", "replaced:com.example.up", "finish:2:SUCCESS"), observer.events);
        assertEquals("DEFAULT", am.getAppInfo("com.example.up").state);
    }

    @Test
    public void missingLibraryOrRequiredAppFailsTheInstall() throws Exception {
        // A uses-library entry that cannot be installed fails the whole install, and the message
        // names the library.
        AppProceedInfo lib = am.installFromApk(apk("com.example.lib", 1, "<uses-library android:name=\"com.example.nosuchlib\"/>", true).getPath(), 0);
        assertEquals(Code.USE_LIBRARY_INSTALL_FAIL, lib.code);
        assertEquals("install used library(com.example.nosuchlib) failed", lib.msg);

        // This meta-data makes the app require the gms package, which nothing has installed here,
        // so the install fails naming it.
        String gms = "<meta-data android:name=\"com.google.android.gms.version\" android:value=\"1\"/>";
        AppProceedInfo rel = am.installFromApk(apk("com.example.gms", 1, gms, true).getPath(), 0);
        assertEquals(Code.REL_APP_NOT_EXIST, rel.code);
        assertEquals("related app(com.google.android.gms) not exist in system", rel.msg);
    }

    @Test
    public void installFromSystemTakesTheSystemCopy() throws Exception {
        File sysApk = apk("com.example.sys", 4, LAUNCHER, true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.sys";
        pi.setLongVersionCode(4);
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = sysApk.getPath();
        // The system copy is registered only in the shadow package manager, with sourceDir
        // pointing at the built apk.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);

        assertEquals(Code.SUCCESS, am.installFromSystem("com.example.sys", 0).code);
        // Equal lengths show that base.apk was copied from the system apk's sourceDir.
        assertEquals(sysApk.length(), new File(appDir("com.example.sys"), "base.apk").length());
        // A package unknown to the system is refused as an invalid apk.
        assertEquals(Code.APK_INVALID, am.installFromSystem("com.example.notinsystem", 0).code);
    }

    @Test
    public void observerGetsTheListAndOnlyOperationsInProgress() throws Exception {
        assertEquals(Code.SUCCESS, am.installFromApk(apk("com.example.done", 1, LAUNCHER, true).getPath(), 0).code);
        // An apk with 64-bit code only installs on the helper's side; the helper's provider holds it mid-way.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(helperPackage());
        ShadowContentResolver.registerProviderInternal(Gaia32bit64bitProvider.MIRROR_URI.getAuthority(), new Gaia32bit64bitProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                if (Gaia32bit64bitProvider.METHOD_RUN.equals(method)) {
                    entered.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // After the wait, the real provider does the work, so the install still completes.
                return super.call(method, arg, extras);
            }
        });
        // An apk with only arm64 code installs on the helper side, so it passes through the paused
        // provider.
        File apk64 = apk("com.example.busy", 1, LAUNCHER, true, "lib/arm64-v8a/libb.so");
        Thread install = new Thread(() -> {
            try {
                am.installFromApk(apk64.getPath(), 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        install.start();
        // Registration happens only after the install is inside the helper, which makes the
        // install in progress at that moment.
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        Recorder observer = new Recorder();
        am.registerObserver(observer);
        release.countDown();
        // join returns after 10 s even if the thread is still running; the assertions below are
        // what fail in that case.
        install.join(10000);

        // The snapshot lists only the finished app, and the busy one only as in progress; no start
        // event is recorded because it began before registration.
        assertEquals(1, observer.apps.size());
        assertEquals("com.example.done", observer.apps.get(0).packageName);
        assertEquals(1, observer.proceeding.size());
        assertEquals("com.example.busy", observer.proceeding.get(0).apkInfo.pkgName);
        assertEquals(List.of("added:com.example.busy", "finish:1:SUCCESS"), observer.events);

        am.unregisterObserver(observer);
        am.uninstallPackage("com.example.busy");
        // After unregistering, the uninstall adds nothing, so the count stays at the two events
        // recorded above.
        assertEquals(2, observer.events.size());

        GInstallProgress p = new GInstallProgress();
        p.setPkgName("com.example.done");
        p.setProgress(0.5f);
        am.updateProgress(p);
        assertEquals(0.5f, am.getInstallProgress("com.example.done").getProgress(), 0f);
        p.setPkgName("com.example.unknown");
        // Progress for a package the service doesn't know is dropped, so reading it back gives
        // null.
        am.updateProgress(p);
        assertNull(am.getInstallProgress("com.example.unknown"));
    }

    /**
     * A bare PackageInfo with the helper's package name; once it is installed in the shadow
     * package manager, the helper counts as present.
     */
    static PackageInfo helperPackage() {
        PackageInfo helper = new PackageInfo();
        helper.packageName = GaiaHelper.HELPER_PACKAGE;
        helper.applicationInfo = new ApplicationInfo();
        helper.applicationInfo.packageName = GaiaHelper.HELPER_PACKAGE;
        return helper;
    }

    void install(String pkg, String body, String... libs) throws Exception {
        AppProceedInfo r = am.installFromApk(apk(pkg, 1, body, true, libs).getPath(), 0);
        // On failure the service's message becomes the assertion text.
        assertEquals(r.msg, Code.SUCCESS, r.code);
    }

    /**
     * Registers a system copy with no version set, pointing at the given apk.
     */
    void putInSystem(String pkg, File apk) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** The stored paths of the package moved from one root to another, and saved. */
    static void movePaths(PackageSettingG ps, File from, File to) throws Exception {
        // Each stored path under from is rewritten to sit under to, and the settings are saved so
        // a restart or reinstall reads the moved paths.
        String a = from.getAbsolutePath();
        String b = to.getAbsolutePath();
        ps.appPath = PathUtils.replacePrefix(ps.appPath, a, b);
        ps.apkPath = PathUtils.replacePrefix(ps.apkPath, a, b);
        ps.libPath = PathUtils.replacePrefix(ps.libPath, a, b);
        ps.srcPath = PathUtils.replacePrefix(ps.srcPath, a, b);
        ps.dataPath = PathUtils.replacePrefix(ps.dataPath, a, b);
        PathUtils.replacePrefixes(ps.dexFilePaths, a, b);
        PackageManagerG.getInstance().saveSettings();
    }

    @Test
    public void uninstallDropsFilesAndRecordAndTellsEveryone() throws Exception {
        // This listener gets PACKAGE_REMOVED for other packages; it stays installed while
        // com.example.gone is removed.
        install("com.example.removelistener", "<receiver android:name=\".R\"><intent-filter><action android:name=\"android.intent.action.PACKAGE_REMOVED\"/>"
                + "<data android:scheme=\"package\"/></intent-filter></receiver>");
        install("com.example.gone", LAUNCHER);
        int appId = am.getAppInfo("com.example.gone").appId;
        Recorder observer = new Recorder();
        am.registerObserver(observer);

        assertTrue(am.uninstallPackage("com.example.gone"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(appDir("com.example.gone").exists());
        assertNull(saved("com.example.gone"));
        assertNull(am.getAppInfo("com.example.gone"));
        assertEquals(List.of("start:3:com.example.gone", "removed:com.example.gone", "finish:3:SUCCESS"), observer.events);
        // After the restart the package is still unknown, so its record was removed from disk too.
        restart();
        assertNull(am.getAppInfo("com.example.gone"));
        boolean told = false;
        for (int vpid = 0; vpid < GProcessSupervisorProvider.MAX_PROCESS_COUNT; vpid++) {
            GuestProcessStandIn.GuestProcess p = GuestProcessStandIn.get(vpid);
            // Unlike the install test, a PACKAGE_REMOVED for the gone package counts here
            // whichever process received it.
            for (Intent i : p == null ? List.<Intent>of() : p.received) {
                told |= Intent.ACTION_PACKAGE_REMOVED.equals(i.getAction()) && "package:com.example.gone".equals(i.getDataString());
            }
        }
        assertTrue("the guest's receiver got PACKAGE_REMOVED", told);
        // A second uninstall of the same package reports false.
        assertFalse(am.uninstallPackage("com.example.gone"));
        install("com.example.gone", LAUNCHER);
        // Reinstalling after an uninstall gives the package its earlier appId back.
        assertEquals("the app id stays the package's", appId, am.getAppInfo("com.example.gone").appId);
    }

    @Test
    public void usersAreAddedAndDeletedAndKeptOnDisk() throws Exception {
        install("com.example.multi", LAUNCHER);
        AppProceedInfo created = am.createUser("com.example.multi");
        assertEquals(Code.SUCCESS, created.code);
        // The first created user is 1, since user 0 comes with the install.
        assertEquals(1, created.vuserId);
        restart();
        assertArrayEquals(new int[]{0, 1}, am.getVuserIds("com.example.multi"));
        assertTrue(am.deleteUser("com.example.multi", 1));
        restart();
        assertArrayEquals(new int[]{0}, am.getVuserIds("com.example.multi"));
        // For an unknown package, createUser fails and deleteUser returns false.
        assertEquals(Code.FAIL, am.createUser("com.example.none").code);
        assertFalse(am.deleteUser("com.example.none", 0));
    }

    @Test
    public void reinstallUsesTheSystemCopyElseTheSavedSourceElseMarksItDamaged() throws Exception {
        install("com.example.re", LAUNCHER);
        // With no system copy, the reinstall uses the saved source; an unknown package is
        // cancelled.
        AppProceedInfo fromSource = am.reinstallImported("com.example.re");
        assertEquals(fromSource.msg, Code.SUCCESS, fromSource.code);
        assertEquals(Code.CANCEL, am.reinstallImported("com.example.none").code);

        // A system copy at version 5 takes precedence over the saved source, which shows as
        // versionName "5.0".
        putInSystem("com.example.re", apk("com.example.re", 5, LAUNCHER, true));
        assertEquals(Code.SUCCESS, am.reinstallImported("com.example.re").code);
        assertEquals("5.0", am.getAppInfo("com.example.re").versionName);

        install("com.example.broken", LAUNCHER);
        // Overwriting the saved source with text leaves no usable apk, so the reinstall cancels,
        // marks the package damaged and clears srcPath.
        Files.write(new File(saved("com.example.broken").mPackageSettingG.srcPath).toPath(), "broken".getBytes());
        AppProceedInfo damaged = am.reinstallImported("com.example.broken");
        String text = RuntimeEnvironment.getApplication().getString(R.string.package_damaged);
        assertEquals(Code.CANCEL, damaged.code);
        assertEquals(text, damaged.msg);
        assertEquals("PACKAGE_DAMAGED", am.getAppInfo("com.example.broken").state);
        assertEquals(text, am.getAppInfo("com.example.broken").stateMsg);
        assertNull(saved("com.example.broken").mPackageSettingG.srcPath);
        long reports = ShadowLog.getLogs().stream().filter(l -> l.msg.contains("[REINSTALL]")).count();
        assertEquals(4, reports);

        am.unHideGuest("com.example.broken"); // no source: nothing to hand over
        // No activity was started, since the damaged package has no source to hand over.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void notifyAllPackagesReinstallsEachInTheBackground() throws Exception {
        install("com.example.bg", LAUNCHER);
        Recorder observer = new Recorder();
        am.registerObserver(observer);
        // The reinstalls run in the background, so the test polls up to 100 times at 100 ms, about
        // 10 s, for the replace to finish.
        am.notifyAllPackages();
        for (int i = 0; i < 100 && !observer.events.contains("finish:2:SUCCESS"); i++) {
            Thread.sleep(100);
        }
        assertTrue(observer.events.toString(), observer.events.contains("finish:2:SUCCESS"));
    }

    @Test
    public void unHideHandsTheSavedApkToTheSystemInstaller() throws Exception {
        install("com.example.hidden", LAUNCHER);
        // Unhiding starts an ACTION_VIEW for the apk type; its data URI is served back through the
        // content resolver.
        am.unHideGuest("com.example.hidden");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // read, not closed: closing a ParcelFileDescriptor needs java.io opened to Robolectric on Java 17
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(started.getData());
        byte[] served = in.readAllBytes();
        assertArrayEquals(Files.readAllBytes(new File(appDir("com.example.hidden"), "base.apk").toPath()), served);
    }

    @Test
    public void helperSidePackageIsUnhiddenThroughTheHelper() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The host app must request REQUEST_INSTALL_PACKAGES to hand apks to the system installer.
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
        List<String> opened = new CopyOnWriteArrayList<>();
        shadowOf(app.getPackageManager()).installPackage(GaiaAppManagerServiceTest.helperPackage());
        // The subclass records each path it opens and then serves the file as the real provider
        // would.
        Gaia32bit64bitProvider helper = new Gaia32bit64bitProvider() {
            @Override
            public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                opened.add(uri.getPath());
                return super.openFile(uri, mode);
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = Gaia32bit64bitProvider.MIRROR_URI.getAuthority();
        // attachInfo gives the provider its context and authority before it is registered under
        // that authority.
        helper.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(info.authority, helper);
        // An arm64-only library puts this package on the helper side, so its apk is served through
        // the helper.
        install("com.example.mono", LAUNCHER, "lib/arm64-v8a/libb.so");
        PackageSettingG ps = saved("com.example.mono").mPackageSettingG;
        am.unHideGuest("com.example.mono");
        byte[] served = app.getContentResolver().openInputStream(shadowOf(app).getNextStartedActivity().getData()).readAllBytes();
        assertArrayEquals(Files.readAllBytes(new File(ps.srcPath).toPath()), served);
        // Exactly one file is opened through the helper for a single apk: the saved source.
        assertEquals(List.of(ps.srcPath), opened);

        opened.clear();
        // A split package on the helper side is handed over in an installer session; the helper
        // opens the base and then the split, in that order.
        assertEquals(Code.SUCCESS, am.installFromApk(splitApk("com.example.msplit", "lib/arm64-v8a/libb.so").getPath(), 0).code);
        ps = saved("com.example.msplit").mPackageSettingG;
        assertTrue(ps.isInstalledInMirror());
        assertEquals(1, unHide("com.example.msplit").size());
        assertEquals(List.of(ps.srcPath, ps.splitSrcPaths[0]), opened);
    }

    /** A base apk with a split beside it. */
    File splitApk(String pkg, String... libs) throws Exception {
        File base = apk(pkg, 1, LAUNCHER, true, libs);
        // The split's manifest names split "config.extra" and has no code, so it is built without
        // dex.
        File split = TestApks.build(tmp.newFolder(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\""
                + " android:versionCode=\"1\" split=\"config.extra\"><application android:hasCode=\"false\"/></manifest>", false);
        // The split is copied into the base's folder under the name split_config.extra.apk, where
        // the install picks it up.
        Files.copy(split.toPath(), new File(base.getParentFile(), "split_config.extra.apk").toPath());
        return base;
    }

    /** Unhides the package and answers the installer session's results, which come once the session holding the apks is committed. */
    static List<Intent> unHide(String pkg) throws Exception {
        // A copy-on-write list, because the receiver adds to it while the loop below reads it.
        List<Intent> results = new CopyOnWriteArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, Intent i) { results.add(i); }
        }, new android.content.IntentFilter(UnHideThread.ACTION_UNHIDE_RESULT), android.content.Context.RECEIVER_NOT_EXPORTED);
        GaiaAppManagerServiceTest.service().unHideGuest(pkg);
        // Polls up to 100 times at 50 ms, idling the main looper each time so the result broadcast
        // can be delivered; the list may still be empty after about 5 s.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results;
    }

    @Test
    public void appWithOnlyOtherBitnessCodeNeedsTheHelper() throws Exception {
        File apk64 = apk("com.example.bits", 1, LAUNCHER, true, "lib/arm64-v8a/libb.so");
        // With no helper present, the install stops at HELPER_NO_INSTALL, yet the record is saved
        // with that state and survives the restart.
        assertEquals(Code.HELPER_NO_INSTALL, am.installFromApk(apk64.getPath(), 0).code);
        restart();
        assertEquals("HELPER_NO_INSTALL", am.getAppInfo("com.example.bits").state);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(GaiaAppManagerServiceTest.helperPackage());
        // With the helper and its provider present, the same apk installs under the mirror root
        // with its library in lib/arm64, and nothing lands in the app folder.
        ShadowContentResolver.registerProviderInternal(Gaia32bit64bitProvider.MIRROR_URI.getAuthority(), new Gaia32bit64bitProvider());
        AppProceedInfo r = am.installFromApk(apk64.getPath(), 0);

        assertEquals(r.msg, Code.SUCCESS, r.code);
        File mirrorApp = new File(OsUtils.getMirrorRoot(), "app/com.example.bits");
        assertTrue(new File(mirrorApp, "base.apk").isFile());
        assertTrue(new File(mirrorApp, "lib/arm64/libb.so").isFile());
        assertFalse(appDir("com.example.bits").exists());
        assertTrue(saved("com.example.bits").mPackageSettingG.isInstalledInMirror());
        assertEquals("DEFAULT", am.getAppInfo("com.example.bits").state);
    }

    @Test
    public void legacyPackageMovesToTheCurrentPlaceOnReinstall() throws Exception {
        install("com.example.old", LAUNCHER, "lib/armeabi-v7a/libo.so");
        PackageSettingG ps = saved("com.example.old").mPackageSettingG;
        // Moves the files under the legacy root and rewrites the saved paths to match, so the
        // package looks like a legacy install.
        FileUtils.move(appDir("com.example.old"), new File(OsUtils.getLegacyRoot(), "app/com.example.old"));
        movePaths(ps, OsUtils.getInstallRoot(), OsUtils.getLegacyRoot());

        AppProceedInfo r = am.reinstallImported("com.example.old");

        assertEquals(r.msg, Code.SUCCESS, r.code);
        ps = saved("com.example.old").mPackageSettingG;
        // The reinstall brings the app back under the install root and removes the legacy folder.
        assertEquals(appDir("com.example.old").getAbsolutePath(), ps.appPath);
        assertTrue(new File(ps.apkPath).isFile());
        assertTrue(new File(ps.libPath, "libo.so").isFile());
        assertFalse(new File(OsUtils.getLegacyRoot(), "app/com.example.old").exists());
        restart();
        assertFalse(Files.readString(new File(OsUtils.getInstallRoot(), "packages.json").toPath()).contains("app_gaia"));
    }

    @Test
    public void frameworkAppIsReinstalledFromTheSystemWithoutItsLegacyData() throws Exception {
        String gms = "com.google.android.gms";
        putInSystem(gms, apk(gms, 1, LAUNCHER, true));
        assertEquals(Code.SUCCESS, am.installFromSystem(gms, 0).code);
        PackageSettingG ps = saved(gms).mPackageSettingG;
        // The legacy data folder for user 0 gets a file, and dataPath is pointed at it in memory
        // only.
        File legacyData = OsUtils.getDataDir(0, gms).toLegacy();
        legacyData.mkdirs();
        Files.write(new File(legacyData, "old.db").toPath(), "x".getBytes());
        ps.dataPath = legacyData.getAbsolutePath();

        assertEquals(Code.SUCCESS, am.reinstallImported(gms).code);

        // The reinstall deletes the legacy data and sets dataPath to the current data folder for
        // user 0.
        assertFalse(legacyData.exists());
        assertEquals(OsUtils.getDataDir(0, gms).getAbsolutePath(), saved(gms).mPackageSettingG.dataPath);
    }

    @Test
    public void requiredAppAlreadyInstalledIsReinstalledUnderTheOuterInstallsPermit() throws Exception {
        String gms = "com.google.android.gms";
        putInSystem(gms, apk(gms, 1, LAUNCHER, true));
        assertEquals(Code.SUCCESS, am.installFromSystem(gms, 0).code);
        File user = apk("com.example.user", 1, "<meta-data android:name=\"com.google.android.gms.version\" android:value=\"1\"/>", true);
        // installPermits is reached by reflection so the test can hold a permit itself during the
        // install.
        Field f = GaiaAppManagerService.class.getDeclaredField("installPermits");
        f.setAccessible(true);
        Semaphore permits = (Semaphore) f.get(GaiaAppManagerService.getInstance());
        // If the nested reinstall of the required app needed a permit beyond those left, the
        // future would time out after 30 s instead of returning SUCCESS.
        permits.acquire(); // another install holds a permit
        try {
            assertEquals(Code.SUCCESS, CompletableFuture.supplyAsync(() -> {
                try {
                    return am.installFromApk(user.getPath(), 0).code;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).get(30, TimeUnit.SECONDS));
        } finally {
            // Released in finally, because the service singleton outlives this test and would
            // otherwise start the next test a permit short.
            permits.release();
        }
    }

    @Test
    public void apkWithNoCodeForAnyKnownAbiIsRefused() throws Exception {
        // An apk whose only native code is for mips fails, and the message lists the ABIs found,
        // here "[mips]".
        AppProceedInfo r = am.installFromApk(apk("com.example.mips", 1, LAUNCHER, true, "lib/mips/libm.so").getPath(), 0);
        assertEquals(Code.FAIL, r.code);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.abi_not_supported, "[mips]"), r.msg);
        assertNull("nothing is saved of it", am.getAppInfo("com.example.mips"));
    }

    @Test
    public void splitPackageIsInstalledWholeAndUnhiddenThroughAnInstallerSession() throws Exception {
        assertEquals(Code.SUCCESS, am.installFromApk(splitApk("com.example.split").getPath(), 0).code);
        // The split is stored beside base.apk in the app folder.
        assertTrue(new File(appDir("com.example.split"), "split_config.extra.apk").isFile());
        assertEquals(1, unHide("com.example.split").size());
    }

    @Test
    public void activityManagerAskedFirstFindsThePackagesSavedBefore() throws Exception {
        install("com.example.saved", LAUNCHER);
        // a new host process over the same disk: nothing in memory and no service initialized yet
        for (Class<?> c : new Class<?>[]{PackageManagerG.class, GaiaAppManagerService.class}) {
            Field packages = c.getDeclaredField("packages");
            packages.setAccessible(true);
            ((Map<?, ?>) packages.get(c.getMethod("getInstance").invoke(null))).clear();
        }
        Field initialized = GaiaService.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        for (Object s : new Object[]{GuestActivityManagerService.getActivityService(), GaiaPackageManagerService.getServiceHolder(), GaiaAppManagerService.getAppService()}) {
            initialized.set(s, false);
        }
        Bundle b = RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://" + GProcessSupervisorProvider.AUTHORITY), GProcessSupervisorProvider.METHOD_ACTIVITY, null, null);
        IActivityManager activity = IActivityManager.Stub.asInterface(b.getBinder(GProcessSupervisorProvider.EXTRA_BINDER));
        // A slot number of zero or more means the guest process could be started for the saved
        // package.
        assertTrue(activity.initGuestProcess("com.example.saved", "com.example.saved", 0) >= 0);
    }

    @Test
    public void preOptimizedSystemAppsGetTheirOwnClassesFromTheDexTheirFilesHold() throws Exception {
        // Two dex images of 0x70 (112) and 0x90 (144) bytes, filled with 1 and 2, so their
        // extracted copies can be told apart.
        byte[][] dex = {dex(0x70, 1), dex(0x90, 2)};
        for (String pkg : new String[]{"com.example.pre1", "com.example.pre2", "com.example.pre3"}) {
            // The system apk has no dex of its own; its code exists only in the odex beside it at
            // oat/arm64/base.odex.
            File sys = TestApks.build(tmp.newFolder(), TestApks.manifest(pkg, 1, LAUNCHER), false);
            putInSystem(pkg, sys);
            File odex = new File(sys.getParentFile(), "oat/arm64/base.odex");
            odex.getParentFile().mkdirs();
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            // The odex is this header text followed by the two dex images; the third package gets
            // the header only.
            bytes.write("oat dex\n035".getBytes());
            if (!pkg.endsWith("3")) {
                bytes.write(dex[0]);
                bytes.write(dex[1]);
            }
            Files.write(odex.toPath(), bytes.toByteArray());
            AppProceedInfo r = am.installFromApk(sys.getPath(), 0);
            if (pkg.endsWith("3")) {
                // The third package's odex holds no dex image, so the install fails with
                // OAT_NO_READABLE and the loop ends.
                assertEquals(r.msg, Code.OAT_NO_READABLE, r.code);
                break;
            }
            assertEquals(r.msg, Code.SUCCESS, r.code);
            File classes = OsUtils.getClassJarsDir(pkg);
            // The images come out in file order, as classes.dex and then classes2.dex.
            assertArrayEquals(dex[0], Files.readAllBytes(new File(classes, "classes.dex").toPath()));
            assertArrayEquals(dex[1], Files.readAllBytes(new File(classes, "classes2.dex").toPath()));
            assertTrue("its optimized code is its own", new File(classes, "oat").isDirectory());
        }
    }

    /** A dex image of that size: magic, version, file_size at offset 32, the rest filled. */
    static byte[] dex(int size, int fill) {
        byte[] dex = new byte[size];
        Arrays.fill(dex, (byte) fill);
        System.arraycopy("dex\n035\0".getBytes(), 0, dex, 0, 8);
        // For dex(0x70, 1) this gives 112 bytes of 1, with the 8-byte header at the start and
        // bytes 32 to 35 set to 0x70, 0, 0, 0.
        java.nio.ByteBuffer.wrap(dex, 32, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(size);
        return dex;
    }
}
