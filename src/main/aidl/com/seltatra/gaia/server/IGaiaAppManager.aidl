package com.seltatra.gaia.server;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.observer.AppObserver;

interface IGaiaAppManager {
    AppProceedInfo installFromApk(String apkPath, int flags);
    AppProceedInfo installFromSystem(String pkgName, int flags);
    boolean uninstallPackage(String pkgName);
    GuestAppInfo getAppInfo(String pkgName);
    AppProceedInfo createUser(String pkgName);
    boolean deleteUser(String packageName, int vuserId);
    void notifyAllPackages();
    AppProceedInfo reinstallImported(String pkgName);
    void registerObserver(AppObserver observer);
    void unregisterObserver(AppObserver observer);
    void unHideGuest(String pkgName);
    int updateProgress(in GInstallProgress progress);
    GInstallProgress getInstallProgress(String pkg);
    int[] getVuserIds(String pkgName);
}
