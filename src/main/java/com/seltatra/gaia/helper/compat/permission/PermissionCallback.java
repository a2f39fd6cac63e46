/*
 * Receives a permission flow's request code and the permissions still denied, or null when no
 * result data came back.
 */
package com.seltatra.gaia.helper.compat.permission;

public interface PermissionCallback {

    void onResult(int requestCode, String[] deniedPermissions);
}
