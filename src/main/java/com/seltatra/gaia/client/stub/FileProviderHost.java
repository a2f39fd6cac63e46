/*
 * A content provider that gives the system installer read access to host files as apks.
 * getInstallIntent wraps a file's absolute path in a content URI under this authority inside a
 * view intent, and when the installer opens that URI, openFile reads the same path back through
 * GFile. Every URI reports the apk MIME type; query, insert, delete and update do nothing.
 */
package com.seltatra.gaia.client.stub;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.helper.io.GFile;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the host's files to an app granted their content URI (the system installer, for unhide). */
public class FileProviderHost extends ContentProvider {
    public static final String AUTHORITY = GaiaHelper.HOST_PACKAGE + ".gaia.files";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** A PendingIntent that opens the system installer on the apk, read through this provider. */
    public static PendingIntent getInstallIntent(File apk) {
        Context context = ClientManager.get().getContext();
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(apk.getAbsolutePath()).build();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE keeps the holder of the PendingIntent from filling in the intent; the
        // read grant flag lets the started installer open the URI.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return new GFile(uri.getPath()).openToRead();
    }

    @Override
    public String getType(Uri uri) {
        return APK_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
