package com.seltatra.gaia.os;

/** A virtual user. */
public class UserInfoG {
    /**
     * The virtual user id, as in vuid = id * PER_USER_RANGE + appId.
     */
    public final int id;

    public UserInfoG(int id) {
        this.id = id;
    }
}
