/*
 * Models one installed guest package: the components, libraries, metadata and version read from
 * its apk, plus the PackageSettingG saying where and for which users it is installed. The state
 * fields are saved and restored by PackageManagerG. stateCode alone decides isRightState, and
 * getAppInfo flattens these pieces into a GuestAppInfo.
 */
package com.seltatra.gaia.server.pm;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.os.Bundle;

import com.seltatra.gaia.remote.GuestAppInfo;

import java.util.ArrayList;

/** An installed guest package: what its apk declares (as PackageParser.Package has it) and its state. */
public class PackageG {
    public enum State { DEFAULT, NEED_FIX, NEED_DELETE }

    /** Why a package cannot run; DEFAULT when it can. */
    public enum StateCode { DEFAULT, INSTALL_ERROR, PACKAGE_DAMAGED, HELPER_NO_INSTALL, HELPER_NO_REL_START }

    public String packageName;
    public ApplicationInfo applicationInfo;
    public ArrayList<PackageParser.Activity> activities = new ArrayList<>();
    /**
     * Receivers are held as activity components, as the platform's parser models them.
     */
    public ArrayList<PackageParser.Activity> receivers = new ArrayList<>();
    public ArrayList<PackageParser.Service> services = new ArrayList<>();
    public ArrayList<PackageParser.Provider> providers = new ArrayList<>();
    public String[] splitCodePaths;
    public ArrayList<String> usesLibraries;
    public ArrayList<String> usesLibrariesOptional;
    public Bundle mAppMetaData;
    public String mVersionName;
    public int mVersionCode;
    public int mVersionCodeMajor;
    public PackageSettingG mPackageSettingG;
    public State state = State.DEFAULT;
    public StateCode stateCode = StateCode.DEFAULT;
    public String stateMsg;
    /**
     * Bit flags: setStateFlags ORs new bits in and clearStateFlags resets to 0. PackageManagerG
     * saves and restores the int unchanged.
     */
    public int stateFlags;

    public PackageG(String packageName) {
        this.packageName = packageName;
    }

    public boolean isRightState() {
        return stateCode == StateCode.DEFAULT;
    }

    public long getLongVersionCode() {
        // The major code fills the high 32 bits and the minor the low 32. The mask stops a
        // negative minor code from sign-extending over the major bits; for example, major 1 and
        // minor 2 give 4294967298.
        return ((long) mVersionCodeMajor << 32) | (mVersionCode & 0xffffffffL);
    }

    /** Compares this version with the given package's: negative when older, 0 when the same. */
    public int compareVersion(PackageInfo other) {
        // Compares the combined long codes, so with equal minor codes a higher major code counts
        // as newer.
        return Long.compare(getLongVersionCode(), other.getLongVersionCode());
    }

    /** It has an activity the launcher shows. */
    public boolean isLaunchable() {
        for (PackageParser.Activity a : activities) {
            for (PackageParser.ActivityIntentInfo filter : a.intents) {
                // One filter must carry both MAIN and LAUNCHER; MAIN in one filter and LAUNCHER in
                // another does not count.
                if (filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearStateFlags() {
        stateFlags = 0;
    }

    public void setStateFlags(int flags) {
        stateFlags |= flags;
    }

    public GuestAppInfo getAppInfo() {
        GuestAppInfo info = new GuestAppInfo();
        info.packageName = packageName;
        info.versionName = mVersionName;
        info.versionCode = getLongVersionCode();
        info.state = stateCode.name();
        info.stateMsg = stateMsg;
        // Without a setting, apkPath, appId and vuserIds keep GuestAppInfo's defaults.
        if (mPackageSettingG != null) {
            info.apkPath = mPackageSettingG.apkPath;
            info.appId = mPackageSettingG.appId;
            info.vuserIds = mPackageSettingG.getVuserIds();
        }
        return info;
    }
}
