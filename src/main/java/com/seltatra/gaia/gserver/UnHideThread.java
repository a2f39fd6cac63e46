/*
 * A background thread that installs a package on the system from its base apk and split apks
 * through one PackageInstaller session. Each file is opened with GFile and streamed into the
 * session, then a not-exported receiver for the result action is registered before the commit, so
 * the status broadcast has a listener. While the system reports pending user action the receiver
 * launches the confirmation screen; any other status unregisters it. Failures are only logged.
 */
package com.seltatra.gaia.gserver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.ParcelFileDescriptor;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a split package (base apk and splits) to the system's PackageInstaller in one session,
 * and shows the system's confirmation screen when it asks for it. A mirror side's apk is read
 * through the mirror side.
 */
public class UnHideThread extends Thread {
    private static final String TAG = GaiaHelper.getTag(UnHideThread.class);
    public static final String ACTION_UNHIDE_RESULT = GaiaHelper.HOST_PACKAGE + ".action.UNHIDE_RESULT";
    private final String pkgName;
    private final String srcPath;
    private final String[] splitSrcPaths;

    public UnHideThread(String pkgName, String srcPath, String[] splitSrcPaths) {
        super("unhide-" + pkgName);
        this.pkgName = pkgName;
        this.srcPath = srcPath;
        this.splitSrcPaths = splitSrcPaths;
    }

    @Override
    public void run() {
        Context context = ClientManager.get().getContext();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // A full-install session replaces the whole package; setAppPackageName tells the installer
        // which package the session is for.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pkgName);
        try {
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The base apk is written as base.apk and each split under its own file name; a
                // null split list writes the base alone.
                write(session, "base.apk", srcPath);
                for (String split : splitSrcPaths == null ? new String[0] : splitSrcPaths) {
                    write(session, new File(split).getName(), split);
                }
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent status) {
                        // the system asks the user to confirm the install: show its screen
                        if (status.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            c.startActivity(status.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            // Any final status, success or failure, ends the listening, while
                            // repeated pending-user-action broadcasts keep the receiver
                            // registered.
                            c.unregisterReceiver(this);
                        }
                    }
                }, new IntentFilter(ACTION_UNHIDE_RESULT), Context.RECEIVER_NOT_EXPORTED);
                // Setting the package keeps the broadcast within the host, which the not-exported
                // receiver needs.
                Intent result = new Intent(ACTION_UNHIDE_RESULT).setPackage(context.getPackageName());
                // mutable: the system adds the session's status to it
                session.commit(PendingIntent.getBroadcast(context, sessionId, result, PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.error(TAG, "unhide of " + pkgName + " failed", e);
        }
    }

    private static void write(PackageInstaller.Session session, String name, String path) throws IOException {
        ParcelFileDescriptor file = new GFile(path).openToRead();
        // The declared length is the file's stat size, and fsync forces the written bytes to
        // storage before the session is committed.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file); OutputStream out = session.openWrite(name, 0, file.getStatSize())) {
            FileUtils.copy(in, out, null);
            session.fsync(out);
        }
    }
}
