package com.seltatra.gaia.helper.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.seltatra.gaia.server.pm.PackageG;

import java.io.File;
import java.util.LinkedHashMap;

public final class PkgUtils {
    /** How much an app needs a related app. */
    public enum DependStatus { MUST, OPTIONAL }

    /** An app declaring this meta-data is built against Google Play services and needs them. */
    private static final String GMS_VERSION_META = "com.google.android.gms.version";
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private PkgUtils() {
    }

    public static String getSourcePath(ApplicationInfo ai) {
        return ai.sourceDir;
    }

    public static boolean isSplitPackage(PackageInfo pi) {
        return pi.splitNames != null && pi.splitNames.length > 0;
    }

    /** The apk is the base.apk of an installed split package: split apks sit beside it. */
    public static boolean isSplitApkPath(String apkPath) {
        File apk = new File(apkPath);
        // Only a file named base.apk counts. Its directory must list at least one split_*.apk. Any
        // other name, or a directory that can't be listed, gives false.
        String[] splits = apk.getName().equals("base.apk") ? apk.getParentFile().list((dir, name) -> name.startsWith("split_") && name.endsWith(".apk")) : null;
        return splits != null && splits.length > 0;
    }

    /** The apps that must (or may) be in the system for the package to run. */
    public static LinkedHashMap<String, DependStatus> getRelatedApps(PackageG pkg) {
        // Insertion order is kept, so callers see the related apps in the order they were added.
        LinkedHashMap<String, DependStatus> apps = new LinkedHashMap<>();
        // A package with no meta-data gets an empty map, never null.
        if (pkg.mAppMetaData != null && pkg.mAppMetaData.containsKey(GMS_VERSION_META)) {
            apps.put(GMS_PACKAGE, DependStatus.MUST);
        }
        return apps;
    }
}
