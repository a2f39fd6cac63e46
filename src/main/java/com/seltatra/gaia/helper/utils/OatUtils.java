package com.seltatra.gaia.helper.utils;

import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The optimize step: the platform's optimizer run on an installed package's dex code. */
public final class OatUtils {
    private OatUtils() {
    }

    /** oat/<instruction set>/<name>.odex beside the dex file, as the platform lays out an app's optimized code. */
    public static String getOatPath(File dexFile, String pkgName, String abi) {
        String name = dexFile.getName();
        int dot = name.lastIndexOf('.');
        File oatDir = new File(dexFile.getParentFile(), "oat/" + NativeLibraryHelperCompat.getInstructionSet(abi));
        return new File(oatDir, (dot > 0 ? name.substring(0, dot) : name) + ".odex").getAbsolutePath();
    }

    /** Optimizes the dex file (each file of a directory of extracted classes) into oatPath. */
    public static void generateOat(File dexFile, String oatPath, String abi, boolean mirror) throws IOException {
        File[] files = dexFile.isDirectory() ? dexFile.listFiles() : null;
        if (files == null) {
            FileCompat.optimizeDex(dexFile, oatPath, mirror);
            return;
        }
        for (File file : files) {
            FileCompat.optimizeDex(file, new File(new File(oatPath).getParentFile(), file.getName() + ".odex").getAbsolutePath(), mirror);
        }
    }

    /** Copies the readable class files into dir; true when there was any. */
    public static boolean extractClasses(String dir, List<File> classes) throws IOException {
        for (File file : classes) {
            FileUtils.copyFile(file, new File(dir, file.getName()), null);
        }
        return !classes.isEmpty();
    }
}
