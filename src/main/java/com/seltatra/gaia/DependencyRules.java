package com.seltatra.gaia;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Required related apps whose failed install does not fail the install of the app needing them. */
public final class DependencyRules {
    private static final Set<String> TOLERATED = new HashSet<>(Arrays.asList("com.google.android.gms"));

    private DependencyRules() {
    }

    /**
     * Exact package-name match against a fixed set; a null name is never tolerated.
     */
    public static boolean isTolerated(String pkgName) {
        return TOLERATED.contains(pkgName);
    }
}
