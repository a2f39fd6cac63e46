/*
 * A singleton facade over the host application's context: it reads the current Application from
 * ActivityThread on each call and routes package-manager, string and installed-package queries
 * through it, and its host-named methods return what the plain ones do.
 */
package com.seltatra.gaia.client;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ClientManager {

    private static final ClientManager sInstance = new ClientManager();

    private ClientManager() {
    }

    public static ClientManager get() {
        return sInstance;
    }

    /** The host application this code runs in. */
    public Context getContext() {
        Application app = ActivityThread.currentApplication();
        return app;
    }

    public Context getHostContext() {
        return getContext();
    }

    public PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    public PackageManager getHostPackageManager() {
        return getPackageManager();
    }

    public String getString(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    /**
     * A NameNotFoundException means not installed; any other exception from the lookup propagates
     * to the caller.
     */
    public boolean isPackageInstalled(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getProcessName() {
        return Application.getProcessName();
    }
}
