/*
 * Keeps the virtual user ids as a JSON array of ints in users.json under the install root. Reads
 * fall back to user 0 alone when the file is absent or unreadable. createUser either hands back a
 * stored user missing from the caller's list, or appends max+1 and saves the whole list.
 * getUserIds and createUser both lock the instance, so a read cannot interleave with a write.
 */
package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.OsUtils;
import com.seltatra.gaia.os.UserInfoG;
import com.seltatra.gaia.server.ServiceHolder;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** The virtual users, kept in users.json under the install root; user 0 always exists. */
public class GaiaUserManagerService {
    private static final String TAG = GaiaHelper.getTag(GaiaUserManagerService.class);
    private static final GaiaUserManagerService sInstance = new GaiaUserManagerService();
    private static final ServiceHolder sHolder = new ServiceHolder("user", null, null);

    public static GaiaUserManagerService getInstance() {
        return sInstance;
    }

    public static ServiceHolder getServiceHolder() {
        return sHolder;
    }

    private static File getUsersFile() {
        return new File(OsUtils.getInstallRoot(), "users.json");
    }

    public synchronized int[] getUserIds() {
        try {
            String text = FileUtils.readText(getUsersFile());
            // A missing file (readText giving null) reads as "[0]", so at first only user 0
            // exists.
            JSONArray ids = new JSONArray(text == null ? "[0]" : text);
            int[] result = new int[ids.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ids.getInt(i);
            }
            return result;
        } catch (IOException | JSONException e) {
            LogUtils.error(TAG, "cannot read users", e);
            return new int[]{0};
        }
    }

    /** Every user for VUSER_ALL, else just the one asked for. */
    public int[] resolveVuserIds(int vuserId) {
        return vuserId == GaiaUserHandle.VUSER_ALL.getIdentifier() ? getUserIds() : new int[]{vuserId};
    }

    /** A user not among existing: the first such user, else a new one; null when it cannot be saved. */
    public synchronized UserInfoG createUser(int[] existing) {
        int[] ids = getUserIds();
        int max = -1;
        for (int id : ids) {
            // Returns the first stored id, in file order, that existing lacks; for example, stored
            // [0,1,2] with existing [0,2] gives 1, and nothing is written.
            if (Arrays.stream(existing).noneMatch(e -> e == id)) {
                return new UserInfoG(id);
            }
            max = Math.max(max, id);
        }
        // Every stored id is taken, so [0,1] becomes [0,1,2] and user 2 is made. max starts at -1,
        // so an empty list yields user 0.
        int[] newIds = Arrays.copyOf(ids, ids.length + 1);
        newIds[ids.length] = max + 1;
        try {
            // The list is saved before the new user is returned, so a failed write leaves no user
            // created.
            FileUtils.writeTextAtomic(getUsersFile(), new JSONArray(newIds).toString());
        } catch (IOException | JSONException e) {
            LogUtils.error(TAG, "cannot save users", e);
            return null;
        }
        return new UserInfoG(max + 1);
    }
}
