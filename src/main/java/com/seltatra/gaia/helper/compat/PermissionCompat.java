/*
 * Filters a permission list down to the ones the context's own process has not been granted,
 * keeping the input order.
 */
package com.seltatra.gaia.helper.compat;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionCompat {

    private PermissionCompat() {
    }

    /** The permissions that the context's process does not hold. */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        final List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Any state other than PERMISSION_GRANTED counts as denied, and a duplicated input
            // appears twice in the result.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }
}
