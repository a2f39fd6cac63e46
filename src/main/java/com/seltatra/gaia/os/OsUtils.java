package com.seltatra.gaia.os;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;

import java.io.File;

public final class OsUtils {

    private OsUtils() {
    }

    /**
     * Ends the running guest processes, so that they start again, on their next use, with a
     * newly granted permission in effect.
     */
    public static void requestRelaunch() {
        // killPackage runs once for each running process record, so a package with several
        // processes gets it more than once.
        for (ProcessRecordG app : RunningData.getInstance().getProcesses()) {
            GProcessSupervisorProvider.killPackage(app.packageName, app.vuserId);
        }
    }

    /** The engine's files: installed apps, their data and the saved package records. */
    public static GFile getInstallRoot() {
        return new GFile(getDataDir(), "gaia");
    }

    /** Where an earlier layout kept the engine's files. */
    public static GFile getLegacyRoot() {
        return new GFile(getDataDir(), "app_gaia");
    }

    /** The install root of the other-bitness side (the helper app for the host, the host for the helper). */
    public static GFile getMirrorRoot() {
        String self = ClientManager.get().getContext().getPackageName();
        // Any package other than the host is treated as the helper side, so its mirror is the
        // host.
        String other = GaiaHelper.HOST_PACKAGE.equals(self) ? GaiaHelper.HELPER_PACKAGE : GaiaHelper.HOST_PACKAGE;
        // The data dir's parent holds every app's data dir, so the other side's root is the
        // sibling directory named after the other package, plus /gaia.
        return new GFile(new File(getDataDir().getParentFile(), other), "gaia");
    }

    private static File getDataDir() {
        // Every path is rebuilt from the context's dataDir on each call; nothing is cached.
        return new File(ClientManager.get().getContext().getApplicationInfo().dataDir);
    }

    public static GFile getAppDir(String pkg) {
        return new GFile(getInstallRoot(), "app/" + pkg);
    }

    public static GFile getBaseApkFile(String pkg) {
        return new GFile(getAppDir(pkg), "base.apk");
    }

    /** The installed copy of a split apk, by the split's file name (a path's last part counts). */
    public static GFile getSplitApkFile(String pkg, String splitName) {
        // Only the last path part is kept, so a/b/split_x.apk and split_x.apk map to the same
        // file.
        return new GFile(getAppDir(pkg), new File(splitName).getName());
    }

    public static GFile getClassJarsDir(String pkg) {
        return new GFile(getInstallRoot(), "class-jars/" + pkg);
    }

    public static GFile getDataDir(int vuserId, String pkg) {
        // Example: vuser 0 and package p give <root>/data/user/0/p. Each virtual user gets its own
        // data tree.
        return new GFile(getInstallRoot(), "data/user/" + vuserId + "/" + pkg);
    }

    public static GFile getExternalDataDir(int vuserId, String pkg) {
        // External data and obb of one user share the external/<vuserId>/Android tree.
        return new GFile(getInstallRoot(), "external/" + vuserId + "/Android/data/" + pkg);
    }

    public static GFile getObbDir(int vuserId, String pkg) {
        return new GFile(getInstallRoot(), "external/" + vuserId + "/Android/obb/" + pkg);
    }
}
