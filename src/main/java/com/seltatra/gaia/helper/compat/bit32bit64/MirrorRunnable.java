package com.seltatra.gaia.helper.compat.bit32bit64;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.commons.exception.DiskNoSpaceException;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

/**
 * Work that runs on the side owning its files: here, or, when started with the mirror's URI, in
 * the other-bitness helper app, which gets it parceled through its Gaia32bit64bitProvider.
 */
public abstract class MirrorRunnable implements Parcelable {
    /**
     * Bundle keys shared with the provider on the mirror side.
     */
    public static final String KEY_RUNNABLE = "runnable";
    public static final String KEY_CODE = "code";
    public static final String KEY_RESULT = "result";
    public static final String KEY_ERROR = "error";
    public static final String KEY_NO_SPACE = "no_space";

    private int resultCode;
    private Bundle resultBundle = new Bundle();

    protected MirrorRunnable() {
    }

    protected MirrorRunnable(Parcel source) {
        resultCode = source.readInt();
        // The concrete subclass's class loader lets parceled values inside the bundle unmarshal.
        resultBundle = source.readBundle(getClass().getClassLoader());
    }

    protected abstract void onMirrorRun() throws Exception;

    /** Runs the work where providerUri says; the result code, negative on failure. */
    public int start(Uri providerUri) {
        // Any other URI, null included, runs the work in this process.
        if (!Gaia32bit64bitProvider.MIRROR_URI.equals(providerUri)) {
            return run();
        }
        Bundle extras = new Bundle();
        extras.putParcelable(KEY_RUNNABLE, this);
        Bundle out = null;
        try {
            out = ClientManager.get().getContext().getContentResolver().call(providerUri, Gaia32bit64bitProvider.METHOD_RUN, null, extras);
        } catch (RuntimeException e) {
            // This message is kept and reused below, because out stays null after the exception.
            resultBundle.putString(KEY_ERROR, "mirror side not reachable: " + e);
        }
        if (out == null) {
            resultCode = -1;
            resultBundle.putString(KEY_ERROR, resultBundle.getString(KEY_ERROR, "mirror side not reachable"));
        } else {
            resultCode = out.getInt(KEY_CODE);
            // The mirror's result bundle replaces the local one.
            resultBundle = out.getBundle(KEY_RESULT);
        }
        return resultCode;
    }

    /** Runs the work on this side; a thrown error becomes code -1 and its message. */
    public int run() {
        try {
            onMirrorRun();
        } catch (Exception e) {
            resultCode = -1;
            // A null message is stored as "null".
            resultBundle.putString(KEY_ERROR, String.valueOf(e.getMessage()));
            resultBundle.putBoolean(KEY_NO_SPACE, e instanceof DiskNoSpaceException);
        }
        return resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Bundle getResultBundle() {
        return resultBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeBundle(resultBundle);
    }
}
