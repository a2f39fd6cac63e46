/*
 * Carries a list of running-task records across processes as one parcelable.
 */
package com.seltatra.gaia.remote;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** The guest activity tasks of a virtual user. */
public class GaiaTaskInfo implements Parcelable {

    public final ArrayList<ActivityManager.RunningTaskInfo> tasks;

    public GaiaTaskInfo(ArrayList<ActivityManager.RunningTaskInfo> tasks) {
        this.tasks = tasks;
    }

    protected GaiaTaskInfo(Parcel in) {
        // Rebuilds the list with RunningTaskInfo's CREATOR, matching writeTypedList on the writing
        // side; a null list written there reads back as null.
        tasks = in.createTypedArrayList(ActivityManager.RunningTaskInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList stores only the item contents and no class names, so the reader must know
        // the item type, which the Parcel constructor supplies.
        dest.writeTypedList(tasks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GaiaTaskInfo> CREATOR = new Creator<GaiaTaskInfo>() {
        @Override
        public GaiaTaskInfo createFromParcel(Parcel in) {
            return new GaiaTaskInfo(in);
        }

        @Override
        public GaiaTaskInfo[] newArray(int size) {
            return new GaiaTaskInfo[size];
        }
    };
}
