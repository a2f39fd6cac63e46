package com.seltatra.gaia.gserver;

import com.seltatra.gaia.helper.utils.OatUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The code of a system app that the platform installed pre-optimized: its readable class files that
 * hold dex code (oat/<instruction set>/*.odex, *.vdex beside the apk) and its extracted native library dirs.
 */
public class DexClasses {
    private final File apkDir;
    private final List<File> classes = new ArrayList<>();

    private DexClasses(File apk) {
        this.apkDir = apk.getParentFile();
    }

    public static DexClasses load(File apk) {
        DexClasses dc = new DexClasses(apk);
        // listFiles gives null when oat/ is absent or not a directory; then there are no classes.
        File[] isaDirs = new File(dc.apkDir, "oat").listFiles();
        if (isaDirs != null) {
            for (File isaDir : isaDirs) {
                File[] files = isaDir.listFiles((dir, name) -> name.endsWith(".odex") || name.endsWith(".vdex"));
                // An entry of oat/ that is a plain file lists as null and is skipped.
                for (File file : files == null ? new File[0] : files) {
                    // Only readable files with at least one dex image count; a parse error drops
                    // the file.
                    if (file.canRead() && holdsDex(file)) {
                        dc.classes.add(file);
                    }
                }
            }
        }
        return dc;
    }

    private static boolean holdsDex(File file) {
        try {
            return !OatUtils.findDexImages(file).isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    /** The platform extracted native libraries for this instruction set beside the apk. */
    public boolean hasLibDir(String instructionSet) {
        // instructionSet is named as getInstructionSet names it, e.g. "arm64".
        return new File(apkDir, "lib/" + instructionSet).isDirectory();
    }

    public boolean hasClasses() {
        return !classes.isEmpty();
    }

    public List<File> getClasses() {
        // The internal list, not a copy.
        return classes;
    }
}
