/*
 * Builds and splits virtual uids: each virtual user owns a block of PER_USER_RANGE ids, and the
 * app id is the offset inside that block.
 */
package com.seltatra.gaia.os;

/** A virtual user; a virtual uid is vuserId * PER_USER_RANGE + appId. */
public final class GaiaUserHandle {

    public static final int PER_USER_RANGE = 100000;
    public static final GaiaUserHandle VUSER_ALL = new GaiaUserHandle(-1);

    private static final int FIRST_ISOLATED_ID = 99000;
    private static final int LAST_ISOLATED_ID = 99999;

    private final int handle;

    public GaiaUserHandle(int handle) {
        this.handle = handle;
    }

    public int getIdentifier() {
        return handle;
    }

    /**
     * For example, vuser 2 with app id 10057 gives 210057, and getVappId and getVuserId turn that
     * back into 10057 and 2.
     */
    public static int getVuid(int vuserId, int appId) {
        return vuserId * PER_USER_RANGE + appId % PER_USER_RANGE;
    }

    public static int getVappId(int uid) {
        return uid % PER_USER_RANGE;
    }

    public static int getVuserId(int uid) {
        return uid / PER_USER_RANGE;
    }

    /**
     * Isolated app ids fill 99000..99999 of each user's block.
     */
    public static boolean isIsolated(int uid) {
        int appId = getVappId(uid);
        return appId >= FIRST_ISOLATED_ID && appId <= LAST_ISOLATED_ID;
    }
}
