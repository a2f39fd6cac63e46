/*
 * Holds the result of a manifest broadcast receiver while it runs in a guest process. The receiver
 * changes the code, data, extras or abort flag, and then finish reports them, with the token, to
 * the activity manager reached through GProcessSupervisorProvider. The object crosses processes as
 * a parcelable, with abort written last.
 */
package com.seltatra.gaia.remote;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.seltatra.gaia.server.GProcessSupervisorProvider;

/** A manifest receiver's pending result: the receiver sets it and finish() hands it back to the queue. */
public class PendingResultData implements Parcelable {

    public int resultCode;
    public String resultData;
    public Bundle resultExtras;
    public boolean abort;
    public final boolean ordered;
    public final IBinder token;
    public final int flags;

    public PendingResultData(int resultCode, String resultData, Bundle resultExtras, boolean ordered, IBinder token, int flags) {
        this.resultCode = resultCode;
        this.resultData = resultData;
        this.resultExtras = resultExtras;
        this.ordered = ordered;
        this.token = token;
        this.flags = flags;
    }

    protected PendingResultData(Parcel in) {
        // The arguments are read left to right in writeToParcel's order, and abort, which is
        // written last, is read only after the constructor call.
        this(in.readInt(), in.readString(), in.readBundle(PendingResultData.class.getClassLoader()), in.readInt() != 0, in.readStrongBinder(), in.readInt());
        abort = in.readInt() != 0;
    }

    /** Tells the activity manager this receiver is done, with its result. */
    public void finish() {
        try {
            GProcessSupervisorProvider.getActivityManager().finishReceiver(token, resultCode, resultData, resultExtras, abort, flags);
        } catch (RemoteException e) {
            // A failed call is only printed, so finish returns normally and the caller cannot tell
            // that the result was lost.
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(resultData);
        dest.writeBundle(resultExtras);
        dest.writeInt(ordered ? 1 : 0);
        dest.writeStrongBinder(token);
        // this.flags is the field, not the parcel flags passed to writeToParcel under the same
        // name.
        dest.writeInt(this.flags);
        dest.writeInt(abort ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingResultData> CREATOR = new Creator<PendingResultData>() {
        @Override
        public PendingResultData createFromParcel(Parcel in) {
            return new PendingResultData(in);
        }

        @Override
        public PendingResultData[] newArray(int size) {
            return new PendingResultData[size];
        }
    };
}
