package com.seltatra.gaia.server.observer;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;

oneway interface AppObserver {
    void onRegistered(in List<GuestAppInfo> apps, in List<AppProceedInfo> proceeding);
    void onAppAdded(in GuestAppInfo app);
    void onAppRemoved(String pkgName);
    void onAppReplaced(in GuestAppInfo app);
    void onStartProceed(in AppProceedInfo info);
    void onFinishProceed(in AppProceedInfo info);
}
