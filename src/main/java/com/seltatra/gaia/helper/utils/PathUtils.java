package com.seltatra.gaia.helper.utils;

import java.io.File;

public final class PathUtils {
    private PathUtils() {
    }

    /** path with its leading directory oldPrefix replaced by newPrefix; other paths stay as they are. */
    public static String replacePrefix(String path, String oldPrefix, String newPrefix) {
        // Requiring oldPrefix plus a separator keeps /a/bc from matching prefix /a/b. Example:
        // /a/b/c with /a/b -> /x gives /x/c. A null path comes back as null.
        if (path != null && (path.equals(oldPrefix) || path.startsWith(oldPrefix + File.separator))) {
            return newPrefix + path.substring(oldPrefix.length());
        }
        return path;
    }

    /** replacePrefix on each of paths, in place. */
    public static void replacePrefixes(String[] paths, String oldPrefix, String newPrefix) {
        // A null array is left alone; null entries stay null.
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                paths[i] = replacePrefix(paths[i], oldPrefix, newPrefix);
            }
        }
    }
}
