/*
 * Carries the shown facts of one installed guest package across processes as a parcelable of plain
 * fields, written and read field by field in the same order.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/** What the host shows of an installed guest package. */
public class GuestAppInfo implements Parcelable {
    public String packageName;
    public String versionName;
    /**
     * A long, so version codes above the int range pass through.
     */
    public long versionCode;
    public String apkPath;
    public int appId;
    public String state;
    public String stateMsg;
    /**
     * The virtual users the package is installed for; a null array survives the parcel as null.
     */
    public int[] vuserIds;

    public GuestAppInfo() {
    }

    @Override
    public String toString() {
        return "GuestAppInfo{" + packageName + " " + versionName + ", " + state + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeLong(versionCode);
        dest.writeString(apkPath);
        dest.writeInt(appId);
        dest.writeString(state);
        dest.writeString(stateMsg);
        dest.writeIntArray(vuserIds);
    }

    public static final Creator<GuestAppInfo> CREATOR = new Creator<GuestAppInfo>() {
        @Override
        public GuestAppInfo createFromParcel(Parcel in) {
            // Reads the fields in writeToParcel's order, so a new field must be added at the same
            // position on both sides.
            GuestAppInfo a = new GuestAppInfo();
            a.packageName = in.readString();
            a.versionName = in.readString();
            a.versionCode = in.readLong();
            a.apkPath = in.readString();
            a.appId = in.readInt();
            a.state = in.readString();
            a.stateMsg = in.readString();
            a.vuserIds = in.createIntArray();
            return a;
        }

        @Override
        public GuestAppInfo[] newArray(int size) {
            return new GuestAppInfo[size];
        }
    };
}
