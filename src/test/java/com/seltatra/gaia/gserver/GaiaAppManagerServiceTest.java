package com.seltatra.gaia.gserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.AppProceedInfo.Code;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.IGaiaAppManager;
import com.seltatra.gaia.server.observer.AppObserver;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageManagerG;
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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GaiaAppManagerServiceTest {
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
        Field packages = GaiaAppManagerService.class.getDeclaredField("packages");
        packages.setAccessible(true);
        ((Map<?, ?>) packages.get(s)).clear();
        Method initialize = GaiaAppManagerService.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        initialize.invoke(s);
    }

    File apk(String pkg, int version, String body, boolean dex, String... libs) throws Exception {
        return TestApks.build(tmp.newFolder(), TestApks.manifest(pkg, version, body), dex, libs);
    }

    static File appDir(String pkg) {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "gaia/app/" + pkg);
    }

    static PackageG saved(String pkg) {
        for (PackageG p : PackageManagerG.getInstance().getPackages()) {
            if (p.packageName.equals(pkg)) {
                return p;
            }
        }
        return null;
    }

    /** Records what an observer is told. */
    static class Recorder extends AppObserver.Stub {
        final List<String> events = new ArrayList<>();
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
            events.add("start:" + info.action + ":" + info.apkInfo.pkgName);
        }

        @Override
        public void onFinishProceed(AppProceedInfo info) {
            events.add("finish:" + info.action + ":" + info.code);
        }
    }

    @Test
    public void packageInstalledBeforeRestartIsLoadedAgain() throws Exception {
        assertEquals(Code.SUCCESS, am.installFromApk(apk("com.example.keep", 3, LAUNCHER, true, "lib/armeabi-v7a/libk.so").getPath(), 0).code);
        assertEquals(Code.SUCCESS, am.createUser("com.example.keep").code);
        GuestAppInfo before = am.getAppInfo("com.example.keep");
        String libPath = saved("com.example.keep").mPackageSettingG.libPath;

        restart();

        GuestAppInfo after = am.getAppInfo("com.example.keep");
        assertEquals(before.apkPath, after.apkPath);
        assertEquals(before.appId, after.appId);
        assertEquals("3.0", after.versionName);
        assertArrayEquals(new int[]{0, 1}, am.getVuserIds("com.example.keep"));
        PackageG pkg = saved("com.example.keep");
        assertEquals(libPath, pkg.mPackageSettingG.libPath);
        assertEquals("armeabi-v7a", pkg.mPackageSettingG.primaryAbi);
        assertEquals(".Main", pkg.activities.get(0).className.substring("com.example.keep".length()));
    }

    @Test
    public void installFromApkInstallsTheAppAndTellsEveryone() throws Exception {
        String receiver = "<receiver android:name=\".Added\"><intent-filter><action android:name=\"android.intent.action.PACKAGE_ADDED\"/>"
                + "<data android:scheme=\"package\"/></intent-filter></receiver>";
        assertEquals(Code.SUCCESS, am.installFromApk(apk("com.example.addlistener", 1, receiver, true).getPath(), 0).code);
        Recorder observer = new Recorder();
        am.registerObserver(observer);

        AppProceedInfo result = am.installFromApk(apk("com.example.app", 1, LAUNCHER, true, "lib/armeabi-v7a/libfoo.so").getPath(), 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(result.msg, Code.SUCCESS, result.code);
        assertTrue(new File(appDir("com.example.app"), "base.apk").isFile());
        assertTrue(new File(appDir("com.example.app"), "lib/arm/libfoo.so").isFile());
        PackageG pkg = saved("com.example.app");
        assertEquals(pkg.mPackageSettingG.appId, am.getAppInfo("com.example.app").appId);
        assertTrue(pkg.mPackageSettingG.appId >= android.os.Process.FIRST_APPLICATION_UID);
        assertTrue(new String(Files.readAllBytes(new File(appDir("com.example.app").getParentFile().getParentFile(), "packages.json").toPath()))
                .contains("\"appId\":" + pkg.mPackageSettingG.appId));
        assertEquals(1, pkg.mPackageSettingG.dexFilePaths.length);
        assertEquals(List.of("start:1:com.example.app", "added:com.example.app", "finish:1:SUCCESS"), observer.events);
        GInstallProgress progress = am.getInstallProgress("com.example.app");
        assertEquals(1f, progress.getProgress(), 0f);
        assertTrue(progress.isProceedEnd());
        boolean told = false;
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
        assertEquals("apkFile extract baseInfo failed", check(am.installFromApk(notApk.getPath(), 0)));
        assertEquals("apkFile dex not exist", check(am.installFromApk(apk("com.example.nodex", 1, "", false).getPath(), 0)));
        File locked = apk("com.example.locked", 1, "", true);
        locked.setReadable(false);
        if (!locked.canRead()) { // root reads everything
            assertEquals("apkFile not readable", check(am.installFromApk(locked.getPath(), 0)));
        }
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

        assertEquals(Code.UPDATE_NO_NEED, am.installFromApk(v1.getPath(), 0).code);
        assertEquals(Code.CANCEL, am.installFromApk(apk("com.example.up", 2, LAUNCHER, true).getPath(), 2).code);
        AppProceedInfo update = am.installFromApk(apk("com.example.up", 2, LAUNCHER, true).getPath(), 0);

        assertEquals(Code.SUCCESS, update.code);
        assertEquals(2, update.action);
        assertEquals("2.0", am.getAppInfo("com.example.up").versionName);
        assertEquals(List.of("start:2:com.example.up", "replaced:com.example.up", "finish:2:SUCCESS"), observer.events);
        assertEquals("DEFAULT", am.getAppInfo("com.example.up").state);
    }

    @Test
    public void missingLibraryOrRequiredAppFailsTheInstall() throws Exception {
        AppProceedInfo lib = am.installFromApk(apk("com.example.lib", 1, "<uses-library android:name=\"com.example.nosuchlib\"/>", true).getPath(), 0);
        assertEquals(Code.USE_LIBRARY_INSTALL_FAIL, lib.code);
        assertEquals("install used library(com.example.nosuchlib) failed", lib.msg);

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
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);

        assertEquals(Code.SUCCESS, am.installFromSystem("com.example.sys", 0).code);
        assertEquals(sysApk.length(), new File(appDir("com.example.sys"), "base.apk").length());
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
                return super.call(method, arg, extras);
            }
        });
        File apk64 = apk("com.example.busy", 1, LAUNCHER, true, "lib/arm64-v8a/libb.so");
        Thread install = new Thread(() -> {
            try {
                am.installFromApk(apk64.getPath(), 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        install.start();
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        Recorder observer = new Recorder();
        am.registerObserver(observer);
        release.countDown();
        install.join(10000);

        assertEquals(1, observer.apps.size());
        assertEquals("com.example.done", observer.apps.get(0).packageName);
        assertEquals(1, observer.proceeding.size());
        assertEquals("com.example.busy", observer.proceeding.get(0).apkInfo.pkgName);
        assertEquals(List.of("added:com.example.busy", "finish:1:SUCCESS"), observer.events);

        am.unregisterObserver(observer);
        am.uninstallPackage("com.example.busy");
        assertEquals(2, observer.events.size());

        GInstallProgress p = new GInstallProgress();
        p.setPkgName("com.example.done");
        p.setProgress(0.5f);
        am.updateProgress(p);
        assertEquals(0.5f, am.getInstallProgress("com.example.done").getProgress(), 0f);
        p.setPkgName("com.example.unknown");
        am.updateProgress(p);
        assertNull(am.getInstallProgress("com.example.unknown"));
    }

    static PackageInfo helperPackage() {
        PackageInfo helper = new PackageInfo();
        helper.packageName = GaiaHelper.HELPER_PACKAGE;
        helper.applicationInfo = new ApplicationInfo();
        helper.applicationInfo.packageName = GaiaHelper.HELPER_PACKAGE;
        return helper;
    }
}
