package com.seltatra.gaia.helper.utils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class DexUtils {
    private DexUtils() {
    }

    /** The apk holds a classes.dex. */
    public static boolean hasDex(File apk) {
        // A missing, unreadable or non-zip file gives false.
        try (ZipFile zip = new ZipFile(apk)) {
            return zip.getEntry("classes.dex") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The package's code holds dex: the apk, or for a split package one of the apks beside it. */
    public static boolean hasDexFiles(String apkPath, boolean splitApk) {
        File apk = new File(apkPath);
        if (hasDex(apk)) {
            return true;
        }
        // The listed apks include apkPath itself; listFiles gives null when the parent cannot be
        // listed, and the result is then false.
        File[] files = splitApk ? apk.getParentFile().listFiles((dir, name) -> name.endsWith(".apk")) : null;
        if (files != null) {
            for (File file : files) {
                if (hasDex(file)) {
                    return true;
                }
            }
        }
        return false;
    }
}
