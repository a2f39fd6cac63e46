/*
 * Carries a guest package's badge count across processes as a parcelable holding a name and an
 * int.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/** The badge count of a guest package. */
public class BadgerInfo implements Parcelable {

    public String packageName;
    public int badgerCount;

    public BadgerInfo(String packageName, int badgerCount) {
        this.packageName = packageName;
        this.badgerCount = badgerCount;
    }

    protected BadgerInfo(Parcel in) {
        // Java evaluates the arguments left to right, so the string is read before the int, the
        // same order writeToParcel writes them; changing the order on one side only would garble
        // both fields.
        this(in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(badgerCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BadgerInfo> CREATOR = new Creator<BadgerInfo>() {
        @Override
        public BadgerInfo createFromParcel(Parcel in) {
            return new BadgerInfo(in);
        }

        @Override
        public BadgerInfo[] newArray(int size) {
            return new BadgerInfo[size];
        }
    };
}
