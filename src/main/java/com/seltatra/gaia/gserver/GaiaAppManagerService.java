/*
 * Runs the app-management binder service that installs APKs into the guest space, either from a
 * given path or from the host's installed copy, and also reinstalls, uninstalls and manages
 * per-package virtual users, reporting progress and results to registered observers. An install
 * enters through installWithPermit, which bounds concurrency with a semaphore and serializes each
 * package on its own monitor. doInstall then builds an InstallSession that installAppLocked drives
 * through parse, copy, native-library, oat and save steps, any of which can end the session
 * through fail. The packages map is filled by PackageManagerG through the Callback methods and
 * guarded by packageLock, whose write side also serializes every observer broadcast. Most public
 * entry points first call ensureStarted so that initialize (ID loading, temp cleanup, dependent
 * services, package scan) is requested before use.
 */
package com.seltatra.gaia.gserver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import shared.common.util.env.BuildEnv;

import com.seltatra.commons.async.AsyncTasks;
import com.seltatra.commons.exception.DiskNoSpaceException;
import com.seltatra.gaia.DependencyRules;
import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.PerfTracker;
import com.seltatra.gaia.R;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.client.core.ClientCore;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.stub.FileProviderHost;
import com.seltatra.gaia.client.system.SystemAppHelper;
import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat;
import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat.ABIHelper;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.DexUtils;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.helper.utils.OatUtils;
import com.seltatra.gaia.helper.utils.PathUtils;
import com.seltatra.gaia.helper.utils.PkgUtils;
import com.seltatra.gaia.helper.utils.PkgUtils.DependStatus;
import com.seltatra.gaia.naked.compat.android.content.pm.ApplicationInfoCompat2;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.OsUtils;
import com.seltatra.gaia.os.UserInfoG;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.AppProceedInfo.Code;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.GaiaService;
import com.seltatra.gaia.server.IGaiaAppManager;
import com.seltatra.gaia.server.IGaiaService;
import com.seltatra.gaia.server.observer.AppObserver;
import com.seltatra.gaia.server.am.AppIdAllocator;
import com.seltatra.gaia.server.am.GuestActivityManagerService;
import com.seltatra.gaia.server.am.GuestProcessHelper;
import com.seltatra.gaia.server.pm.GaiaLibraryManager;
import com.seltatra.gaia.server.pm.GaiaUserManagerService;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageG.StateCode;
import com.seltatra.gaia.server.pm.PackageManagerG;
import com.seltatra.gaia.server.pm.PackageParserG;
import com.seltatra.gaia.server.pm.PackageSettingG;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * System service who was responsible for managing packages.
 * 
 */
public class GaiaAppManagerService extends IGaiaAppManager.Stub implements PackageManagerG.Callback {
	private static final String TAG = GaiaHelper.getTag(GaiaAppManagerService.class);

	/**
	 * Object for managing package files.
	 */
	private final PackageManagerG packageManager = PackageManagerG.getInstance();

	/**
	 * Lock for object of package.
	 */
	private ReentrantReadWriteLock packageLock = new ReentrantReadWriteLock();

	/**
	 * Map from package name to {@link PackageG}.
	 */
	private final Map<String, PackageG> packages = new HashMap<String, PackageG>();

	/**
	 * Objects monitoring packages.
	 */
	private RemoteCallbackList<AppObserver> observers = new RemoteCallbackList<>();

	/**
	 * Singleton built in the static block; the constructor is private, so getInstance hands out
	 * this one object.
	 */
	private static final GaiaAppManagerService sInstance;
	/**
	 * Service wrapper named "app" whose init action is initialize; ensureStarted calls
	 * ensureInitialized on it before most public calls do any work.
	 */
	private static final GaiaService appService;
	/**
	 * Allocator of app IDs; initialize loads it before packages are scanned, and savePackageState
	 * asks it for an ID for each parsed package.
	 */
	private static final AppIdAllocator appIdAllocator;

	static {
		// sInstance is assigned before appService because the service wrapper needs both the
		// instance and a method reference to its initialize; requireNonNull makes a broken order
		// fail at class load.
		sInstance = new GaiaAppManagerService();
		appService = new GaiaService("app", Objects.requireNonNull(sInstance), sInstance::initialize);
		appIdAllocator = new AppIdAllocator();
	}

	/**
	 * Caps concurrent top-level installs at MAX_CONCURRENT_INSTALLS; only installWithPermit
	 * acquires and releases permits.
	 */
	private final Semaphore installPermits = new Semaphore(GaiaHelper.Limits.MAX_CONCURRENT_INSTALLS);
	/**
	 * Marks the thread that holds a permit, so a nested install on the same thread (a related app)
	 * does not ask the semaphore again, which would block if all permits were already taken.
	 */
	private final ThreadLocal<Boolean> holdsPermit = new ThreadLocal<>();
	/**
	 * Latest AppProceedInfo per package name, overwritten by each install, uninstall and user
	 * operation; registerObserver passes the ones still proceeding to a new observer.
	 */
	private final Map<String, AppProceedInfo> proceedInfos = new ConcurrentHashMap<>();
	/**
	 * Monitor objects per package name, created on demand under synchronized(pkgLocks), so each
	 * name keeps one monitor that every thread shares.
	 */
	private final Map<String, Object> pkgLocks = new HashMap<>();
	/**
	 * One progress object per package, reused across installs (doInstall resets it), so callers of
	 * getInstallProgress and updateProgress keep working with the same instance.
	 */
	private final ConcurrentMap<String, GInstallProgress> installProgresses = new ConcurrentHashMap<>();

	private GaiaAppManagerService() {
	}

	/**
	 * Copies one file through FileCompat and maps the running byte count onto the slice
	 * startProgress..endProgress of the overall progress. For example, with start 0.1, end 0.35
	 * and a 1000-byte file, after 400 bytes the progress is 0.25 * 400 / 1000 + 0.1 = 0.2.
	 * targetIsMirror is passed on so FileCompat writes to the mirror side when the install goes
	 * there.
	 */
	private void copyFileWithProgress(final GFile srcFile, final GFile tarFile, final GInstallProgress progress, final float startProgress, final float endProgress, boolean targetIsMirror) throws IOException {
		LogUtils.debugf(TAG, "copy file '%s' to '%s'", srcFile.getAbsolutePath(), tarFile.getAbsolutePath());
		final float range = endProgress - startProgress;
		final long total = srcFile.length();
		FileCompat.copyFile(srcFile, tarFile, new ProgressCallback<Long>() {
			// The callback reports sizes one chunk at a time, so they are summed here to get the
			// total copied so far.
			private long copied = 0;

			@Override
			public void onProgress(Long size) {
				copied += size;
				progress.setProgress(range * copied / total + startProgress);
			}
		}, targetIsMirror);
	}

	/**
	 * Uses the same progress mapping as copyFileWithProgress, but FileCompat.copyToMirror derives
	 * the destination from the source path; it handles files listed in copyFromPaths.
	 */
	private void copyToMirror(GFile srcFile, final GInstallProgress progress, final float startProgress, final float endProgress) throws IOException {
		LogUtils.debugf(TAG, "copy to mirror: %s", srcFile.getAbsolutePath());
		final float range = endProgress - startProgress;
		final long total = srcFile.length();
		FileCompat.copyToMirror(srcFile, new ProgressCallback<Long>() {
			private long copied = 0;

			@Override
			public void onProgress(Long size) {
				copied += size;
				progress.setProgress(range * copied / total + startProgress);
			}
		});
	}

	/**
	 * Mark vuser changes to disk.<br>
	 * Notify observers.
	 * 
	 * @param pkg the {@link PackageSettingG} for creating vuser.
	 */
	private AppProceedInfo createUserForPackageLocked(PackageSettingG pkg, boolean notifyObservers) {
		// Callers hold the package's monitor (createUser does). The new vuser ID comes from
		// GaiaUserManagerService, which is given the IDs the package already has. A null user
		// returns FAIL straight away, without notifying observers and without storing it in
		// proceedInfos.
		LogUtils.debugf(TAG, "createUserForPackageLocked with pkg(%s)", pkg.packageName);
		UserInfoG user = GaiaUserManagerService.getInstance().createUser(pkg.getVuserIds());
		if (user == null) {
			return new AppProceedInfo(11, -1).make(AppProceedInfo.Code.FAIL, "cannot create new admin user");
		}
		int vuserId = user.id;
		AppProceedInfo proceedInfo = new AppProceedInfo(11, vuserId);
		proceedInfo.setApkInfo(new ApkInfo(pkg.packageName, pkg.apkPath, pkg.splitCodePaths));
		// The record is stored before work starts, so an observer registering meanwhile can
		// receive it in its initial list.
		putProceedInfo(pkg.packageName, proceedInfo);
		if (notifyObservers) {
			notifyAppStartProceed(proceedInfo);
		}
		try {
			// For packages installed in the mirror, the helper is started before the user state is
			// changed and saved. Any throw from these steps becomes a FAIL result instead of
			// escaping.
			if (pkg.isInstalledInMirror()) {
				ClientCore.startHelper(true);
			}
			pkg.getUserState(vuserId).setInstalled(true);
			pkg.saveUserStates();
			LogUtils.debugf(TAG, "createUserForPackageLocked saved pkg(%s) with new vuserId(%s) finished", pkg.packageName, vuserId);
			proceedInfo.success();
		} catch (Throwable e) {
			LogUtils.logThrowable(TAG, e);
			proceedInfo.make(AppProceedInfo.Code.FAIL, "Weired fail to create user for package(" + pkg.packageName + "): " + e.getMessage());
		} finally {
			// The finish is broadcast in finally, so observers that were told of the start also
			// get the finish, whether the work succeeded or threw.
			if (notifyObservers) {
				notifyAppFinishProceed(proceedInfo);
			}
		}
		return proceedInfo;
	}

	/**
	 * Remove vuser changes to disk.<br>
	 * Notify observers.
	 * 
	 * @param pkg the {@link PackageSettingG} for removing vuser.
	 */
	private void deleteUserForPackageLocked(PackageSettingG pkg, int vuserId, boolean notifyObservers) {
		// Follows the pattern of createUserForPackageLocked with action code 12: the state for
		// vuserId is dropped, the remaining user states are saved, and the outcome is recorded
		// and, if asked, broadcast.
		LogUtils.debugf(TAG, "deleteUserForPackageLocked with pkg(%s) and vuserId(%s)", pkg.packageName, vuserId);
		AppProceedInfo proceedInfo = new AppProceedInfo(12, vuserId);
		proceedInfo.setApkInfo(new ApkInfo(pkg.packageName, pkg.apkPath, pkg.splitCodePaths));
		putProceedInfo(pkg.packageName, proceedInfo);
		if (notifyObservers) {
			notifyAppStartProceed(proceedInfo);
		}
		try {
			if (pkg.isInstalledInMirror()) {
				ClientCore.startHelper(true);
			}
			pkg.delUserState(vuserId);
			pkg.saveUserStates();
			LogUtils.debugf(TAG, "deleteUserForPackageLocked saved pkg(%s) removed vuserId(%s) finished", pkg.packageName, vuserId);
			proceedInfo.success();
		} catch (Throwable e) {
			LogUtils.logThrowable(TAG, e);
			proceedInfo.make(AppProceedInfo.Code.FAIL, "Weired fail to delete user(" + vuserId + ") for package(" + pkg.packageName + "): " + e.getMessage());
		} finally {
			if (notifyObservers) {
				notifyAppFinishProceed(proceedInfo);
			}
		}
	}

