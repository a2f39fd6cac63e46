/*
 * Describes an apk to install and crosses processes as a parcelable. The factories read the
 * package either from an apk file or from the copy installed in the host system, and they keep the
 * parsed PackageInfo in a transient field. Only the names, the paths and the split flag are
 * parcelled, so the receiving side parses the file again through getPackageInfo.
 */
package com.seltatra.gaia.remote;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.helper.utils.PkgUtils;

/** An apk to install: its package name, path and whether it comes with split apks. */
public class ApkInfo implements Parcelable {
    public String pkgName;
    public String apkPath;
    /** The installed base apk a reinstall replaces, when apkPath is a temp copy of it. */
    public String apkPathOrig;
    public boolean splitApk;
    /**
     * Not parcelled, so it is null after unparcelling until ensureCached fills it.
     */
    private transient PackageInfo packageInfo;

    public ApkInfo(String pkgName, String apkPath, boolean splitApk) {
        this.pkgName = pkgName;
        this.apkPath = apkPath;
        this.splitApk = splitApk;
    }

    public ApkInfo(String pkgName, String apkPath, String[] splitCodePaths) {
        this(pkgName, apkPath, splitCodePaths != null && splitCodePaths.length > 0);
    }

    public static ApkInfo getApkInfo(String apkPath) {
        return getApkInfo(apkPath, true);
    }

    /** The apk's package read from the file, or null when it is no apk. */
    public static ApkInfo getApkInfo(String apkPath, boolean cache) {
        PackageInfo pi = ClientManager.get().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        // A file the package manager cannot parse, or one without a package name, gives null
        // rather than an ApkInfo.
        if (pi == null || pi.packageName == null) {
            return null;
        }
        // splitApk starts false here, since reading the archive alone does not look for split apks
        // beside the file.
        ApkInfo ai = new ApkInfo(pi.packageName, apkPath, false);
        if (cache) {
            ai.packageInfo = pi;
        }
        return ai;
    }

    /** The copy of the package installed in the host system, or null. */
    public static ApkInfo getApkInfoSys(String pkgName) {
        try {
            PackageInfo pi = ClientManager.get().getPackageManager().getPackageInfo(pkgName, 0);
            // The split flag comes from the installed package's split names.
            ApkInfo ai = new ApkInfo(pkgName, PkgUtils.getSourcePath(pi.applicationInfo), PkgUtils.isSplitPackage(pi));
            ai.packageInfo = pi;
            return ai;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void ensureCached() {
        // Parses apkPath only while nothing is cached, so a PackageInfo from getApkInfoSys or from
        // an earlier call is kept.
        if (packageInfo == null) {
            packageInfo = ClientManager.get().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        }
    }

    public PackageInfo getPackageInfo() {
        ensureCached();
        return packageInfo;
    }

    @Override
    public String toString() {
        return "ApkInfo{" + pkgName + ", " + apkPath + ", split=" + splitApk + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(apkPath);
        dest.writeString(apkPathOrig);
        dest.writeInt(splitApk ? 1 : 0);
    }

    public static final Creator<ApkInfo> CREATOR = new Creator<ApkInfo>() {
        @Override
        public ApkInfo createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: name, path, original path, split flag.
            ApkInfo ai = new ApkInfo(in.readString(), in.readString(), false);
            ai.apkPathOrig = in.readString();
            ai.splitApk = in.readInt() != 0;
            return ai;
        }

        @Override
        public ApkInfo[] newArray(int size) {
            return new ApkInfo[size];
        }
    };
}
