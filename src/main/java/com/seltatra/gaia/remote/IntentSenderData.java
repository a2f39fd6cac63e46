/*
 * Bundles a guest intent with its uuid, foreground flag and virtual user so it can ride as one
 * extra on a host intent; writeToIntent stores it, and readFromIntent gets it back on the
 * receiving side.
 */
package com.seltatra.gaia.remote;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/** What a host PendingIntent made for a guest carries: the guest intent and its user. */
public class IntentSenderData implements Parcelable {

    public static final String EXTRA = "GaiaKey@_intent_sender_data_";

    public final String uuid;
    public final Intent intent;
    public final boolean foreground;
    public final int vuserId;

    public IntentSenderData(String uuid, Intent intent, boolean foreground, int vuserId) {
        this.uuid = uuid;
        this.intent = intent;
        this.foreground = foreground;
        this.vuserId = vuserId;
    }

    protected IntentSenderData(Parcel in) {
        // The arguments are evaluated left to right, matching writeToParcel's order; the typed
        // readParcelable overload needs API level 33.
        this(in.readString(), in.readParcelable(Intent.class.getClassLoader(), Intent.class), in.readInt() != 0, in.readInt());
    }

    public void writeToIntent(Intent shell) {
        shell.putExtra(EXTRA, this);
    }

    public static IntentSenderData readFromIntent(Intent shell) {
        // Sets the loader before the extra is read, so this class can be resolved when the extras
        // are unparcelled.
        shell.setExtrasClassLoader(IntentSenderData.class.getClassLoader());
        // Returns null when the intent has no such extra.
        return shell.getParcelableExtra(EXTRA, IntentSenderData.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeParcelable(intent, flags);
        dest.writeInt(foreground ? 1 : 0);
        dest.writeInt(vuserId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IntentSenderData> CREATOR = new Creator<IntentSenderData>() {
        @Override
        public IntentSenderData createFromParcel(Parcel in) {
            return new IntentSenderData(in);
        }

        @Override
        public IntentSenderData[] newArray(int size) {
            return new IntentSenderData[size];
        }
    };
}
