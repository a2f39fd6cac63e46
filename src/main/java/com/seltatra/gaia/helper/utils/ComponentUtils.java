/*
 * Builds a ComponentName from the package name and class name that a component's info holds.
 */
package com.seltatra.gaia.helper.utils;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;

public final class ComponentUtils {

    private ComponentUtils() {
    }

    public static ComponentName toComponentName(ComponentInfo info) {
        return new ComponentName(info.packageName, info.name);
    }
}
