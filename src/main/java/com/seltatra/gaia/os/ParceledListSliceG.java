/*
 * Wraps a list of parcelables so that it crosses a binder call as a single parcelable, with the
 * whole list written and read in one step.
 */
package com.seltatra.gaia.os;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** A list of parcelables sent as one parcelable. */
public class ParceledListSliceG<T extends Parcelable> implements Parcelable {

    private final List<T> list;

    public ParceledListSliceG(List<T> list) {
        this.list = list;
    }

    protected ParceledListSliceG(Parcel in) {
        // Items are unparcelled with this class's loader, so their classes must be reachable from
        // it; readParcelableList fills the new ArrayList and returns it.
        list = in.readParcelableList(new ArrayList<>(), getClass().getClassLoader());
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableList(list, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is raw, so the item type is lost on the receiving side and callers cast what getList
     * returns.
     */
    @SuppressWarnings("rawtypes")
    public static final Creator<ParceledListSliceG> CREATOR = new Creator<ParceledListSliceG>() {
        @Override
        public ParceledListSliceG createFromParcel(Parcel in) {
            return new ParceledListSliceG(in);
        }

        @Override
        public ParceledListSliceG[] newArray(int size) {
            return new ParceledListSliceG[size];
        }
    };
}
