/*
 * Answers intent lookups for the guest packages that PackageManagerG holds, one virtual user at a
 * time. Each public lookup goes through query. Query walks every package whose state lets it run
 * and that the user has installed, takes its activities, receivers or services, and matches them
 * against the intent. Each hit becomes a ResolveInfo whose application carries the user's virtual
 * uid. The resolve methods keep only the first, highest-priority result, and the package list they
 * scan is a copy, so no lock is held while scanning.
 */
package com.seltatra.gaia.server.pm;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.seltatra.gaia.gserver.GaiaAppManagerService;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.server.BaseServiceHolder;
import com.seltatra.gaia.server.ServiceHolder;

import java.util.ArrayList;
import java.util.List;

/** Resolves intents over the components of the installed guest packages, per virtual user. */
public final class GaiaPackageManagerService {

    private static final String TAG = "GaiaPackageManagerService";
    private static final GaiaPackageManagerService sInstance = new GaiaPackageManagerService();
    /** Its init brings in the saved packages: the app manager's init loads them, once. */
    private static final ServiceHolder sService = new ServiceHolder("package", null, () -> GaiaAppManagerService.getAppService().ensureInitialized());

    private GaiaPackageManagerService() {
    }

    public static GaiaPackageManagerService getInstance() {
        return sInstance;
    }

    public static BaseServiceHolder getServiceHolder() {
        return sService;
    }

    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int vuserId) {
        // 'a' selects activities; with no match the answer is null, not an empty ResolveInfo.
        List<ResolveInfo> list = query(intent, resolvedType, vuserId, 'a');
        return list.isEmpty() ? null : list.get(0);
    }

    public ResolveInfo resolveServiceIntent(Intent intent, String resolvedType, int flags, int vuserId) {
        // Same as resolveIntent but over services; only the top-priority match is returned.
        List<ResolveInfo> list = query(intent, resolvedType, vuserId, 's');
        return list.isEmpty() ? null : list.get(0);
    }

    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags, int vuserId) {
        // Unlike the resolve methods, every matching receiver is returned, highest priority first.
        return query(intent, resolvedType, vuserId, 'r');
    }

    /** The package's virtual uid for that user, or -1 when it is not installed. */
    public int getPackageUid(String packageName, int vuserId) {
        // The first package with that name that the user has installed wins; its uid is built from
        // the user id and the package's appId.
        for (PackageG p : PackageManagerG.getInstance().getPackages()) {
            if (p.packageName.equals(packageName) && isInstalledFor(p, vuserId)) {
                return GaiaUserHandle.getVuid(vuserId, p.mPackageSettingG.appId);
            }
        }
        return -1;
    }

    /** Matching activities ('a'), receivers ('r') or services ('s') of the user's packages, highest priority first. */
    private List<ResolveInfo> query(Intent intent, String resolvedType, int vuserId, char kind) {
        List<ResolveInfo> result = new ArrayList<>();
        for (PackageG p : PackageManagerG.getInstance().getPackages()) {
            // A package is skipped when its stateCode is not DEFAULT, when the user lacks it, or
            // when the intent names a different package.
            if (!p.isRightState() || !isInstalledFor(p, vuserId)
                    || (intent.getPackage() != null && !intent.getPackage().equals(p.packageName))) {
                continue;
            }
            // Any kind other than 'a' or 'r' falls to services, so 's' is simply the default
            // branch.
            List<? extends PackageParser.Component<?>> components = kind == 'a' ? p.activities : kind == 'r' ? p.receivers : p.services;
            for (PackageParser.Component<?> c : components) {
                // An explicit component bypasses filter matching: only the component with that
                // exact package and class name is added, with no filter, so its priority stays 0.
                if (intent.getComponent() != null) {
                    if (intent.getComponent().getPackageName().equals(p.packageName) && intent.getComponent().getClassName().equals(c.className)) {
                        result.add(newResolveInfo(c, null, GaiaUserHandle.getVuid(vuserId, p.mPackageSettingG.appId)));
                    }
                    continue;
                }
                // For an implicit intent each component is added at most once. The break stops at
                // its first matching filter, and that filter's priority sets the result's rank.
                // IntentFilter.match gives a negative value on no match.
                for (PackageParser.IntentInfo filter : c.intents) {
                    if (filter.match(intent.getAction(), resolvedType, intent.getScheme(), intent.getData(), intent.getCategories(), TAG) >= 0) {
                        result.add(newResolveInfo(c, filter, GaiaUserHandle.getVuid(vuserId, p.mPackageSettingG.appId)));
                        break;
                    }
                }
            }
        }
        // Descending priority; for example, hits with 0, 10 and -5 come out as 10, 0, -5.
        // List.sort is stable, so ties keep scan order.
        result.sort((a, b) -> b.priority - a.priority);
        return result;
    }

    private static boolean isInstalledFor(PackageG p, int vuserId) {
        // getVuserIds lists only users whose state is installed, so a stored but not-installed
        // state does not count.
        for (int id : p.mPackageSettingG.getVuserIds()) {
            if (id == vuserId) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the component's info whose application runs under the user's virtual uid. */
    private static ResolveInfo newResolveInfo(PackageParser.Component<?> c, PackageParser.IntentInfo filter, int vuid) {
        ResolveInfo ri = new ResolveInfo();
        // Without a filter (explicit component) priority keeps ResolveInfo's default of 0.
        if (filter != null) {
            ri.filter = filter;
            ri.priority = filter.getPriority();
        }
        // Receivers are parsed as activities, so anything that is not a Service goes to
        // activityInfo. Both branches copy the info, leaving the parsed component untouched.
        if (c instanceof PackageParser.Service) {
            ri.serviceInfo = new ServiceInfo(((PackageParser.Service) c).info);
            ri.serviceInfo.applicationInfo = withUid(ri.serviceInfo.applicationInfo, vuid);
        } else {
            ri.activityInfo = new ActivityInfo(((PackageParser.Activity) c).info);
            ri.activityInfo.applicationInfo = withUid(ri.activityInfo.applicationInfo, vuid);
        }
        // The fallback reads the application's processName, which withUid has already filled in
        // from the package name when it was empty.
        ComponentInfo info = ri.serviceInfo != null ? ri.serviceInfo : ri.activityInfo;
        if (info.processName == null) {
            info.processName = info.applicationInfo.processName;
        }
        return ri;
    }

    /** The application under the user's virtual uid; its process is named after its package unless it names one. */
    private static ApplicationInfo withUid(ApplicationInfo info, int vuid) {
        // The copy confines the uid change to this result instead of the parsed package that every
        // user shares.
        ApplicationInfo copy = new ApplicationInfo(info);
        copy.uid = vuid;
        if (copy.processName == null) {
            copy.processName = copy.packageName;
        }
        return copy;
    }
}
