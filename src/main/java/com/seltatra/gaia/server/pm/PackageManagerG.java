/*
 * Keeps the installed guest packages in memory, keyed by package name, and writes them all to
 * packages.json on every change. loadPackages must run first, because it stores the callback that
 * addPackage and removePackage later call. Map changes and saves happen under the instance lock,
 * and callbacks are made after it is released. Each saved record holds the package's setting as
 * JSON plus its stateCode, stateMsg and stateFlags.
 */
package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.os.OsUtils;
import com.seltatra.gaia.remote.ApkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The installed guest packages, saved in packages.json under the install root and loaded from
 * there at start. The callback hears of each package that becomes live, is replaced or removed.
 */
public class PackageManagerG {
    private static final String TAG = GaiaHelper.getTag(PackageManagerG.class);
    private static final PackageManagerG sInstance = new PackageManagerG();
    /**
     * LinkedHashMap keeps install order for the saved records and getPackages; replacing a package
     * keeps its original slot.
     */
    private final Map<String, PackageG> packages = new LinkedHashMap<>();
    private Callback callback;

    public interface Callback {
        void onLivePackageAdded(PackageG pkg);

        void onLivePackageRemoved(String pkgName);

        void onLivePackageReplaced(PackageG pkg);
    }

    public static PackageManagerG getInstance() {
        return sInstance;
    }

    public synchronized Collection<PackageG> getPackages() {
        // Callers get a copy, so they can iterate without the lock while packages change.
        return new ArrayList<>(packages.values());
    }

    private static File getSettingsFile() {
        return new File(OsUtils.getInstallRoot(), "packages.json");
    }

    /** Reads the saved packages (each apk parsed again) and tells each one to the callback. */
    public void loadPackages(Callback callback) {
        List<PackageG> loaded = new ArrayList<>();
        synchronized (this) {
            this.callback = callback;
            packages.clear();
            try {
                String text = FileUtils.readText(getSettingsFile());
                // No file yet reads as an empty list.
                JSONArray records = new JSONArray(text == null ? "[]" : text);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    PackageSettingG ps = PackageSettingG.fromJson(record.getJSONObject("setting"));
                    PackageG pkg;
                    try {
                        // A saved package whose apk no longer parses is still kept, as a bare
                        // PackageG with no components, so its record and state survive the next
                        // save.
                        pkg = PackageParserG.parsePackage(new ApkInfo(ps.packageName, ps.apkPath, ps.splitCodePaths));
                    } catch (Exception e) {
                        LogUtils.warn(TAG, "cannot parse installed apk of " + ps.packageName + ": " + e);
                        pkg = new PackageG(ps.packageName);
                    }
                    pkg.mPackageSettingG = ps;
                    pkg.splitCodePaths = ps.splitCodePaths;
                    // valueOf throws on an unknown name. Like any other bad record, this ends the
                    // loop, keeping only the packages read before it.
                    pkg.stateCode = PackageG.StateCode.valueOf(record.getString("stateCode"));
                    // put with a null stateMsg leaves the key out on save, and optString's null
                    // default restores it here.
                    pkg.stateMsg = record.optString("stateMsg", null);
                    pkg.stateFlags = record.getInt("stateFlags");
                    packages.put(pkg.packageName, pkg);
                    loaded.add(pkg);
                }
            } catch (Exception e) {
                LogUtils.error(TAG, "cannot load the saved packages", e);
            }
        }
        // Callbacks run after the lock is released, in the order the records were read.
        for (PackageG pkg : loaded) {
            callback.onLivePackageAdded(pkg);
        }
    }

    /** Makes the installed package live: saved, then told to the callback as added or replaced. */
    public void addPackage(PackageG pkg) throws IOException {
        PackageG old;
        synchronized (this) {
            // put returns the previous entry, which picks the event: none means added, a different
            // object means replaced, and the same object saved again raises no event.
            old = packages.put(pkg.packageName, pkg);
            saveSettings();
        }
        if (old == null) {
            callback.onLivePackageAdded(pkg);
        } else if (old != pkg) {
            callback.onLivePackageReplaced(pkg);
        }
    }

    /** Saves a package whose install failed, in its state, so that a later reinstall can fix it. */
    public void saveInstallingPackage(PackageG pkg) throws IOException {
        // Takes the normal add path, so the callback hears of the package too.
        addPackage(pkg);
    }

    /** Drops the package's record and its files (app dir, each user's data). */
    public void removePackage(String pkgName) throws IOException {
        PackageG pkg;
        synchronized (this) {
            // An unknown name returns quietly, with nothing saved or deleted.
            pkg = packages.remove(pkgName);
            if (pkg == null) {
                return;
            }
            saveSettings();
        }
        PackageSettingG ps = pkg.mPackageSettingG;
        // The mirror side is read from the setting's appPath once, and every delete below uses
        // that side.
        boolean mirror = ps.isInstalledInMirror();
        FileCompat.delete(new GFile(ps.appPath), mirror);
        FileCompat.delete(OsUtils.getClassJarsDir(pkgName).select(mirror), mirror);
        // Data, external data and obb dirs are removed only for users the package is installed
        // for.
        for (int vuserId : ps.getVuserIds()) {
            FileCompat.delete(OsUtils.getDataDir(vuserId, pkgName).select(mirror), mirror);
            FileCompat.delete(OsUtils.getExternalDataDir(vuserId, pkgName).select(mirror), mirror);
            FileCompat.delete(OsUtils.getObbDir(vuserId, pkgName).select(mirror), mirror);
        }
        // The callback hears of the removal only after the record is saved and the files are
        // deleted.
        callback.onLivePackageRemoved(pkgName);
    }

    /**
     * The in-memory state changes even when the save fails; that error is only logged.
     */
    public void setPackageState(PackageG pkg, PackageG.StateCode stateCode, String msg) {
        pkg.stateCode = stateCode;
        pkg.stateMsg = msg;
        try {
            saveSettings();
        } catch (IOException e) {
            LogUtils.error(TAG, "cannot save the state of " + pkg.packageName, e);
        }
    }

    public synchronized void saveSettings() throws IOException {
        JSONArray records = new JSONArray();
        try {
            // A package without a setting, a reflection error or a JSON error ends in an
            // IOException before writing, so the file keeps its previous content.
            for (PackageG pkg : packages.values()) {
                records.put(new JSONObject().put("setting", pkg.mPackageSettingG.toJson()).put("stateCode", pkg.stateCode.name())
                        .put("stateMsg", pkg.stateMsg).put("stateFlags", pkg.stateFlags));
            }
        } catch (Exception e) {
            throw new IOException("cannot write package records", e);
        }
        FileUtils.writeTextAtomic(getSettingsFile(), records.toString());
    }
}
