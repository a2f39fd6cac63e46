/*
 * Carries a list of running guest process records across processes as one parcelable.
 */
package com.seltatra.gaia.remote;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** The running guest processes of a virtual user. */
public class GuestProcessInfo implements Parcelable {

    public final ArrayList<ActivityManager.RunningAppProcessInfo> processes;

    public GuestProcessInfo(ArrayList<ActivityManager.RunningAppProcessInfo> processes) {
        this.processes = processes;
    }

    protected GuestProcessInfo(Parcel in) {
        // Uses RunningAppProcessInfo's CREATOR to rebuild each item written by writeTypedList,
        // which stores contents without class names; a null list comes back null.
        processes = in.createTypedArrayList(ActivityManager.RunningAppProcessInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is held by reference, so changes made to it after construction show up in what
        // is written.
        dest.writeTypedList(processes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GuestProcessInfo> CREATOR = new Creator<GuestProcessInfo>() {
        @Override
        public GuestProcessInfo createFromParcel(Parcel in) {
            return new GuestProcessInfo(in);
        }

        @Override
        public GuestProcessInfo[] newArray(int size) {
            return new GuestProcessInfo[size];
        }
    };
}
