package com.seltatra.gaia.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Runs MirrorRunnables handed over by the other-bitness side, and opens its own files for it. The
 * host and the 32/64-bit helper app (built from this same library) each serve it under
 * "<their package>.gaia.bit".
 */
public class Gaia32bit64bitProvider extends ContentProvider {
    public static final String METHOD_RUN = "run";
    public static final String METHOD_START = "start";
    private static final Uri HOST_URI = Uri.parse("content://" + GaiaHelper.HOST_PACKAGE + ".gaia.bit");
    private static final Uri HELPER_URI = Uri.parse("content://" + GaiaHelper.HELPER_PACKAGE + ".gaia.bit");
    /** The side that runs 32-bit code and the side that runs 64-bit code. */
    public static final Uri URI_32BIT = GaiaHelper.IS_32BIT ? HOST_URI : HELPER_URI;
    public static final Uri URI_64BIT = GaiaHelper.IS_32BIT ? HELPER_URI : HOST_URI;
    /** The other-bitness side: the helper app. */
    public static final Uri MIRROR_URI = HELPER_URI;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** METHOD_RUN runs the runnable in the extras and answers its code and result; METHOD_START just answers. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // The parcelable is read with the library's class loader so the runnable can be
        // unparceled. METHOD_RUN needs extras that hold it.
        if (METHOD_RUN.equals(method)) {
            extras.setClassLoader(MirrorRunnable.class.getClassLoader());
            MirrorRunnable runnable = extras.getParcelable(MirrorRunnable.KEY_RUNNABLE);
            // KEY_CODE holds run()'s return value; KEY_RESULT holds the bundle it leaves behind.
            out.putInt(MirrorRunnable.KEY_CODE, runnable.run());
            out.putBundle(MirrorRunnable.KEY_RESULT, runnable.getResultBundle());
        }
        // Any other method, METHOD_START included, gets an empty bundle, so that call only brings
        // this side's process up and answers.
        return out;
    }

    /** Opens this side's own file at the uri's path for the other side, which cannot read it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opened read-only, whatever mode asks for. The uri's path is taken as a file path
        // on this side.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