	/**
	 * Reinstall one pkg
	 */
	private AppProceedInfo reinstallPackage(PackageG pkg) {
		// Chooses the install source in order: for framework apps the host system copy, otherwise
		// the host's installed copy of the package, then the recorded source path (copied out of
		// the mirror through the helper, or read directly). Every install it starts goes through
		// installWithPermit with flag 4, so it proceeds even though the package already exists.
		// For non-framework packages with no usable source, the package is marked PACKAGE_DAMAGED
		// and CANCEL is returned.
		PackageSettingG pkgSetting = pkg.mPackageSettingG;
		AppProceedInfo proceedInfo = new AppProceedInfo(2, -1);
		if (SystemAppHelper.isFrameworkApp(pkgSetting.packageName)) {
			// Framework apps have legacy app files deleted rather than migrated, because they are
			// installed again from the system copy right after.
			if (pkgSetting.isNeedMigrate()) {
				// first remove old app-files.
				removeAppFiles(proceedInfo, pkgSetting);
			}
			// build apk info of system-app and do install
			ApkInfo ai = ApkInfo.getApkInfoSys(pkgSetting.packageName);
			if (ai == null) {
				return proceedInfo.make(AppProceedInfo.Code.CANCEL, "framework app is not exist in system");
			}
			return installWithPermit(proceedInfo, ai, ai, 4);
		}
		// Migration rewrites the setting's paths to the current app directory before any source
		// below is read; a false result already carries its error in proceedInfo.
		if (pkgSetting.isNeedMigrate()) {
			try {
				if (!migrateAppToLauncher(proceedInfo, pkgSetting)) {
					return proceedInfo;
				}
			} catch (Throwable e) {
				String msg = "migrateAppToLauncher failed: " + e.getMessage();
				LogUtils.error(TAG, msg, e);
				return proceedInfo.make(AppProceedInfo.Code.FAIL, msg);
			}
		}

		// build needed apk info before deleting
		PackageManager pm = ClientManager.get().getPackageManager();
		// A package missing on the host is not an error here; gpi stays null and the stored source
		// path is tried instead.
		PackageInfo gpi = null;
		try {
			gpi = pm.getPackageInfo(pkgSetting.packageName, 0);
		} catch (PackageManager.NameNotFoundException e1) {
		}
		ApkInfo sysAi;
		if (gpi != null) {
			String sysSourcePath = PkgUtils.getSourcePath(gpi.applicationInfo);
			boolean sysSplitApk = PkgUtils.isSplitPackage(gpi);
			sysAi = new ApkInfo(pkgSetting.packageName, sysSourcePath, sysSplitApk);
		} else {
			sysAi = null;
		}

		// The same ApkInfo object is passed as both source and system copy. That identity is one
		// of the conditions parsePackageForInstall needs before it will use the system files.
		if (sysAi != null) {
			return installWithPermit(proceedInfo, sysAi, sysAi, 4);
		}

		if (pkgSetting.srcPath != null && new GFile(pkgSetting.srcPath).isAvailable()) {
			GFile srcFile = new GFile(pkgSetting.srcPath);
			// A mirror source can only be read through the helper. Without the helper installed
			// this branch does nothing, and the package falls through to being marked damaged
			// below.
			if (srcFile.isMirror()) {
				if (ClientManager.get().isPackageInstalled(GaiaHelper.HELPER_PACKAGE)) {
					ClientCore.startHelper(false);
					GFile srcInstallTmpDir = new GFile(getInstallTmpDir(), pkgSetting.packageName);
					// The per-package temp directory doubles as a marker: if it already exists,
					// another reinstall of this package is copying, so this one cancels.
					// initialize deletes the whole temp root, which clears markers left by an
					// earlier run.
					if (srcInstallTmpDir.exists()) {
						String msg = "another reinstall thread is running for pkg(" + pkgSetting.packageName + ")";
						return proceedInfo.make(AppProceedInfo.Code.CANCEL, msg);
					}
					try {
						FileUtils.createDir(srcInstallTmpDir);
					} catch (IOException e) {
						String msg = "create tmpApkDir(" + srcInstallTmpDir.getAbsolutePath() + ") failed: "
								+ e.getMessage();
						LogUtils.error(TAG, msg, e);
						return proceedInfo.make(AppProceedInfo.Code.FILE_OP_ERROR, msg);
					}
					try {
						LinkedList<String> splitApkPaths = new LinkedList<>();
						String baseApkPath = null;
						// Every .apk in the app directory is collected, base included, and
						// baseApkPath is the one named exactly base.apk. For example,
						// appPath/base.apk plus appPath/split_x.apk gives two files to copy and
						// one base.
						for (String fn : FileCompat.list(new GFile(pkgSetting.appPath), true)) {
							if (fn.endsWith(".apk")) {
								String fp = new File(pkgSetting.appPath, fn).getAbsolutePath();
								splitApkPaths.add(fp);
								if (fp.endsWith(File.separator + "base.apk")) {
									baseApkPath = fp;
								}
							}
						}
						if (baseApkPath != null && splitApkPaths.size() > 0) {
							try {
								for (String splitApkPath : splitApkPaths) {
									String fileName = new File(splitApkPath).getName();
									String splitApkPathRedir = new File(srcInstallTmpDir, fileName).getAbsolutePath();
									// Each file is copied out of the mirror through the mirror
									// provider into the temp directory, with no progress callback.
									FileCompat.copyVia(Gaia32bit64bitProvider.MIRROR_URI, new GFile(splitApkPath), new GFile(splitApkPathRedir), null);
								}
								GFile baseApkFile = new GFile(srcInstallTmpDir, "base.apk");
								ApkInfo ai = ApkInfo.getApkInfo(baseApkFile.getAbsolutePath());
								if (ai != null) {
									// set ai.apkPathOrig for deleting old apk
									// files correctly.
									ai.apkPathOrig = baseApkPath;
									// The install reads the temp copy. apkPathOrig makes
									// isCurrentApk treat the installed base.apk as the current
									// apk, so parsePackageForInstall keeps it and its splits
									// instead of deleting them as old files.
									return installWithPermit(proceedInfo, ai, sysAi, 4);
								}
							} catch (IOException e) {
								// falls through to marking the package as damaged
							}
						}
					} catch (Throwable e) {
						return proceedInfo.make(AppProceedInfo.Code.FAIL, "reinstall failed: " + e.getMessage());
					} finally {
						// The temp copies and the marker directory are removed after the install
						// returns, fails or throws.
						FileUtils.deleteRecursively(srcInstallTmpDir);
					}
				}
			} else if (srcFile.exists() && srcFile.canRead()) {
				// A readable non-mirror source is parsed in place, and splitApk is set from its
				// path before installing.
				ApkInfo ai = ApkInfo.getApkInfo(srcFile.getAbsolutePath());
				if (ai != null) {
					ai.splitApk = PkgUtils.isSplitApkPath(ai.apkPath);
					return installWithPermit(proceedInfo, ai, sysAi, 4);
				}
			}

			// Every source has failed by this point. The stale source paths are dropped so that
			// later reinstalls do not try them again.
			String msg = ClientManager.get().getString(R.string.package_damaged);
			pkgSetting.srcPath = null;
			pkgSetting.splitSrcPaths = null;

			PackageManagerG.getInstance().setPackageState(pkg, PackageG.StateCode.PACKAGE_DAMAGED, msg);

			if (sysAi != null) {
				return installWithPermit(proceedInfo, sysAi, sysAi, 4);
			}
			return proceedInfo.make(AppProceedInfo.Code.CANCEL, msg);
		}

		String msg = ClientManager.get().getString(R.string.package_damaged);
		PackageManagerG.getInstance().setPackageState(pkg, PackageG.StateCode.PACKAGE_DAMAGED, msg);
		return proceedInfo.make(AppProceedInfo.Code.CANCEL, msg);
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @return the singleton.
	 */
	public static GaiaAppManagerService getInstance() {
		return sInstance;
	}

	public static IGaiaService getAppService() {
		return appService;
	}

	/**
	 * Root of the per-package temp directories used by reinstallPackage; initialize deletes it on
	 * start.
	 */
	private GFile getInstallTmpDir() {
		return new GFile(OsUtils.getInstallRoot(), ".install.tmp");
	}

	/**
	 * Get the {@link PackageG} with the given package name.
	 * 
	 * @param pkgName package name.
	 * @return the {@link PackageG}.
	 */
	private PackageG getPackageLocked(String pkgName) {
		// Takes the read lock itself, so callers need not hold packageLock; an unknown name gives
		// null.
		Lock lock = packageLock.readLock();
		lock.lock();
		try {
			return packages.get(pkgName);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Performs the same read-locked lookup as getPackageLocked.
	 */
	private PackageG findPackage(String pkgName) {
		Lock lock = packageLock.readLock();
		lock.lock();
		try {
			return packages.get(pkgName);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the monitor for a package name, creating it under synchronized(pkgLocks) so two
	 * threads asking for a new name get the same object. Installs, related-app installs,
	 * uninstall, createUser and deleteUser all synchronize on it, so those operations on one
	 * package run one at a time.
	 */
	private Object getPkgLock(String pkgName) {
		Object pkgLock;
		synchronized (pkgLocks) {
			pkgLock = pkgLocks.get(pkgName);
			if (null == pkgLock) {
				pkgLock = new Object();
				pkgLocks.put(pkgName, pkgLock);
			}
		}
		return pkgLock;
	}

	/**
	 * Install package, limiting the number of concurrent installations.
	 * 
	 * @return install result.
	 */
	private AppProceedInfo installWithPermit(AppProceedInfo proceedInfo, ApkInfo apkInfo, ApkInfo systemApkInfo, int installFlags) {
		// The semaphore limits how many installs run at once to MAX_CONCURRENT_INSTALLS. The
		// per-package lock is taken after it, so two installs of one package run one after the
		// other. An install nested in one that holds a permit (a related app) takes no second one.
		final boolean nested = holdsPermit.get() != null;
		try {
			if (!nested) {
				installPermits.acquire();
			}
		} catch (InterruptedException e1) {
			// An interrupt while waiting returns PROCESS_INTERRUPTED, leaving holdsPermit and the
			// semaphore untouched.
			return proceedInfo.make(AppProceedInfo.Code.PROCESS_INTERRUPTED, "process was interrupted");
		}
		// Set even for nested calls, but only the outermost call (nested false) clears it and
		// releases, so each acquire is matched by exactly one release.
		holdsPermit.set(Boolean.TRUE);
		try {
			// The monitor is taken after the permit, so a thread waiting for a busy package still
			// occupies one permit while it waits.
			synchronized (getPkgLock(apkInfo.pkgName)) {
				return doInstall(proceedInfo, apkInfo, systemApkInfo, installFlags);
			}
		} finally {
			if (!nested) {
				holdsPermit.remove();
				installPermits.release();
			}
		}
	}

	/**
	 * Runs with the package monitor held. It first decides whether the install may proceed at all,
	 * then builds and runs a session and returns that session's proceedInfo. Any throw out of
	 * installAppLocked becomes a FAIL through session.fail and is reported to ErrorReporter.
	 */
	private AppProceedInfo doInstall(AppProceedInfo proceedInfo, ApkInfo apkInfo, ApkInfo systemApkInfo, int installFlags) {
		apkInfo.ensureCached();
		proceedInfo.setApkInfo(apkInfo);
		// computeInstallFlags ORs in 0x10 on every call, so hasFlag(16) is true in every session.
		installFlags = computeInstallFlags(apkInfo, installFlags);
		PackageG oldPkg = getPackageLocked(apkInfo.pkgName);
		// Action 1 is recorded for a package not in the map yet, action 2 for one already present.
		if (null == oldPkg) {
			proceedInfo.action = 1;
		} else {
			proceedInfo.action = 2;

			if (!oldPkg.packageName.equals(apkInfo.pkgName)) {
				String msg = ClientManager.get().getString(R.string.package_name_mismatch, oldPkg.packageName, apkInfo.pkgName, apkInfo.apkPath);
				return proceedInfo.make(AppProceedInfo.Code.FAIL, msg);
			}
			// flag 4: proceed even if the package already exists; flag 2: terminate if it exists
			if (oldPkg.isRightState() && (installFlags & 4) == 0) {
				if ((installFlags & 2) != 0) {
					return proceedInfo.make(AppProceedInfo.Code.CANCEL, "cancel updating due to TERMINATE_IF_EXIST");
				}
				// Version gate: when the old package is in right state and flag 4 is clear, an APK
				// with an equal or older version (compareVersion >= 0, e.g. old 5 against new 5)
				// ends with UPDATE_NO_NEED. An old package not in right state skips these checks
				// and is simply reinstalled.
				if (oldPkg.compareVersion(apkInfo.getPackageInfo()) >= 0) {
					return proceedInfo.make(AppProceedInfo.Code.UPDATE_NO_NEED, "cancel updating due to version not newer");
				}
			}
		}

		putProceedInfo(apkInfo.pkgName, proceedInfo);
		GInstallProgress progress = installProgresses.get(apkInfo.pkgName);
		if (null == progress) {
			progress = new GInstallProgress();
			progress.setPkgName(apkInfo.pkgName);
			installProgresses.put(apkInfo.pkgName, progress);
		} else {
			progress.reset();
		}
		InstallSession installSession = new InstallSession(apkInfo, systemApkInfo, installFlags, proceedInfo, progress, this, oldPkg);
		// A healthy old package is flagged INSTALL_ERROR with the installing message while the
		// install runs; savePackageState later stores a fresh package object in the default state.
		if (oldPkg != null && oldPkg.isRightState()) {
			String msg = ClientManager.get().getString(R.string.installing, oldPkg.packageName);
			PackageManagerG.getInstance().setPackageState(oldPkg, PackageG.StateCode.INSTALL_ERROR, msg);
		}
		try {
			installAppLocked(installSession, true);
		} catch (Throwable e) {
			String msg = ClientManager.get().getString(R.string.install_failed, installSession.apkInfo.pkgName) + e.getMessage();
			installSession.fail(AppProceedInfo.Code.FAIL, msg);
			LogUtils.error(TAG, msg, e);

			ErrorReporter.getInstance().reportError(e, apkInfo.pkgName, ClientManager.get().getProcessName(), "INSTALL_FAILED", null);
		}
		return installSession.proceedInfo;
	}

	/**
	 * Install package.
	 * <p>
	 * Must hold lock while executing!
	 * 
	 * @param session
	 * @param notify if or not notify observers.
	 */
	private void installAppLocked(InstallSession session, boolean notify) {
		// Runs the install as fixed steps, each owning a slice of progress: parse 0–0.1, copy
		// 0.1–0.35, libraries 0.35–0.4, oat 0.4–0.9, save 0.9–0.95. A step ends the session by
		// calling session.fail, and the isProceedEnded check after each step stops the rest. Only
		// a full run reaches succeed and the PACKAGE_ADDED broadcast.
		session.startProceed("installAppLocked performance", 0, notify);

		session.progress.setProgresses(0f, 0.1f, 20000, true);

		LogUtils.debugParts(TAG, "installAppLocked path: ", session.apkInfo.apkPath, " preferUseSystem:",
				session.hasFlag(16));

		// parse package ApkInfo
		parsePackageForInstall(session);
		if (session.isProceedEnded()) {
			return;
		}
		LogUtils.debugf(TAG, "pkg:%s versionName:%s versionCode:%s", session.parsedPackage.packageName,
				session.parsedPackage.mVersionName, session.parsedPackage.mVersionCode);
		session.logStep("install(" + session.apkInfo.pkgName + ") prepare OK using: ");
		session.progress.setProgresses(0.1f, 0.35f, 0, true);

		copyPackageFiles(session, 0.1f, 0.35f);
		if (session.isProceedEnded()) {
			return;
		}
		session.logStep("install(" + session.apkInfo.pkgName + ") copy files OK using: ");
		session.progress.setProgresses(0.35f, 0.4f, 10000, true);

		copyLibraries(session);
		if (session.isProceedEnded()) {
			return;
		}
		session.logStep("install(" + session.apkInfo.pkgName + ") copy libraries OK using: ");
		// The oat estimate scales with dex bytes but has a floor. For example, 12,000,000 bytes
		// give 20,000, which is raised to 60000, while 120,000,000 bytes give 200,000.
		long estimatedTime = session.totalDexBytes / 600;
		if (estimatedTime < 60000) {
			estimatedTime = 60000;
		}
		session.progress.setProgresses(0.4f, 0.9f, estimatedTime, true);

		generateOatFiles(session);
		if (session.isProceedEnded()) {
			return;
		}
		session.logStep("install(" + session.apkInfo.pkgName + ") generate oat-files OK using: ");
		session.progress.setProgresses(0.9f, 0.95f, 10000, true);

		savePackageState(session);
		if (session.isProceedEnded()) {
			return;
		}
		session.logStep("install(" + session.apkInfo.pkgName + ") save package OK using: ");
		session.progress.setProgresses(1f, 1f, 0, true);
		session.succeed();

		// Sent only after succeed, so guests hear of the package once it has been saved.
		sendPackageAdded(session.apkInfo.pkgName);
	}

	/**
	 * Installs a package that another one depends on, on the thread already running the outer
	 * install. A known package is reinstalled, and reinstallPackage reuses the outer permit
	 * through holdsPermit. An unknown one is installed from the host system copy with action code
	 * 1.
	 */
	private AppProceedInfo installRelatedApp(final String pkgName, int flags) {
		PackageG pkg = findPackage(pkgName);
		if (null != pkg) {
			return reinstallPackage(pkg);
		}
		AppProceedInfo proceedInfo = new AppProceedInfo(1, -1);
		ApkInfo apkInfo = ApkInfo.getApkInfoSys(pkgName);
		if (null == apkInfo) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "package(" + pkgName + ") not exist in system");
		}
		// This takes only the per-package lock and no permit, because it runs inside an install
		// that already holds one; reinstallPackage above reuses that permit too.
		synchronized (getPkgLock(pkgName)) {
			return doInstall(proceedInfo, apkInfo, apkInfo, flags);
		}
	}

	/**
	 * Load the installed packages, with this service receiving the results.
	 */
	private void scanApps() {
		LogUtils.debug(TAG, "scanApps start ");

		packageManager.loadPackages(this);

		LogUtils.debug(TAG, "scanApps over ");
	}

	/**
	 * Remove app-files.
	 * 
	 * @return always true
	 */
	private boolean removeAppFiles(AppProceedInfo proceedInfo, PackageSettingG pkgSetting) {
		// Deletes the legacy app directory quietly; no error is reported and the result is true.
		FileCompat.deleteQuietly(OsUtils.getAppDir(pkgSetting.packageName).toLegacy());
		return true;
	}

	/**
	 * Move app-files from launcher 's installation directory.
	 * 
	 * @return true on success, false with the failure recorded in proceedInfo
	 */
	private boolean migrateAppToLauncher(AppProceedInfo proceedInfo, PackageSettingG pkgSetting) {
		try {
			// Moves the legacy app directory out of the mirror first. Then it rewrites appPath,
			// apkPath, libPath, the split paths and the dex paths with PathUtils.replacePrefix,
			// from the legacy directory to its current counterpart. Settings are saved only after
			// all paths are rewritten.
			GFile oldAppPath = OsUtils.getAppDir(pkgSetting.packageName).toLegacy();
			FileCompat.moveFromMirror(oldAppPath, null);
			String oldDir = oldAppPath.getAbsolutePath();
			String newDir = oldAppPath.toCurrent().getAbsolutePath();
			// Checked before apkPath is rewritten: if srcPath pointed at the installed apk it
			// follows the apk to its new path, otherwise it keeps pointing at the outside source.
			boolean useSrcAsApk = pkgSetting.srcPath != null && new File(pkgSetting.srcPath).equals(new File(pkgSetting.apkPath));
			pkgSetting.appPath = PathUtils.replacePrefix(pkgSetting.appPath, oldDir, newDir);
			pkgSetting.apkPath = PathUtils.replacePrefix(pkgSetting.apkPath, oldDir, newDir);
			pkgSetting.libPath = PathUtils.replacePrefix(pkgSetting.libPath, oldDir, newDir);
			if (useSrcAsApk) {
				pkgSetting.srcPath = pkgSetting.apkPath;
			}
			PathUtils.replacePrefixes(pkgSetting.splitCodePaths, oldDir, newDir);
			PathUtils.replacePrefixes(pkgSetting.dexFilePaths, oldDir, newDir);
			LogUtils.debug(TAG, "migrateAppToLauncher ps.appPath: " + pkgSetting.appPath);
			LogUtils.debug(TAG, "migrateAppToLauncher ps.apkPath: " + pkgSetting.apkPath);
			LogUtils.debug(TAG, "migrateAppToLauncher ps.libPath: " + pkgSetting.libPath);
			LogUtils.debugArray(TAG, "migrateAppToLauncher ps.splitCodePaths: ", pkgSetting.splitCodePaths);
			LogUtils.debugArray(TAG, "migrateAppToLauncher ps.dexFilePaths: ", pkgSetting.dexFilePaths);
			PackageManagerG.getInstance().saveSettings();
			return true;
		} catch (IOException e) {
			// A full disk gets its own DISK_NO_SPACE code, and any other IOException becomes
			// FILE_OP_ERROR; either way the caller gets false and reads the error from
			// proceedInfo.
			if (e instanceof DiskNoSpaceException) {
				String msg = ClientManager.get().getString(R.string.disk_no_space);
				LogUtils.error(TAG, msg, e);
				proceedInfo.make(AppProceedInfo.Code.DISK_NO_SPACE, msg);
				return false;
			}
			String msg = "migrate apk-files for package(" + pkgSetting.packageName + ") failed: " + e.getMessage();
			LogUtils.error(TAG, msg, e);
			proceedInfo.make(AppProceedInfo.Code.FILE_OP_ERROR, msg);
			return false;
		}
	}

	/**
	 * Remove the old data-files of the package.
	 * 
	 * @return always true
	 */
	private boolean deleteDataFiles(AppProceedInfo proceedInfo, PackageSettingG pkgSetting) {
		// Clears only user 0's legacy data, external data and obb directories, ignoring failures.
		GFile oldDataDir = OsUtils.getDataDir(0, pkgSetting.packageName).toLegacy();
		GFile oldExternalDataDir = OsUtils.getExternalDataDir(0, pkgSetting.packageName).toLegacy();
		GFile oldObbDir = OsUtils.getObbDir(0, pkgSetting.packageName).toLegacy();
		FileCompat.deleteQuietly(oldDataDir);
		FileCompat.deleteQuietly(oldExternalDataDir);
		FileCompat.deleteQuietly(oldObbDir);
		return true;
	}

	/**
	 * Move data-files from launcher 's part of launcher's data directory.
	 * 
	 * @return true on success, false with the failure recorded in proceedInfo
	 */
	private boolean migrateDataToLauncher(AppProceedInfo proceedInfo, PackageSettingG pkgSetting) {
		try {
			// Moves user 0's three legacy data directories out of the mirror. Then dataPath is
			// rewritten from the legacy data directory to its current counterpart and settings are
			// saved.
			GFile oldDataDir = OsUtils.getDataDir(0, pkgSetting.packageName).toLegacy();
			GFile oldExternalDataDir = OsUtils.getExternalDataDir(0, pkgSetting.packageName).toLegacy();
			GFile oldObbDir = OsUtils.getObbDir(0, pkgSetting.packageName).toLegacy();
			FileCompat.moveFromMirror(oldDataDir, null);
			FileCompat.moveFromMirror(oldExternalDataDir, null);
			FileCompat.moveFromMirror(oldObbDir, null);
			String oldDir = oldDataDir.getAbsolutePath();
			String newDir = oldDataDir.toCurrent().getAbsolutePath();
			pkgSetting.dataPath = PathUtils.replacePrefix(pkgSetting.dataPath, oldDir, newDir);
			LogUtils.debug(TAG, "migrateDataToLauncher ps.dataPath: " + pkgSetting.dataPath);
			PackageManagerG.getInstance().saveSettings();
			return true;
		} catch (IOException e) {
			if (e instanceof DiskNoSpaceException) {
				String msg = ClientManager.get().getString(R.string.disk_no_space);
				LogUtils.error(TAG, msg, e);
				proceedInfo.make(AppProceedInfo.Code.DISK_NO_SPACE, msg);
				return false;
			}
			String msg = "migrate data-files for package(" + pkgSetting.packageName + ") failed: " + e.getMessage();
			LogUtils.error(TAG, msg, e);
			proceedInfo.make(AppProceedInfo.Code.FILE_OP_ERROR, msg);
			return false;
		}
	}

	/**
	 * Broadcasts run under the write lock because RemoteCallbackList allows only one
	 * beginBroadcast at a time. registerObserver takes the same lock, so a new observer gets no
	 * event before its initial list. Items are walked from the last index down, and a
	 * RemoteException from one observer is logged while the others still get the call.
	 */
	private void notifyAppAdded(PackageG pkg) {
		LogUtils.infof(TAG, "notifyAppAdded: %s", pkg.packageName);
		// Callers such as onLivePackageAdded already hold this write lock; ReentrantReadWriteLock
		// lets the same thread take it again.
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			int i = observers.beginBroadcast();
			while(--i >= 0) {
				AppObserver observer = observers.getBroadcastItem(i);
				try {
					observer.onAppAdded(pkg.getAppInfo());
				} catch (RemoteException e) {
					LogUtils.logThrowable(TAG, e);
				}
			}
			observers.finishBroadcast();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Uses the same broadcast pattern as notifyAppAdded, delivering onFinishProceed with the
	 * result record.
	 */
	private void notifyAppFinishProceed(AppProceedInfo proceedInfo) {
		LogUtils.infof(TAG, "notifyAppFinishProceed: %s", proceedInfo);
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			int i = observers.beginBroadcast();
			while(--i >= 0) {
				AppObserver observer = observers.getBroadcastItem(i);
				try {
					observer.onFinishProceed(proceedInfo);
				} catch (RemoteException e) {
					LogUtils.logThrowable(TAG, e);
				}
			}
			observers.finishBroadcast();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Uses the same broadcast pattern, delivering onAppRemoved with the package name.
	 */
	private void notifyAppRemoved(String pkgName) {
		LogUtils.infof(TAG, "notifyAppRemoved: %s", pkgName);
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			int i = observers.beginBroadcast();
			while(--i >= 0) {
				AppObserver observer = observers.getBroadcastItem(i);
				try {
					observer.onAppRemoved(pkgName);
				} catch (RemoteException e) {
					LogUtils.logThrowable(TAG, e);
				}
			}
			observers.finishBroadcast();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Uses the same broadcast pattern, delivering onAppReplaced with the package's current app
	 * info.
	 */
	private void notifyAppReplaced(PackageG pkg) {
		LogUtils.infof(TAG, "notifyAppReplaced: %s", pkg.packageName);
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			int i = observers.beginBroadcast();
			while(--i >= 0) {
				AppObserver observer = observers.getBroadcastItem(i);
				try {
					observer.onAppReplaced(pkg.getAppInfo());
				} catch (RemoteException e) {
					LogUtils.logThrowable(TAG, e);
				}
			}
			observers.finishBroadcast();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Uses the same broadcast pattern, delivering onStartProceed; fail and succeed later pair it
	 * with a finish when the start was sent.
	 */
	private void notifyAppStartProceed(AppProceedInfo proceedInfo) {
		LogUtils.infof(TAG, "notifyAppStartProceed: %s", proceedInfo);
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			int i = observers.beginBroadcast();
			while(--i >= 0) {
				AppObserver observer = observers.getBroadcastItem(i);
				try {
					observer.onStartProceed(proceedInfo);
				} catch (RemoteException e) {
					LogUtils.logThrowable(TAG, e);
				}
			}
			observers.finishBroadcast();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs reinstallPackage on the shared executor and drops the returned AppProceedInfo, so
	 * results show only through package state, observers and logs.
	 */
	private void reinstallInBackground(final PackageG pkg) {
		AsyncTasks.getInstance().getExecutor().execute(() -> reinstallPackage(pkg));
	}

	/**
	 * True when the APK has a lib directory for the primary ABI and, if a secondary ABI exists,
	 * one for that too.
	 */
	private boolean abiMatchesLibraries(DexClasses supportedAbis, ABIHelper abiHelper) {
		return supportedAbis.hasLibDir(abiHelper.getPrimaryAbiDirName()) && (abiHelper.getSecondaryAbi() == null || supportedAbis.hasLibDir(abiHelper.getSecondaryAbiDirName()));
	}

	private void sendPackageAdded(String pkgName) {
		// Sends the standard PACKAGE_ADDED intent, with a package: data URI, to every vuser
		// through the guest activity manager.
		Intent broadcast = new Intent("android.intent.action.PACKAGE_ADDED");
		broadcast.setData(Uri.parse("package:" + pkgName));
		GuestActivityManagerService.getInstance().broadcastIntentForUser(broadcast, GaiaUserHandle.VUSER_ALL);
	}

	private void sendPackageRemoved(String pkgName) {
		Intent broadcast = new Intent("android.intent.action.PACKAGE_REMOVED");
		broadcast.setData(Uri.parse("package:" + pkgName));
		GuestActivityManagerService.getInstance().broadcastIntentForUser(broadcast, GaiaUserHandle.VUSER_ALL);
	}

	/**
	 * The order matters. App IDs are loaded before any package is scanned, and the install temp
	 * root is wiped so stale reinstall markers cannot cancel reinstalls. The user and library
	 * services are readied and leftover guest processes are cleaned, and only then are packages
	 * scanned into the map.
	 */
	private void initialize() {
		Context context = ClientManager.get().getContext();
		appIdAllocator.load();
		try {
			FileUtils.deleteRecursively(getInstallTmpDir());// ignore error
		} catch (Throwable e) {
		}
		GaiaUserManagerService.getServiceHolder().ensureInitialized();
		GaiaLibraryManager.getServiceHolder().ensureInitialized();

		GuestProcessHelper.cleanUp(context);
		scanApps();
	}

	private void uninstallPackageLocked(PackageSettingG pkgSetting, boolean notifyObservers) {
		// Uses action code 3 and the same record, notify and finally pattern as the user methods.
		// PACKAGE_REMOVED is broadcast only when removePackage returned without throwing.
		LogUtils.debugf(TAG, "uninstallPackageLocked with pkg(%s)", pkgSetting.packageName);
		AppProceedInfo proceedInfo = new AppProceedInfo(3, -1);
		proceedInfo.setApkInfo(new ApkInfo(pkgSetting.packageName, pkgSetting.apkPath, pkgSetting.splitCodePaths));
		putProceedInfo(pkgSetting.packageName, proceedInfo);
		if (notifyObservers) {
			notifyAppStartProceed(proceedInfo);
		}
		try {
			if (pkgSetting.isInstalledInMirror()) {
				ClientCore.startHelper(true);
			}
			packageManager.removePackage(pkgSetting.packageName);
			LogUtils.debugf(TAG, "uninstallPackageLocked saved pkg(%s) finished", pkgSetting.packageName);
			sendPackageRemoved(pkgSetting.packageName);
			proceedInfo.success();
		} catch (Throwable e) {
			LogUtils.logThrowable(TAG, e);
			proceedInfo.make(AppProceedInfo.Code.FAIL, "Weired fail to uninstall package(" + pkgSetting.packageName + "): " + e.getMessage());
		} finally {
			if (notifyObservers) {
				notifyAppFinishProceed(proceedInfo);
			}
		}
	}

	/**
	 * Overwrites any earlier record for the package, so only the latest operation is kept.
	 */
	private void putProceedInfo(String pkgName, AppProceedInfo proceedInfo) {
		proceedInfos.put(pkgName, proceedInfo);
	}

	/**
	 * Calls ensureInitialized on the service wrapper built with initialize as its init action.
	 */
	private static void ensureStarted() {
		getAppService().ensureInitialized();
	}

	// 0x10: prefer using the system copy; 0x20: skip collecting dex files for optimization
	private int computeInstallFlags(ApkInfo apkInfo, int installFlags) {
		// Set unconditionally, so every install prefers the system copy; parsePackageForInstall
		// still checks identity and ABI before actually using it.
		installFlags |= 0x10;
		// Dex collection is skipped only in debuggable builds that also ask for dexopt to be
		// skipped.
		if (BuildEnv.isDebuggable() && BuildEnv.isDexOptSkipped()) {
			installFlags |= 0x20;
		}
		return installFlags;
	}

	/**
	 * Picks which provider side, 32- or 64-bit, runs the install. A system app gets URI_64BIT in a
	 * 32-bit build, or when helper ABIs are known and the helper is installed, and URI_32BIT
	 * otherwise. Other apps keep the host's own bitness when the normalized ABI list contains a
	 * matching ABI, and get the other side otherwise.
	 */
	@NonNull
	private Uri chooseProviderUri(String pkgName, String[] instructionSets) {
		if (SystemAppHelper.isSystemApp(pkgName)) {
			if (GaiaHelper.IS_32BIT) {
				return Gaia32bit64bitProvider.URI_64BIT;
			}
			if (NativeLibraryHelperCompat.helperAbis != null
					&& ClientManager.get().isPackageInstalled(GaiaHelper.HELPER_PACKAGE)) {
				return Gaia32bit64bitProvider.URI_64BIT;
			}
			return Gaia32bit64bitProvider.URI_32BIT;
		}


		instructionSets = NativeLibraryHelperCompat.normalizeAbis(instructionSets);
		if (GaiaHelper.IS_32BIT) {
			return NativeLibraryHelperCompat.contains32BitAbi(instructionSets) ?
					Gaia32bit64bitProvider.URI_32BIT : Gaia32bit64bitProvider.URI_64BIT;
		}
		return NativeLibraryHelperCompat.contains64BitAbi(instructionSets) ?
				Gaia32bit64bitProvider.URI_64BIT : Gaia32bit64bitProvider.URI_32BIT;
	}

	/**
	 * Copies the planned files in two loops: copyFromPaths into the mirror, then copyTargets to
	 * their install paths with mode 0755. parsePackageForInstall fills at most one of the two
	 * lists, so each loop spreads its files over the whole range by size. With 300 bytes in files
	 * of 100 and 200 over 0.1..0.35, the slices are 0.1–0.183 and 0.183–0.35. On success srcPath
	 * moves to the installed apk.
	 */
	private void copyPackageFiles(InstallSession session, final float startProgress, final float endProgress) {
		float allRange = endProgress - startProgress;
		long totalCopied = 0;
		for (String fn : session.copyFromPaths) {
			GFile srcFile = new GFile(fn);
			final long thisSize = srcFile.length();
			float thisProgressStart = startProgress + allRange * totalCopied / session.totalCopyBytes;
			float thisProgressEnd = startProgress + allRange * (totalCopied + thisSize) / session.totalCopyBytes;
			try {
				copyToMirror(srcFile, session.progress, thisProgressStart, thisProgressEnd);
				totalCopied += thisSize;
			} catch (IOException e) {
				// The mirror copy of this source is removed so no partial file is left there
				// before the session fails.
				FileCompat.delete(srcFile.toMirror(), true);
				if (e instanceof DiskNoSpaceException) {
					String msg = ClientManager.get().getString(R.string.disk_no_space);
					LogUtils.error(TAG, msg, e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
				} else {
					LogUtils.error(TAG, "Unable to copy the package file to mirror.", e);
					session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to copy the package file to mirror.");
				}
				return;
			}

		}

		// Reset because the second loop is an alternative to the first, not a continuation sharing
		// one range.
		totalCopied = 0;
		for (Entry<String, String> entry : session.copyTargets.entrySet()) {
			GFile srcFile = new GFile(entry.getKey());
			GFile tarFile = new GFile(entry.getValue());
			final long thisSize = srcFile.length();
			float thisProgressStart = startProgress + allRange * totalCopied / session.totalCopyBytes;
			float thisProgressEnd = startProgress + allRange * (totalCopied + thisSize) / session.totalCopyBytes;
			try {
				copyFileWithProgress(srcFile, tarFile, session.progress, thisProgressStart, thisProgressEnd, session.installToMirror);
				// fix permission here
				FileCompat.chmod(tarFile, 0755, false, session.installToMirror);
				totalCopied += thisSize;
			} catch (IOException e) {
				// The base install apk is deleted whichever file failed, then the session ends.
				FileCompat.delete(session.installApkFile, session.installToMirror);
				if (e instanceof DiskNoSpaceException) {
					String msg = ClientManager.get().getString(R.string.disk_no_space);
					LogUtils.error(TAG, msg, e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
				} else {
					LogUtils.error(TAG, "Unable to copy the package file.", e);
					session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to copy the package file.");
				}
				return;
			}
		}

		session.updateSrcPaths();
		LogUtils.infof(TAG, "srcPath: %s", session.packageSetting.srcPath);
	}

	/**
	 * Native libraries are copied only when the system copy is not used; the copy runs as
	 * ChkInstallCopyLibraries through the chosen provider.
	 */
	private void copyLibraries(final InstallSession session) {
		if (!session.useSystem) {
			ChkInstallCopyLibraries.exec(session);
		}
	}

	/**
	 * Compiles each dex path in order for the primary ABI only. The first failure fails the
	 * session with OAT_GEN_FAIL, reports the oat path under odex-path, and stops. An empty
	 * dexPaths (system copy used, or flag 32) does nothing.
	 */
	private void generateOatFiles(final InstallSession session) {
		String realInstructionSet = session.abiHelper.getPrimaryAbi();
		for (String srcPackagePath : session.dexPaths) {
			final File pkg = new File(srcPackagePath);
			String oatFn = OatUtils.getOatPath(pkg, session.parsedPackage.packageName, realInstructionSet);
			boolean fail = false;
			try {
				OatUtils.generateOat(pkg, oatFn, realInstructionSet, session.installToMirror);
			} catch (Throwable e) {
				fail = true;
				String msg = "generate optimized file(" + oatFn + ") failed: " + e.getMessage();
				LogUtils.error(TAG, msg, e);
				session.fail(AppProceedInfo.Code.OAT_GEN_FAIL, "Generate optimized apk failed.");
				Bundle bundle = new Bundle();
				bundle.putString("odex-path", oatFn);
				ErrorReporter.getInstance().reportError(e, session.parsedPackage.packageName, "supervisor", "INSTALL",
						bundle);
			}
			if (fail) {
				return;
			}
		}
	}

	/**
	 * Checks and prepares everything the later steps need and fills the session's copy and dex
	 * plans, removing old files along the way. The order is: parse and validate, pick ABI and
	 * provider, move or clear old data, delete old apk, lib and oat files, lay out directories,
	 * decide on system files, plan copies and dex work, install libraries, then related apps. Each
	 * failure calls session.fail and returns, and installAppLocked sees it through isProceedEnded.
	 */
	private void parsePackageForInstall(InstallSession session) {
		PackageG pkgInfo;

		// Cleared first, so a parse failure on a new install gives fail no package to persist and
		// only the proceed result is set.
		session.parsedPackage = null;
		try {
			pkgInfo = PackageParserG.parsePackage(session.apkInfo);
			session.parsedPackage = pkgInfo;
		} catch (Throwable e) {
			String msg = ClientManager.get().getString(R.string.apk_parse_failed) + ": " + e.getMessage();
			// clearSrcPaths drops srcPath only when it points at this very APK, so the unparseable
			// source is not tried again.
			session.clearSrcPaths();
			session.fail(AppProceedInfo.Code.APK_INVALID, msg);
			LogUtils.error(TAG, msg, e);
			return;
		}
		if (null == pkgInfo || null == pkgInfo.packageName) {
			String msg = ClientManager.get().getString(R.string.apk_parse_failed);
			session.clearSrcPaths();
			session.fail(AppProceedInfo.Code.APK_INVALID, msg);
			return;
		}

		// if the old package and the current parsed package are different, install details may be mismatch.
		if (session.oldPackage != null && !pkgInfo.packageName.equals(session.apkInfo.pkgName)) {
			String msg = ClientManager.get().getString(R.string.package_name_mismatch, session.parsedPackage.packageName, session.apkInfo.pkgName,
					session.apkInfo.apkPath);
			session.clearSrcPaths();
			session.fail(AppProceedInfo.Code.FAIL, msg);
			return;
		}
		LogUtils.infof(TAG, "parsePackage version=%s vs (%s)%s", ApplicationInfoCompat2.Util.getLongVersionCode(session.parsedPackage.applicationInfo),
				session.parsedPackage.mVersionCodeMajor, session.parsedPackage.mVersionCode);

		session.apkFile = new GFile(session.apkInfo.apkPath);

		session.abiHelper = NativeLibraryHelperCompat.createAbiHelper(session.apkInfo);
		if (session.abiHelper.getPrimaryAbi() == null) {
			String msg = ClientManager.get().getString(R.string.abi_not_supported, Arrays.toString(session.abiHelper.getSupportedAbis()));
			// NEED_DELETE makes fail skip saving any package state for this install.
			session.markNeedDelete();
			session.fail(AppProceedInfo.Code.FAIL, msg);
			return;
		}

		session.providerUri = chooseProviderUri(session.apkInfo.pkgName, session.abiHelper.getSupportedAbis());
		// installToMirror is true only when the chosen URI equals MIRROR_URI, and a mirror install
		// needs the helper both installed and running.
		session.installToMirror = session.providerUri.equals(Gaia32bit64bitProvider.MIRROR_URI);
		if (session.installToMirror) {
			if (!ClientManager.get().isPackageInstalled(GaiaHelper.HELPER_PACKAGE)) {
				String msg = ClientManager.get().getString(R.string.helper_not_installed);
				session.fail(AppProceedInfo.Code.HELPER_NO_INSTALL, msg);
				return;
			}
			ClientCore.startHelper(false);
			if (!ClientCore.isHelperStarted()) {
				String msg = ClientManager.get().getString(R.string.helper_not_started);
				session.fail(AppProceedInfo.Code.HELPER_NO_REL_START, msg);
				return;
			}
		}
		LogUtils.infof(TAG, "installToMirror: %s", session.installToMirror);

		// Old data directories are brought in line with the new install location before old files
		// go. Framework apps just lose legacy data, and other apps have it migrated. When the
		// data's mirror side differs from installToMirror, user 0's three directories are moved
		// across.
		if (session.oldPackage != null) {
			GFile dataMirrorDir = new GFile(session.oldPackage.mPackageSettingG.dataPath);
			if (SystemAppHelper.isFrameworkApp(session.apkInfo.pkgName)) {
				if (dataMirrorDir.isLegacy()) {
					// clear old data files
					deleteDataFiles(session.proceedInfo, session.packageSetting);
				}
			} else {
				if (dataMirrorDir.isLegacy()) {
					// data-files exist in the old location, migrate them first.
					if (!migrateDataToLauncher(session.proceedInfo, session.oldPackage.mPackageSettingG)) {
						session.fail(session.proceedInfo.code, session.proceedInfo.msg);
						return;
					}
				}
				boolean isMirror = dataMirrorDir.isMirror();
				if (session.installToMirror != isMirror) {
					// recover data files when data files on different place
					// with installing directory
					GFile newMirrorDir = OsUtils.getDataDir(0, session.apkInfo.pkgName);
					GFile newExternalMirrorDir = OsUtils.getExternalDataDir(0, session.apkInfo.pkgName);
					GFile newExternalObbMirrorDir = OsUtils.getObbDir(0, session.apkInfo.pkgName);
					try {
						if (session.installToMirror) {
							// under mirror installation, data-files must
							// move to mirror directory.
							FileCompat.moveToMirror(newMirrorDir, null);
							FileCompat.moveToMirror(newExternalMirrorDir, null);
							FileCompat.moveToMirror(newExternalObbMirrorDir, null);
						} else {
							// under real installation, data-files should do
							// best to move to real directory.
							FileCompat.moveFromMirror(newMirrorDir.toMirror(), null);
							FileCompat.moveFromMirror(newExternalMirrorDir.toMirror(), null);
							FileCompat.moveFromMirror(newExternalObbMirrorDir.toMirror(), null);
						}
					} catch (IOException e) {
						if (e instanceof DiskNoSpaceException) {
							String msg = ClientManager.get().getString(R.string.disk_no_space);
							LogUtils.error(TAG, msg, e);
							session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
						} else {
							LogUtils.error(TAG, "Unable to recover data for this app", e);
							session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to recover data for this app");
						}
						return;
					}
				}
			}
		}
		// Old apk, split, lib and oat files are removed. The exception is a base apk that is
		// itself this install's source (isCurrentApk): it is kept, together with its splits,
		// because it is about to be read.
		if (null != session.oldPackage) {
			boolean isMirror = session.oldPackage.mPackageSettingG.isInstalledInMirror();
			// remove old apk files
			GFile oldApk = OsUtils.getBaseApkFile(session.oldPackage.packageName).select(isMirror);
			if (session.isCurrentApk(oldApk)) {
				LogUtils.infof(TAG, "actually reinstall, ignore delete old base apk file: %s", oldApk.getAbsolutePath());
			} else {
				FileCompat.delete(oldApk, isMirror);
				// remove old splits
				if (null != session.oldPackage.splitCodePaths) {
					for (String splitCodePath : session.oldPackage.splitCodePaths) {
						GFile oldSplitApk = OsUtils.getSplitApkFile(session.oldPackage.packageName, splitCodePath).select(isMirror);
						FileCompat.delete(oldSplitApk, isMirror);
					}
				}
			}

			// remove old lib files
			GFile oldLib = new GFile(session.oldPackage.mPackageSettingG.libPath);
			FileCompat.delete(oldLib, isMirror);
			// remove old oat files
			GFile oldAppPath = new GFile(session.oldPackage.mPackageSettingG.appPath);
			FileCompat.delete(new GFile(oldAppPath, "oat"), isMirror);
		}

		// new installation created here
		session.markNew();

		// Since markNew above, fail persists parsedPackage rather than oldPackage, whose files
		// were just deleted.
		session.appDir = OsUtils.getAppDir(session.parsedPackage.packageName).select(session.installToMirror);
		session.libDir = new GFile(session.appDir, "lib");
		// With ABI subdirectories, libraries go to appDir/lib/<primary ABI dir>; without them they
		// go to appDir/lib.
		if (BuildEnv.usesAbiSubdirs()) {
			session.libDir = new GFile(session.libDir, session.abiHelper.getPrimaryAbiDirName());
		}
		try {
			FileCompat.mkdirs(session.appDir, 0755, session.installToMirror);
			FileCompat.mkdirs(session.libDir, 0755, session.installToMirror);
		} catch (IOException e) {
			LogUtils.error(TAG, "mkdirs failed", e);
			session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "mkdirs failed");
			ErrorReporter.getInstance().reportError(new RuntimeException("mkdirs failed", e),
					session.parsedPackage.packageName, "supervisor", "INSTALL_FAIL", null);
			return;
		}

		/* parse how to install */
		session.useSystem = (session.systemApkInfo != null && session.apkInfo == session.systemApkInfo);
		session.useSystem &= session.hasFlag(16);
		LogUtils.debugf(TAG, "useSystem[1]: %s", session.useSystem);
		DexClasses systemClasses = null;
		if (session.useSystem) {
			systemClasses = DexClasses.load(session.apkFile);
			// only check ABI in full classes.
			session.useSystem &= abiMatchesLibraries(systemClasses, session.abiHelper);
		}
		LogUtils.debugf(TAG, "useSystem[2]: %s", session.useSystem);
		// useSystemApk and useSystemOat start equal to useSystem; the pre-optimized branch below
		// may set them true while useSystem stays false.
		session.useSystemApk = session.useSystemOat = session.useSystem;

		// Classes from the system copy can be extracted only on builds with ABI subdirectories.
		boolean needSaveSysOat = BuildEnv.usesAbiSubdirs();
		// init dex-file and preOptimized
		boolean dexExist = DexUtils.hasDexFiles(session.apkInfo.apkPath,
				session.apkInfo.splitApk);
		LogUtils.debugf(TAG, "chkDexExist(%s): %s", session.apkInfo.pkgName, dexExist);
		session.hasExtDex = false;
		// An APK with no dex of its own can only be installed from classes found in the system
		// copy. They are extracted into the class-jars directory, which becomes tmpOatFile and, if
		// classes came out, the only dex path.
		if (!dexExist && !session.useSystem) {
			// no full-dex file in apk, now try find the system dex file.
			if (null == session.systemApkInfo) {
				String str = "Ask to install pre-optimized app(" + session.apkInfo.pkgName + ") but system got none actually";
				session.fail(AppProceedInfo.Code.APK_INVALID, str);
				ErrorReporter.getInstance().reportError(new RuntimeException(str), session.parsedPackage.packageName, "supervisor", "INSTALL_PRE_BUILD", null);
				return;
			}

			if (systemClasses == null) {
				systemClasses = DexClasses.load(new File(session.systemApkInfo.apkPath));
			}
			if (!systemClasses.hasClasses()) {
				String str = "No classes found in any readable file for pre-optimized app("
						+ session.apkInfo.pkgName + ").";
				session.fail(AppProceedInfo.Code.OAT_NO_READABLE, str);
				ErrorReporter.getInstance().reportError(new RuntimeException(str), session.parsedPackage.packageName, "supervisor", "INSTALL_PRE_BUILD", null);
				return;
			}
			if (!needSaveSysOat) {
				String str = "Can not get classes from any readable file for pre-optimized app("
						+ session.apkInfo.pkgName + ").";
				session.fail(AppProceedInfo.Code.OAT_NO_READABLE, str);
				ErrorReporter.getInstance().reportError(new RuntimeException(str), session.parsedPackage.packageName, "supervisor", "INSTALL_PRE_BUILD", null);
				return;
			}
			session.apkFile = new GFile(session.systemApkInfo.apkPath);
			session.useSystemApk = true;
			session.useSystemOat = true;

			GFile classJarsDir = OsUtils.getClassJarsDir(session.apkInfo.pkgName);
			// Wiped first so classes from an earlier install cannot mix in with this extraction.
			FileUtils.deleteRecursively(classJarsDir);
			try {
				FileUtils.mkdirs(classJarsDir);
				session.hasExtDex = OatUtils.extractClasses(classJarsDir.getAbsolutePath(), systemClasses.getClasses());
				session.tmpOatFile = classJarsDir.select(session.installToMirror);
				FileUtils.chmod(classJarsDir.getAbsolutePath(), 0755);
				if (session.installToMirror) {
					FileCompat.moveToMirror(classJarsDir, null);
				}
			} catch (DiskNoSpaceException e) {
				String msg = ClientManager.get().getString(R.string.disk_no_space);
				LogUtils.error(TAG, msg, e);
				session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
				return;
			} catch (Throwable e) {
				String msg = "Failed to get classes from any readable file for pre-optimized app("
						+ session.apkInfo.pkgName + ").";
				LogUtils.error(TAG, msg, e);
				session.fail(AppProceedInfo.Code.FILE_OP_ERROR, msg);
				ErrorReporter.getInstance().reportError(new RuntimeException(msg, e), session.parsedPackage.packageName, "supervisor", "INSTALL_PRE_BUILD", null);
				return;
			}
		}

		session.installApkFile = null;
		session.splitInstallPaths = null;

		session.copyFromPaths = new LinkedList<>();
		session.copyTargets = new HashMap<>();
		session.totalCopyBytes = 0;

		session.dexPaths = new LinkedList<>();
		session.totalDexBytes = 0;

		session.installApkFile = OsUtils.getBaseApkFile(session.apkInfo.pkgName).select(session.installToMirror);
		session.splitInstallPaths = new LinkedList<>();
		// needCopyToAppPath means the source's mirror counterpart is the install target, so files
		// go through copyToMirror. Otherwise needCopyToAppDir means the source is not already the
		// installed apk, so it is copied to its target; if neither holds, nothing is copied. Every
		// split follows the same choice, so only one of copyFromPaths and copyTargets gets
		// entries.
		boolean needCopyToAppPath = session.apkFile.toMirror().equals(session.installApkFile);
		boolean needCopyToAppDir = !session.isCurrentApk(session.installApkFile);
		if (needCopyToAppPath) {
			session.copyFromPaths.add(session.apkFile.getAbsolutePath());
			session.totalCopyBytes += session.apkFile.length();
		} else if (needCopyToAppDir) {
			session.copyTargets.put(session.apkFile.getAbsolutePath(), session.installApkFile.getAbsolutePath());
			session.totalCopyBytes += session.apkFile.length();
		}
		// Dex work is planned unless system files are used or flag 32 is set. The plan takes the
		// installed base apk if it has dex, otherwise the extracted classes. totalDexBytes counts
		// source sizes and feeds the oat estimate in installAppLocked.
		if (!session.useSystem && !session.hasFlag(32)) {
			if (dexExist) {
				session.dexPaths.add(session.installApkFile.getAbsolutePath());
				session.totalDexBytes += session.apkFile.length();

			} else if (session.hasExtDex) {
				session.dexPaths.add(session.tmpOatFile.getAbsolutePath());
				session.totalDexBytes += session.tmpOatFile.length();
			}
		}

		// Only splits that exist as regular files are planned, and each gets an install path even
		// when no copy is needed.
		if (session.parsedPackage.splitCodePaths != null) {
			for (String splitCodePath : session.parsedPackage.splitCodePaths) {
				File splitApkFile = new File(splitCodePath);
				if (splitApkFile.exists() && !splitApkFile.isDirectory()) {
					File splitApkInstallFile =
							OsUtils.getSplitApkFile(session.apkInfo.pkgName, splitApkFile.getName()).select(session.installToMirror);
					session.splitInstallPaths.add(splitApkInstallFile.getAbsolutePath());
					if (needCopyToAppPath) {
						session.copyFromPaths.add(splitCodePath);
						session.totalCopyBytes += splitApkFile.length();
					} else if (needCopyToAppDir) {
						session.copyTargets.put(splitCodePath, splitApkInstallFile.getAbsolutePath());
						session.totalCopyBytes += splitApkFile.length();
					}
					if (!session.useSystem && !session.hasFlag(32) && DexUtils.hasDex(splitApkFile)) {
						session.dexPaths.add(splitApkInstallFile.getAbsolutePath());
						session.totalDexBytes += splitApkFile.length();
					}
				}
			}
		}

		// check if used library exists
		if (session.parsedPackage.usesLibraries != null) {
			for (String name : session.parsedPackage.usesLibraries) {
				try {
					GaiaLibraryManager.installLibrary(name, session.installToMirror);
				} catch (DiskNoSpaceException e) {
					String msg = ClientManager.get().getString(R.string.disk_no_space);
					LogUtils.error(TAG, msg, e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
					return;
				} catch (Throwable e) {
					String msg = "install used library(" + name + ") failed";
					LogUtils.error(TAG, msg, e);
					session.fail(AppProceedInfo.Code.USE_LIBRARY_INSTALL_FAIL, msg);
					ErrorReporter.getInstance().reportError(new RuntimeException(msg, e),
							session.parsedPackage.packageName, "supervisor", "INSTALL", null);
					return;
				}
			}
		}

		// An optional library that fails is removed from the parsed list so the saved package no
		// longer lists it; a full disk still ends the install.
		if (session.parsedPackage.usesLibrariesOptional != null) {
			for (Iterator<String> iterator = session.parsedPackage.usesLibrariesOptional.iterator(); iterator.hasNext(); ) {
				String name = iterator.next();
				try {
					GaiaLibraryManager.installLibrary(name, session.installToMirror);
				} catch (DiskNoSpaceException e) {
					String msg = ClientManager.get().getString(R.string.disk_no_space);
					LogUtils.error(TAG, msg, e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
					return;
				} catch (Throwable e) {
					String msg = "install used library(" + name + ")(optional) failed";
					LogUtils.warn(TAG, msg);
					iterator.remove();
				}
			}
		}

		// Related apps are checked against the host first: a missing MUST app fails the install,
		// while a missing optional one is only logged and still attempted. The package itself is
		// skipped, and each other app is installed on this thread via installRelatedApp. A failed
		// MUST app ends the install unless DependencyRules tolerates it.
		LinkedHashMap<String, DependStatus> otherApps = PkgUtils.getRelatedApps(session.parsedPackage);
		if (otherApps.size() > 0) {
			PackageManager pm = ClientManager.get().getPackageManager();

			for (Entry<String, DependStatus> relApp : otherApps.entrySet()) {
				String pkgName = relApp.getKey();
				DependStatus status = relApp.getValue();
				try {
					pm.getPackageInfo(pkgName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					String msg = "related app(" + pkgName + ") not exist in system";
					if (status == DependStatus.MUST) {
						session.fail(AppProceedInfo.Code.REL_APP_NOT_EXIST, msg);
						return;
					}
					LogUtils.warn(TAG, msg + ", skip");
				}

				if (pkgName.equalsIgnoreCase(session.parsedPackage.packageName)) { // the current package itself
					continue;
				}
				AppProceedInfo relatedInfo = installRelatedApp(pkgName, 0);
				if (relatedInfo.isFailed()) {
					String msg = "related app(" + pkgName + ") install failed: " + relatedInfo.msg;
					if (status == DependStatus.MUST) {
						LogUtils.error(TAG, msg, new RuntimeException(msg));
						if (DependencyRules.isTolerated(pkgName)) {
							continue;
						}
						session.fail(AppProceedInfo.Code.REL_APP_INSTALL_FAIL, msg);
						return;
					}
					LogUtils.warn(TAG, msg + ", skip");
				}
			}

		}
		LogUtils.infof(TAG, "package(%s) useSystem=%s hasExtDex=%s installToMirror=%s, dexFiles=%s",
				session.parsedPackage.packageName, session.useSystem,
				session.hasExtDex, session.installToMirror, session.dexPaths);
	}

	/**
	 * important logic here, saveState from temp session state to real package info
	 *
	 * @param session
	 */
	private void savePackageState(InstallSession session) {
		// Copies the session's results into the package setting (the old one for updates, a new
		// one otherwise) and links it to parsedPackage. The package is then reset to the default
		// state and handed to addPackage. An update changes only lastUpdateTime, while a new
		// install gets both times from startTime.
		session.parsedPackage.splitCodePaths = session.splitInstallPaths
				.toArray(new String[session.splitInstallPaths.size()]);
		PackageSettingG ps = session.packageSetting;
		if (session.oldPackage != null) {
			// update state
			ps.lastUpdateTime = session.startTime;
		} else {
			// new ps
			ps.firstInstallTime = session.startTime;
			ps.lastUpdateTime = session.startTime;
		}
		session.parsedPackage.mPackageSettingG = ps;
		ps.splitCodePaths = session.splitInstallPaths
				.toArray(new String[session.splitInstallPaths.size()]);
		ps.packageName = session.parsedPackage.packageName;
		ps.appPath = session.appDir.getAbsolutePath();
		ps.apkPath = session.installApkFile.getAbsolutePath();
		ps.libPath = session.libDir.getAbsolutePath();
		ps.dataPath = OsUtils.getDataDir(0, ps.packageName).select(session.installToMirror)
				.getAbsolutePath();

		ps.primaryAbi = session.abiHelper.getPrimaryAbi();
		ps.supportedAbis = session.abiHelper.getSupportedAbis();
		ps.secondaryAbi = session.abiHelper.getSecondaryAbi();
		ps.runningAbi = ps.primaryAbi;

		ps.useSystem = session.useSystem;
		ps.useSystemApk = session.useSystemApk;
		ps.useSystemOat = session.useSystemOat;
		ps.hasDexExt = session.hasExtDex;

		// The ID comes from appIdAllocator for the parsed package and is converted with getVappId
		// before storing.
		ps.appId = GaiaUserHandle.getVappId(appIdAllocator
				.allocate(session.parsedPackage));
		ps.dexFilePaths = new String[session.dexPaths.size()];
		ps.launchable = session.parsedPackage.isLaunchable();

		int i = 0;
		// Paths are stored in canonical form, and any failure to resolve one fails the install
		// before addPackage runs.
		for (String dexPath : session.dexPaths) {
			try {
				ps.dexFilePaths[i++] = new File(dexPath).getCanonicalPath();
			} catch (IOException e1) {
				String msg = "NEVER HAPPEN: calc canonical path of file(" + dexPath + ") failed";
				LogUtils.error(TAG, msg, e1);
				session.fail(AppProceedInfo.Code.FAIL, msg);
				ErrorReporter.getInstance().reportError(new RuntimeException(msg, e1),
						session.parsedPackage.packageName, "supervisor", "INSTALL", null);
				return;
			}
		}
		try {
			session.parsedPackage.state = PackageG.State.DEFAULT;
			session.parsedPackage.stateCode = StateCode.DEFAULT;
			session.parsedPackage.stateMsg = null;
			session.parsedPackage.clearStateFlags();
			// State flag 2 is set when the installed version is older than the host system copy,
			// e.g. installed 3 against system 5.
			if (session.systemApkInfo != null
					&& session.parsedPackage.compareVersion(session.systemApkInfo.getPackageInfo()) < 0) {
				session.parsedPackage.setStateFlags(2);
			}
			packageManager.addPackage(session.parsedPackage);
		} catch (IOException e) {
			if (e instanceof DiskNoSpaceException) {
				String msg = ClientManager.get().getString(R.string.disk_no_space);
				LogUtils.error(TAG, msg, e);
				session.fail(AppProceedInfo.Code.DISK_NO_SPACE, msg);
			} else {
				LogUtils.error(TAG, "Unable to save installed package info.", e);
				session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to save installed package info.");
			}
			return;
		}
	}

	@Override
	public boolean deleteUser(String packageName, int vuserId) {
		synchronized (getPkgLock(packageName)) {
			PackageG pkg = getPackageLocked(packageName);
			if (pkg == null || pkg.mPackageSettingG == null) {
				return false;
			}
			deleteUserForPackageLocked(pkg.mPackageSettingG, vuserId, true);
			return true;
		}
	}

	/**
	 * Reinstall all packages in the background.
	 */
	@Override
	public void notifyAllPackages() throws RemoteException {
		// Only queues work: each package gets a background reinstall, and the read lock covers
		// just the iteration, not the reinstalls.
		ensureStarted();
		Lock lock = packageLock.readLock();
		lock.lock();
		try {
			for (PackageG pkg : packages.values()) {
				reinstallInBackground(pkg);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public AppProceedInfo reinstallImported(String pkgName) throws RemoteException {
		// Reports an event through ErrorReporter on every outcome, with a message for failure, for
		// cancellation, or with the action code otherwise, and an empty bundle. The AppProceedInfo
		// is returned as produced.
		ensureStarted();
		// do imported operation
		PackageG pkg = getPackageLocked(pkgName);
		AppProceedInfo apr = new AppProceedInfo(2, -1);
		if (pkg == null) {
			apr = apr.make(AppProceedInfo.Code.CANCEL, "imported package (" + pkgName + ") has not exist, cancel reinstall.");
		} else {
			apr = reinstallPackage(pkg);
		}
		Bundle bundle = new Bundle();
		RuntimeException exception;
		if (apr.isFailed()) {
			exception = new RuntimeException("reinstall failed." + pkgName + ", " + apr.msg);
		} else if (apr.isCanceled()) {
			exception = new RuntimeException("reinstall cancel. " + pkgName + ", " + apr.msg);
		} else {
			exception = new RuntimeException("reinstall " + pkgName + ", " + apr.action);
		}
		ErrorReporter.getInstance().report(exception, "REINSTALL", bundle);

		return apr;
	}

	@Override
	public void unregisterObserver(AppObserver observer) {
		LogUtils.infof(TAG, "unregisterObserver: %s", observer);
		// Taken so that unregistering cannot interleave with a broadcast in progress.
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			observers.unregister(observer);
		} catch (Throwable e) {
			LogUtils.logThrowable(TAG, e);
		}  finally {
			lock.unlock();
		}
	}

	@Override
	public void registerObserver(AppObserver observer) {
		ensureStarted();
		LogUtils.infof(TAG, "registerObserver: %s", observer);
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			// register then set initial list
			observers.register(observer);
			// The snapshot of all apps and of still-proceeding records is built under the write
			// lock, so no broadcast reaches the observer between register and onRegistered.
			LinkedList<GuestAppInfo> appInfos = new LinkedList<>();
			for (PackageG pkg : packages.values()) {
				appInfos.add(pkg.getAppInfo());
			}
			LinkedList<AppProceedInfo> aprs = new LinkedList<>();
			for (AppProceedInfo apr : proceedInfos.values()) {
				if (!apr.isProceeding()) {
					continue;
				}
				aprs.add(apr);
			}
			observer.onRegistered(appInfos, aprs);
		} catch (Throwable e) {
			LogUtils.logThrowable(TAG, e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onLivePackageRemoved(String pkgName) {
		LogUtils.debugf(TAG, "onLivePackageRemoved: %s", pkgName);
		// Reached as the Callback passed to loadPackages. The map change and the broadcast happen
		// in one write-lock hold, and notifyAppRemoved takes the same lock again reentrantly.
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			packages.remove(pkgName);
			notifyAppRemoved(pkgName);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void unHideGuest(String pkgName) {
		ensureStarted();
		// Offers the package's source to the host installer again. A single apk goes through the
		// install PendingIntent, and a split set goes through UnHideThread with srcPath and
		// splitSrcPaths. A missing package or source path means nothing is done.
		PackageG pkg = getPackageLocked(pkgName);
		if (null == pkg) {
			return;
		}
		PackageSettingG ps = pkg.mPackageSettingG;
		if (ps == null || ps.srcPath == null) {
			// do nothing when ps == null OR srcPath == null
			return;
		}
		if (ps.isInstalledInMirror()) {
			ClientCore.startHelper(true);
		}
		LogUtils.infof(TAG, "unHideGuest: srcPath=%s, splitSrcPaths=%s", ps.srcPath, ps.splitCodePaths);
		if (ps.splitCodePaths == null || ps.splitCodePaths.length == 0) {
			PendingIntent pi = FileProviderHost.getInstallIntent(new GFile(ps.srcPath));
			Log.d(TAG, "startInstall: " + pi);
			try {
				pi.send();
			} catch (PendingIntent.CanceledException e) {
				LogUtils.error(TAG, "unHideGuest failed: " + e.getMessage(), e);
			}
		} else {
			UnHideThread unHideThread = new UnHideThread(pkgName, ps.srcPath, ps.splitSrcPaths);
			unHideThread.start();
		}
	}

	@Override
	public void onLivePackageReplaced(PackageG pkg) {
		LogUtils.debugf(TAG, "onLivePackageReplaced: %s", pkg.packageName);
		// Replaces the map entry and broadcasts onAppReplaced in one write-lock hold.
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			packages.put(pkg.packageName, pkg);
			notifyAppReplaced(pkg);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int updateProgress(GInstallProgress progress) {
		// Only a package with a progress object created by doInstall receives updates, and others
		// are dropped. The result is always 0.
		GInstallProgress lastProgress = installProgresses.get(progress.getPkgName());
		if (null != lastProgress) {
			lastProgress.updProgress(progress);
		}
		return 0;
	}

	@Override
	public GInstallProgress getInstallProgress(String pkg) {
		// Null for a package that has not started an install since the service started.
		GInstallProgress progress = installProgresses.get(pkg);
		LogUtils.debugf(TAG, "install(%s) progress: %s", pkg, progress);
		return progress;
	}

	@Override
	public int[] getVuserIds(String pkgName) {
		ensureStarted();
		Lock lock = packageLock.readLock();
		lock.lock();
		try {
			// An unknown package, or one without settings, gives an empty array, not null.
			PackageG pkg = packages.get(pkgName);
			if (pkg != null && pkg.mPackageSettingG != null) {
				return pkg.mPackageSettingG.getVuserIds();
			}
			return new int[0];
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onLivePackageAdded(PackageG pkg) {
		LogUtils.debugf(TAG, "onLivePackageAdded: %s", pkg.packageName);
		// The package is stored in every case, but observers hear of it only when it is in right
		// state.
		Lock lock = packageLock.writeLock();
		lock.lock();
		try {
			packages.put(pkg.packageName, pkg);
			if (pkg.isRightState()) {
				notifyAppAdded(pkg);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public AppProceedInfo installFromApk(String apkPath, int flags) {
		// Rejects null, missing, non-file and unreadable paths, then anything ApkInfo cannot read.
		// If the path is the host's system copy of that package, the system ApkInfo object itself
		// is used so the install may use system files; otherwise the APK must carry dex.
		ensureStarted();
		AppProceedInfo proceedInfo = new AppProceedInfo(1, -1);
		if (null == apkPath) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath == NULL");
		}
		File apkFile = new File(apkPath);
		if (!apkFile.exists()) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath not exist");
		}
		if (!apkFile.isFile()) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath is not file");
		}
		if (!apkFile.canRead()) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkFile not readable");
		}

		ApkInfo apkInfo = ApkInfo.getApkInfo(apkPath, false);
		if (null == apkInfo) {
			// to make sure this is an apk file
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkFile extract baseInfo failed");
		}
		ApkInfo systemApkInfo = ApkInfo.getApkInfoSys(apkInfo.pkgName);
		if (systemApkInfo != null && new File(apkInfo.apkPath).equals(new File(systemApkInfo.apkPath))) {
			apkInfo = systemApkInfo;
		} else {
			apkInfo.splitApk = PkgUtils.isSplitApkPath(apkInfo.apkPath);
			if (!DexUtils.hasDexFiles(apkInfo.apkPath, apkInfo.splitApk)) {
				return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkFile dex not exist");
			}
		}
		return installWithPermit(proceedInfo, apkInfo, systemApkInfo, flags);
	}

	@Override
	public boolean uninstallPackage(String pkgName) {
		ensureStarted();
		// Returns true when a package with settings was found, whatever the uninstall's own result
		// was.
		synchronized (getPkgLock(pkgName)) {
			PackageG pkg = getPackageLocked(pkgName);
			if (pkg != null && pkg.mPackageSettingG != null) {
				uninstallPackageLocked(pkg.mPackageSettingG, true);
				return true;
			}
			return false;
		}
	}

	@Override
	public GuestAppInfo getAppInfo(String pkgName) {
		ensureStarted();
		Lock lock = packageLock.readLock();
		lock.lock();
		try {
			PackageG pkg = packages.get(pkgName);
			return pkg == null ? null : pkg.getAppInfo();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public AppProceedInfo createUser(String pkgName) {
		ensureStarted();
		// Runs under the package monitor; an unknown package gets a FAIL result with action code
		// 11 and no observer broadcast.
		synchronized (getPkgLock(pkgName)) {
			PackageG pkg = getPackageLocked(pkgName);
			if (pkg == null || pkg.mPackageSettingG == null) {
				return new AppProceedInfo(11, -1)
						.make(AppProceedInfo.Code.FAIL, "package not exist when create user");
			}
			return createUserForPackageLocked(pkg.mPackageSettingG, true);
		}
	}

	@Override
	public AppProceedInfo installFromSystem(String pkgName, int flags) {
		// Passes the same ApkInfo as source and system copy, the case in which
		// parsePackageForInstall may use system files.
		ensureStarted();
		AppProceedInfo proceedInfo = new AppProceedInfo(1, -1);
		ApkInfo ai = ApkInfo.getApkInfoSys(pkgName);
		if (ai == null) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "package(" + pkgName + ") not exist in system");
		}
		return installWithPermit(proceedInfo, ai, ai, flags);
	}

	/**
	 * Holds the mutable state of one install, filled step by step by parsePackageForInstall and
	 * read by the later steps. It also owns the result: fail and succeed set proceedInfo and end
	 * the session, and observers get the finish only if they were told of the start.
	 */
	private static class InstallSession {
		public final ApkInfo apkInfo;
		public final ApkInfo systemApkInfo;
		public final int installFlags;
		/**
		 * NEED_DELETE means fail persists no package for this session.
		 */
		private PackageG.State pkgState;
		private GaiaAppManagerService service;
		/**
		 * Decides which package fail persists: parsedPackage when true, oldPackage when false.
		 */
		private boolean isNewInstall;
		private PackageSettingG packageSetting;
		private AppProceedInfo proceedInfo;
		private final GInstallProgress progress;
		private PerfTracker perfTracker;
		private long startTime;
		private boolean proceedEnded;
		private boolean notifyStart;
		public PackageG oldPackage;
		public PackageG parsedPackage;
		public int startMode;
		public GFile apkFile;
		public ABIHelper abiHelper;
		public Uri providerUri;
		public boolean installToMirror;
		public GFile appDir;
		public GFile libDir;
		public boolean useSystem;
		public boolean useSystemApk;
		public boolean useSystemOat;
		public boolean hasExtDex;
		public GFile tmpOatFile;
		/**
		 * Apk file targeting.
		 */
		public GFile installApkFile;
		/**
		 * Paths of splits targeting.
		 */
		public List<String> splitInstallPaths;
		/**
		 * Source paths for copying.
		 */
		public List<String> copyFromPaths;
		/**
		 * Pairs for source paths to targeting for copying.
		 */
		public Map<String, String> copyTargets;
		public long totalCopyBytes;
		/**
		 * Paths need to run dex 2 oat.<br>
		 * Contains both splits and base apk.
		 */
		public List<String> dexPaths;
		public long totalDexBytes;

		public InstallSession(ApkInfo apkInfo, ApkInfo systemApkInfo, int installFlags, AppProceedInfo proceedInfo,
				GInstallProgress progress, GaiaAppManagerService service, PackageG oldPackage) {
			this.apkInfo = apkInfo;
			this.systemApkInfo = systemApkInfo;
			this.installFlags = installFlags;
			this.proceedInfo = proceedInfo;
			this.progress = progress;
			this.service = service;
			this.oldPackage = oldPackage;
			// Updates reuse the old setting object, so changes made during the install are written
			// straight into it.
			this.packageSetting = oldPackage == null ? new PackageSettingG() : oldPackage.mPackageSettingG;
			this.isNewInstall = oldPackage == null;
			// flag 8: delete a new package on failure
			if (null != oldPackage
					|| (installFlags & 8) == 0) {
				this.pkgState = PackageG.State.NEED_FIX;
			} else {
				this.pkgState = PackageG.State.NEED_DELETE;
			}
		}

		/**
		 * Records whether the start was broadcast, so finishProceed sends a finish only in that
		 * case. It also sets startTime, later used as the install and update time.
		 */
		private void startProceed(final String perfLabel, int startMode, boolean notifyApp) {
			if (notifyApp) {
				getInstance().notifyAppStartProceed(proceedInfo);
			}
			notifyStart = notifyApp;
			proceedEnded = false;
			this.startMode = startMode;
			this.perfTracker = new PerfTracker(perfLabel);
			startTime = System.currentTimeMillis();
			this.perfTracker.start();
		}

		/**
		 * True when the file is the apk being installed, matched by its path or by apkPathOrig
		 * (set when reinstalling from a temp copy).
		 */
		private boolean isCurrentApk(@NonNull GFile apkFile){
			if (apkFile.equals(new GFile(apkInfo.apkPath))){
				return true;
			}
			if (apkInfo.apkPathOrig != null && apkFile.equals(new GFile(apkInfo.apkPathOrig))){
				return true;
			}
			return false;
		}
		/**
		 * proceedEnded makes the finish broadcast happen at most once; the progress object is
		 * marked ended on every call.
		 */
		private void finishProceed() {
			if (notifyStart && !proceedEnded) {
				proceedInfo.setNotifiedFinish(true);
				getInstance().notifyAppFinishProceed(proceedInfo);
			}
			proceedEnded = true;
			progress.setProceedEnd(true);
		}

		private void markNeedDelete() {
			this.pkgState = PackageG.State.NEED_DELETE;
		}

		private void markNew() {
			isNewInstall = true;
		}

		/**
		 * srcPath moves to the installed apk only if that file is now available.
		 */
		private void updateSrcPaths() {
			if (installApkFile.isAvailable()) {
				packageSetting.srcPath = installApkFile.getAbsolutePath();
				packageSetting.splitSrcPaths = splitInstallPaths.toArray(new String[splitInstallPaths.size()]);
			}
		}

		private void clearSrcPaths() {
			if (packageSetting.srcPath != null && isCurrentApk(new GFile(packageSetting.srcPath))) {
				// ignore current src
				packageSetting.srcPath = null;
				packageSetting.splitSrcPaths = null;
			}
		}

		/**
		 * The two helper failures keep their own state codes; every other code becomes
		 * INSTALL_ERROR.
		 */
		public StateCode toStateCode(Code proceedCode) {
			StateCode stateCode;
			switch (proceedCode) {
			case HELPER_NO_INSTALL:
				stateCode = StateCode.HELPER_NO_INSTALL;
				break;
			case HELPER_NO_REL_START:
				stateCode = StateCode.HELPER_NO_REL_START;
				break;
			default:
				stateCode = StateCode.INSTALL_ERROR;
				break;
			}
			return stateCode;
		}

		public boolean hasFlag(int f) {
			return (f & installFlags) != 0;
		}

		public boolean isProceedEnded() {
			return proceedEnded;
		}

		public void logStep(String str) {
			LogUtils.debug(TAG, perfTracker.mark(str).text());
		}

		/**
		 * Unless pkgState is NEED_DELETE, the package is persisted with its error through
		 * saveInstallingPackage. An update keeps the old setting, while a new or post-cleanup
		 * install gets a setting filled with default paths for installToMirror. If that save
		 * throws an IOException, its code and message replace the ones passed in. Then the result
		 * is set and the session ends.
		 */
		public void fail(Code code, String msg) {
			LogUtils.errorf(TAG, "install package(%s) failed: %s", proceedInfo.apkInfo.pkgName, msg);
			PackageG pkg = null;
			if (isNewInstall) {
				pkg = parsedPackage;
			} else {
				pkg = oldPackage;
			}
			if (pkg != null && pkgState != PackageG.State.NEED_DELETE) {
				// update/set state
				if (oldPackage != null && !isNewInstall) {
					pkg.mPackageSettingG = packageSetting;
				} else {
					if (abiHelper == null) {
						// if package is really new, abiHelper is null
						abiHelper = new ABIHelper(GaiaHelper.getHostAbis());
					}
					packageSetting.packageName = apkInfo.pkgName;
					packageSetting.appPath = OsUtils
							.getAppDir(packageSetting.packageName).select(installToMirror)
							.getAbsolutePath();
					packageSetting.apkPath = OsUtils
							.getBaseApkFile(apkInfo.pkgName).select(installToMirror)
							.getAbsolutePath();
					packageSetting.libPath = packageSetting.appPath + File.separator + "lib" +
							(BuildEnv.usesAbiSubdirs() ? File.separator + abiHelper.getPrimaryAbiDirName() : "");
					packageSetting.dataPath = OsUtils
							.getDataDir(0, apkInfo.pkgName).select(installToMirror)
							.getAbsolutePath();
					packageSetting.dexFilePaths = new String[0];
					packageSetting.primaryAbi = abiHelper.getPrimaryAbi();
					packageSetting.supportedAbis = abiHelper.getSupportedAbis();
					packageSetting.secondaryAbi = abiHelper.getSecondaryAbi();
					packageSetting.runningAbi = packageSetting.primaryAbi;
					packageSetting.useSystem = useSystem;
					pkg.mPackageSettingG = packageSetting;
				}

				pkg.stateCode = toStateCode(code);
				pkg.stateMsg = msg;
				try {
					service.packageManager.saveInstallingPackage(pkg);
				} catch (IOException e) {
					if (e instanceof DiskNoSpaceException) {
						code = Code.DISK_NO_SPACE;
						msg = ClientManager.get().getString(R.string.disk_no_space);
						LogUtils.error(TAG, msg, e);
					} else {
						code = Code.FILE_OP_ERROR;
						msg = "Unable to save installing package temp info";
						LogUtils.error(TAG, msg, e);
					}
				}
			}
			proceedInfo.make(code, msg);
			finishProceed();
		}

		/**
		 * Sets SUCCESS with no message and ends the session through finishProceed.
		 */
		public void succeed() {
			LogUtils.noticef(TAG, "install package(%s) finished OK", proceedInfo.apkInfo.pkgName);
			proceedInfo.make(Code.SUCCESS, null);
			finishProceed();
		}

	}

	/**
	 * Copies native libraries into libDir as a MirrorRunnable started against the session's
	 * provider URI. It is Parcelable, and writeToParcel and the Parcel constructor must use the
	 * same field order: pkgName, libDir, abiHelper. A negative result from start fails the session
	 * with the message stored under result_message.
	 */
	private static class ChkInstallCopyLibraries extends MirrorRunnable {

		public static final Parcelable.Creator<ChkInstallCopyLibraries> CREATOR
				= new Parcelable.Creator<ChkInstallCopyLibraries>() {

			@Override
			public ChkInstallCopyLibraries createFromParcel(Parcel source) {
				return new ChkInstallCopyLibraries(source);
			}

			@Override
			public ChkInstallCopyLibraries[] newArray(int size) {
				return new ChkInstallCopyLibraries[size];
			}
		};
		private static final String RESULT_MESSAGE = "result_message";
		private String pkgName;
		private ABIHelper abiHelper;
		private GFile libDir;

		private static void exec(InstallSession session) {
			ChkInstallCopyLibraries mc = new ChkInstallCopyLibraries();
			mc.pkgName = session.apkInfo.pkgName;
			mc.libDir = session.libDir;
			mc.abiHelper = session.abiHelper;
			// When the apk went through copyToMirror, the ABI helper is left null so that
			// onMirrorRun rebuilds it from the installed base apk.
			if (session.copyFromPaths.size() > 0) { // copy from mirror
				mc.abiHelper = null;
			}
			if (mc.start(session.providerUri) < 0) {
				Bundle bundle = mc.getResultBundle();
				String msg = bundle.getString(RESULT_MESSAGE);
				session.fail(AppProceedInfo.Code.FILE_OP_ERROR, msg);
				ErrorReporter.getInstance().reportError(new RuntimeException(msg), session.parsedPackage.packageName,
						"supervisor", "INSTALL_FAIL", null);
			}
		}

		@Override
		protected void onMirrorRun() throws Exception {
			if (abiHelper == null) {
				ApkInfo apkInfo = ApkInfo.getApkInfo(OsUtils.getBaseApkFile(pkgName)
						.getAbsolutePath());
				abiHelper = NativeLibraryHelperCompat.createAbiHelper(apkInfo);
			}
			// A negative code from copyNativeLibrary becomes the result code, with the helper's
			// error text in the result bundle.
			int ret = abiHelper.copyNativeLibrary(libDir);
			if (ret < 0) {
				setResultCode(ret);
				Bundle bundle = getResultBundle();
				bundle.putString(RESULT_MESSAGE,
						"copy native library failed: " + abiHelper.getError());
				return;
			}

			try {
				// Both the app directory above libDir and the whole lib tree are set to 0755;
				// failure gives result code -1.
				FileUtils.setPermissions(libDir.getParent(), 0755);
				FileUtils.chmodRecursive(libDir.getAbsolutePath(), 0755, true);
			} catch (IOException e) {
				setResultCode(-1);
				Bundle bundle = getResultBundle();
				bundle.putString(RESULT_MESSAGE,
						"copy libraries failed: " + e.getMessage());
				return;
			}

		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The superclass's fields are written first, matching super(source) in the reading
			// constructor.
			super.writeToParcel(dest, flags);
			dest.writeString(pkgName);
			FileUtils.writeFile(dest, libDir);
			dest.writeParcelable(abiHelper, flags);
		}

		private ChkInstallCopyLibraries() {
		}

		private ChkInstallCopyLibraries(Parcel source) {
			super(source);
			pkgName = source.readString();
			libDir = FileUtils.readFile(source);
			abiHelper = source.readParcelable(ABIHelper.class.getClassLoader());
		}
	}

}
