package com.seltatra.gaia.server.pm;

import android.content.pm.PackageParser;

import com.seltatra.gaia.remote.ApkInfo;

import java.io.File;

/** Reads a guest apk with the platform's own package parser. */
public final class PackageParserG {
    /** The platform adds this activity to every package; it is not the guest's. */
    private static final String APP_DETAILS_ACTIVITY = "android.app.AppDetailsActivity";

    private PackageParserG() {
    }

    /** The apk's package; a split package is read from the directory holding its apks. */
    public static PackageG parsePackage(ApkInfo apkInfo) throws PackageParser.PackageParserException {
        File apk = new File(apkInfo.apkPath);
        // For a split package, the parent directory is parsed so that the base and split apks are
        // read together.
        PackageParser.Package p = new PackageParser().parsePackage(apkInfo.splitApk ? apk.getParentFile() : apk, 0);
        PackageG pkg = new PackageG(p.packageName);
        pkg.applicationInfo = p.applicationInfo;
        for (PackageParser.Activity a : p.activities) {
            // The platform's details activity is dropped, so it never resolves as one of the
            // guest's activities.
            if (!APP_DETAILS_ACTIVITY.equals(a.className)) {
                pkg.activities.add(a);
            }
        }
        pkg.receivers.addAll(p.receivers);
        pkg.services.addAll(p.services);
        pkg.providers.addAll(p.providers);
        // When loading saved packages, this is replaced by the setting's splitCodePaths.
        pkg.splitCodePaths = p.splitCodePaths;
        pkg.usesLibraries = p.usesLibraries;
        pkg.usesLibrariesOptional = p.usesOptionalLibraries;
        pkg.mAppMetaData = p.mAppMetaData;
        pkg.mVersionName = p.mVersionName;
        pkg.mVersionCode = p.mVersionCode;
        pkg.mVersionCodeMajor = p.mVersionCodeMajor;
        return pkg;
    }
}
