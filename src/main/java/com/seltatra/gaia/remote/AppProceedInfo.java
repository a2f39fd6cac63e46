/*
 * Carries one package or user operation from its start to its outcome across processes. make and
 * success set the result and return the same object for chaining, and the status queries read only
 * the code. The code crosses a parcel as its enum ordinal.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One operation on a package (action 1 install, 2 reinstall/update, 3 uninstall, 11 create user,
 * 12 delete user) and its outcome; the code is null while it is proceeding.
 */
public class AppProceedInfo implements Parcelable {

    public enum Code {
        SUCCESS, FAIL, CANCEL, UPDATE_NO_NEED, APK_INVALID, FILE_OP_ERROR, DISK_NO_SPACE, PROCESS_INTERRUPTED,
        HELPER_NO_INSTALL, HELPER_NO_REL_START, OAT_GEN_FAIL, OAT_NO_READABLE, USE_LIBRARY_INSTALL_FAIL,
        REL_APP_NOT_EXIST, REL_APP_INSTALL_FAIL
    }

    public int action;
    public int vuserId;
    public Code code;
    public String msg;
    public ApkInfo apkInfo;
    private boolean notifiedFinish;

    public AppProceedInfo(int action, int vuserId) {
        this.action = action;
        this.vuserId = vuserId;
    }

    public AppProceedInfo make(Code code, String msg) {
        this.code = code;
        this.msg = msg;
        return this;
    }

    public AppProceedInfo success() {
        return make(Code.SUCCESS, null);
    }

    public void setApkInfo(ApkInfo apkInfo) {
        this.apkInfo = apkInfo;
    }

    public void setNotifiedFinish(boolean notifiedFinish) {
        this.notifiedFinish = notifiedFinish;
    }

    public boolean isProceeding() {
        return code == null;
    }

    public boolean isCanceled() {
        return code == Code.CANCEL;
    }

    /** Any outcome but success, cancel and "no update needed". */
    public boolean isFailed() {
        // FAIL, APK_INVALID or DISK_NO_SPACE count as failed; UPDATE_NO_NEED does not, and neither
        // does a null code.
        return code != null && code != Code.SUCCESS && code != Code.CANCEL && code != Code.UPDATE_NO_NEED;
    }

    @Override
    public String toString() {
        return "AppProceedInfo{action=" + action + ", vuser=" + vuserId + ", " + code + ", " + msg + ", " + apkInfo + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(vuserId);
        // A null code goes out as -1 and every other code as its ordinal, so both sides must share
        // the same Code order; inserting a constant in the middle shifts the meaning of every
        // later one.
        dest.writeInt(code == null ? -1 : code.ordinal());
        dest.writeString(msg);
        dest.writeParcelable(apkInfo, flags);
        dest.writeInt(notifiedFinish ? 1 : 0);
    }

    public static final Creator<AppProceedInfo> CREATOR = new Creator<AppProceedInfo>() {
        @Override
        public AppProceedInfo createFromParcel(Parcel in) {
            AppProceedInfo p = new AppProceedInfo(in.readInt(), in.readInt());
            int c = in.readInt();
            // -1 turns back into null; any other value indexes Code.values().
            p.code = c < 0 ? null : Code.values()[c];
            p.msg = in.readString();
            // ApkInfo's loader lets the nested parcelable be found; a null apkInfo written by
            // writeParcelable reads back as null.
            p.apkInfo = in.readParcelable(ApkInfo.class.getClassLoader());
            p.notifiedFinish = in.readInt() != 0;
            return p;
        }

        @Override
        public AppProceedInfo[] newArray(int size) {
            return new AppProceedInfo[size];
        }
    };
}
