/*
 * Holds a guest package's install paths, ABIs, flags, ids and times, plus a per-user map of
 * install states. It is saved by reflection: toJson writes every public field by name plus the
 * installed user ids, and fromJson sets them back. A new public field is therefore saved with no
 * further code. PackageManagerG stores the JSON inside each package record, and saveUserStates
 * rewrites the whole packages file through it.
 */
package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.helper.io.GFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Where and how a guest package is installed, and for which virtual users; saved with the package. */
public class PackageSettingG {
    public String packageName;
    public String appPath;
    public String apkPath;
    public String[] splitCodePaths;
    public String libPath;
    public String dataPath;
    /** The apk a reinstall can start from, with its splits. */
    public String srcPath;
    public String[] splitSrcPaths;
    public String[] dexFilePaths;
    public String primaryAbi;
    public String secondaryAbi;
    public String runningAbi;
    public String[] supportedAbis;
    public boolean useSystem;
    public boolean useSystemApk;
    public boolean useSystemOat;
    public boolean hasDexExt;
    public boolean launchable;
    public int appId;
    public long firstInstallTime;
    public long lastUpdateTime;
    /**
     * TreeMap keeps user ids ascending, so getVuserIds returns them sorted.
     */
    private final Map<Integer, UserState> userStates = new TreeMap<>();

    public static class UserState {
        public boolean installed;

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }
    }

    /** A new package is installed for the first virtual user. */
    public PackageSettingG() {
        getUserState(0).setInstalled(true);
    }

    public synchronized UserState getUserState(int vuserId) {
        // Creates a not-installed state on first ask, so merely asking adds an entry that
        // getVuserIds still skips.
        return userStates.computeIfAbsent(vuserId, id -> new UserState());
    }

    public synchronized void delUserState(int vuserId) {
        userStates.remove(vuserId);
    }

    /** The virtual users the package is installed for. */
    public synchronized int[] getVuserIds() {
        // For example, states {0: installed, 3: not, 5: installed} give [0, 5].
        return userStates.entrySet().stream().filter(e -> e.getValue().installed).mapToInt(Map.Entry::getKey).toArray();
    }

    public void saveUserStates() throws IOException {
        PackageManagerG.getInstance().saveSettings();
    }

    public boolean isInstalledInMirror() {
        // A package with no appPath counts as neither mirror nor legacy.
        return appPath != null && new GFile(appPath).isMirror();
    }

    /** Its files are still in the legacy location. */
    public boolean isNeedMigrate() {
        return appPath != null && new GFile(appPath).isLegacy();
    }

    /** Every public field, and the users it is installed for. */
    JSONObject toJson() throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        // getFields returns public fields only, inherited ones included; the private userStates
        // map is saved separately as vuserIds.
        for (Field f : PackageSettingG.class.getFields()) {
            Object value = f.get(this);
            // String arrays become JSON arrays. A null value is left out by JSONObject.put, so
            // fromJson later skips it.
            json.put(f.getName(), value instanceof String[] ? new JSONArray(Arrays.asList((String[]) value)) : value);
        }
        return json.put("vuserIds", new JSONArray(getVuserIds()));
    }

    static PackageSettingG fromJson(JSONObject json) throws JSONException, IllegalAccessException {
        PackageSettingG ps = new PackageSettingG();
        for (Field f : PackageSettingG.class.getFields()) {
            // isNull is true for both a missing key and JSON null, leaving the field at its
            // default.
            if (json.isNull(f.getName())) {
                continue;
            }
            if (f.getType() == String[].class) {
                JSONArray array = json.getJSONArray(f.getName());
                String[] values = new String[array.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = array.getString(i);
                }
                f.set(ps, values);
            } else {
                // long fields are read with getLong, which also converts another numeric type or a
                // numeric string; every other field takes the stored value as is.
                f.set(ps, f.getType() == long.class ? json.getLong(f.getName()) : json.get(f.getName()));
            }
        }
        // Drops the user 0 state the constructor added, so only the saved list decides who has the
        // package.
        ps.userStates.clear();
        JSONArray users = json.getJSONArray("vuserIds");
        for (int i = 0; i < users.length(); i++) {
            // Each saved id gets an installed state.
            ps.getUserState(users.getInt(i)).setInstalled(true);
        }
        return ps;
    }
}
