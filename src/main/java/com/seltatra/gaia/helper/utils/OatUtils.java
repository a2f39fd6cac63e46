package com.seltatra.gaia.helper.utils;

import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The optimize step: the platform's optimizer run on an installed package's dex code. */
public final class OatUtils {
    /** A dex file's header: "dex\n", three version digits and a 0, ..., its file_size at offset 32. */
    private static final int DEX_HEADER_SIZE = 0x70;
    private static final int DEX_FILE_SIZE_OFFSET = 32;

    private OatUtils() {
    }

    /**
     * oat/<instruction set>/<name>.odex beside the dex file, as the platform lays out an app's optimized code;
     * a package's dir of extracted classes holds its own oat dir.
     */
    public static String getOatPath(File dexFile, String pkgName, String abi) {
        String name = dexFile.getName();
        // dot > 0 keeps a leading-dot name whole: "base.apk" gives "base.odex", ".x" gives
        // ".x.odex".
        int dot = name.lastIndexOf('.');
        // For a directory of extracted classes, the oat directory goes inside that directory.
        File oatDir = new File(dexFile.isDirectory() ? dexFile : dexFile.getParentFile(), "oat/" + NativeLibraryHelperCompat.getInstructionSet(abi));
        return new File(oatDir, (dot > 0 ? name.substring(0, dot) : name) + ".odex").getAbsolutePath();
    }

    /** Optimizes the dex file (each file of a directory of extracted classes) into oatPath. */
    public static void generateOat(File dexFile, String oatPath, String abi, boolean mirror) throws IOException {
        // listFiles is null when dexFile is not a directory, so it is optimized as one file into
        // oatPath; subdirectories are skipped.
        File[] files = dexFile.listFiles(File::isFile);
        if (files == null) {
            FileCompat.optimizeDex(dexFile, oatPath, mirror);
            return;
        }
        for (File file : files) {
            // Each file's output sits beside oatPath, named from its full file name: classes2.dex
            // gives classes2.dex.odex.
            FileCompat.optimizeDex(file, new File(new File(oatPath).getParentFile(), file.getName() + ".odex").getAbsolutePath(), mirror);
        }
    }

    /** Writes each dex image that the class files hold into dir as a classes file of its own; true when there was any. */
    public static boolean extractClasses(String dir, List<File> classes) throws IOException {
        // count runs across all files, giving classes.dex, classes2.dex, classes3.dex and so on.
        int count = 0;
        for (File file : classes) {
            for (byte[] dex : findDexImages(file)) {
                count++;
                Files.write(new File(dir, count == 1 ? "classes.dex" : "classes" + count + ".dex").toPath(), dex);
            }
        }
        return count > 0;
    }

    /** The dex images in the file, each as long as its header's file_size says. */
    public static List<byte[]> findDexImages(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        List<byte[]> images = new ArrayList<>();
        // The scan stops once fewer than a header's 0x70 bytes remain.
        for (int i = 0; i + DEX_HEADER_SIZE <= data.length; i++) {
            if (data[i] == 'd' && data[i + 1] == 'e' && data[i + 2] == 'x' && data[i + 3] == '\n' && isDigit(data[i + 4])
                    && isDigit(data[i + 5]) && isDigit(data[i + 6]) && data[i + 7] == 0) {
                int size = buffer.getInt(i + DEX_FILE_SIZE_OFFSET);
                // The size must cover at least the header and fit in the rest of the data;
                // otherwise the scan goes on at the next byte.
                if (size >= DEX_HEADER_SIZE && size <= data.length - i) {
                    images.add(Arrays.copyOfRange(data, i, i + size));
                    // Together with the loop's i++, the scan resumes right after the image: one at
                    // 0 of size 0x200 resumes at 0x200.
                    i += size - 1;
                }
            }
        }
        return images;
    }

    private static boolean isDigit(byte b) {
        return b >= '0' && b <= '9';
    }
}
