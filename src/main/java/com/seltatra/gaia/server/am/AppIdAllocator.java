/*
 * Maps package names to app ids: load rebuilds the map from appids.json, and allocate hands out
 * ids and rewrites the whole file after each new one.
 */
package com.seltatra.gaia.server.am;

import android.os.Process;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.os.OsUtils;
import com.seltatra.gaia.server.pm.PackageG;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Gives each package an app id of its own that stays the same, kept in appids.json under the install root. */
public class AppIdAllocator {
    private static final String TAG = GaiaHelper.getTag(AppIdAllocator.class);
    private final Map<String, Integer> appIds = new HashMap<>();

    private static File getFile() {
        return new File(OsUtils.getInstallRoot(), "appids.json");
    }

    public synchronized void load() {
        // Cleared first so ids come only from the file; on a read or parse error the map keeps
        // what was read before it.
        appIds.clear();
        try {
            String text = FileUtils.readText(getFile());
            // A null text is parsed as an empty object.
            JSONObject json = new JSONObject(text == null ? "{}" : text);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String pkg = it.next();
                appIds.put(pkg, json.getInt(pkg));
            }
        } catch (IOException | JSONException e) {
            LogUtils.error(TAG, "cannot load app ids", e);
        }
    }

    /** The package's app id: the one it had, else the next free one from FIRST_APPLICATION_UID on. */
    public synchronized int allocate(PackageG pkg) {
        Integer appId = appIds.get(pkg.packageName);
        if (appId != null) {
            return appId;
        }
        // A new id is one past the largest known id, never below FIRST_APPLICATION_UID; e.g. with
        // 10000 and 10003 taken the next is 10004, and gaps are not reused.
        int next = Process.FIRST_APPLICATION_UID;
        for (int id : appIds.values()) {
            next = Math.max(next, id + 1);
        }
        appIds.put(pkg.packageName, next);
        try {
            // A failed save is only logged; the id is still returned and kept in memory, but it is
            // not in the file for the next load.
            FileUtils.writeTextAtomic(getFile(), new JSONObject((Map) appIds).toString());
        } catch (IOException e) {
            LogUtils.error(TAG, "cannot save app ids", e);
        }
        return next;
    }
}
