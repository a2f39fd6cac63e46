package com.seltatra.gaia.helper.compat;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.remote.ApkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The native code of apks: which ABIs an apk has, which of them this host or the helper runs. */
public final class NativeLibraryHelperCompat {

    /** The ABIs the other-bitness helper app runs, or null when there is none for this host. */
    public static final String[] helperAbis = otherBitnessAbis(GaiaHelper.getHostAbis());

    private NativeLibraryHelperCompat() {
    }

    /**
     * Adds each host ABI's other-bitness partners, then removes what the host runs itself: host
     * [arm64-v8a, armeabi-v7a, armeabi] gives null, host [armeabi-v7a, armeabi] gives [arm64-v8a].
     */
    private static String[] otherBitnessAbis(String[] hostAbis) {
        Set<String> abis = new LinkedHashSet<>();
        for (String abi : hostAbis) {
            switch (abi) {
                case "arm64-v8a": abis.add("armeabi-v7a"); abis.add("armeabi"); break;
                case "armeabi-v7a": case "armeabi": abis.add("arm64-v8a"); break;
                case "x86_64": abis.add("x86"); break;
                case "x86": abis.add("x86_64"); break;
                default: break;
            }
        }
        for (String abi : hostAbis) {
            abis.remove(abi);
        }
        return abis.isEmpty() ? null : abis.toArray(new String[0]);
    }

    public static String[] normalizeAbis(String[] abis) {
        return abis == null ? new String[0] : abis;
    }

    /**
     * Anything ending in 64 is 64-bit, so x86_64 and arm64-v8a are, and armeabi-v7a and x86 are
     * not.
     */
    public static boolean is64BitAbi(String abi) {
        return abi.endsWith("64") || abi.equals("arm64-v8a");
    }

    public static boolean contains64BitAbi(String[] abis) {
        for (String abi : abis) {
            if (is64BitAbi(abi)) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains32BitAbi(String[] abis) {
        for (String abi : abis) {
            if (!is64BitAbi(abi)) {
                return true;
            }
        }
        return false;
    }

    /** The instruction set, as the platform names lib/ and oat/ dirs, of an ABI. */
    public static String getInstructionSet(String abi) {
        if (abi == null) {
            return null;
        }
        // arm64-v8a gives arm64, armeabi-v7a and armeabi give arm, and x86 or x86_64 pass through
        // unchanged.
        return abi.startsWith("arm64") ? "arm64" : abi.startsWith("arm") ? "arm" : abi;
    }

    /**
     * The ABIs the apk can run with: those of its lib/<abi>/ dirs that the host runs, in the host's
     * order, else those the helper runs; an apk without native code runs with the host's.
     */
    public static ABIHelper createAbiHelper(ApkInfo apkInfo) {
        Set<String> apkAbis = new LinkedHashSet<>();
        try (ZipFile zip = new ZipFile(apkInfo.apkPath)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                // Only entries exactly three parts deep count: lib/arm64-v8a/libfoo.so adds
                // arm64-v8a, while lib/arm64-v8a/sub/libfoo.so is ignored.
                String[] parts = e.nextElement().getName().split("/");
                if (parts.length == 3 && parts[0].equals("lib") && parts[2].endsWith(".so")) {
                    apkAbis.add(parts[1]);
                }
            }
        } catch (IOException e) {
            // An unreadable apk yields no ABIs, no primary and the error text instead of an
            // exception.
            ABIHelper helper = new ABIHelper(apkInfo.apkPath, new String[0], null);
            helper.error = "cannot read apk: " + e.getMessage();
            return helper;
        }
        if (apkAbis.isEmpty()) {
            // No .so files means no ABI constraint, so the host's full list is used with its first
            // entry as primary.
            return new ABIHelper(apkInfo.apkPath, GaiaHelper.getHostAbis(), GaiaHelper.getHostAbis()[0]);
        }
        // The result follows the runnable list's order: apk {armeabi-v7a, arm64-v8a} on host
        // [arm64-v8a, armeabi-v7a, armeabi] gives [arm64-v8a, armeabi-v7a], primary arm64-v8a.
        List<String> usable = pick(apkAbis, GaiaHelper.getHostAbis());
        // The helper's list is tried only when the host matches none: a 64-bit-only apk on host
        // [armeabi-v7a, armeabi] gets [arm64-v8a].
        if (usable.isEmpty() && helperAbis != null) {
            usable = pick(apkAbis, helperAbis);
        }
        if (usable.isEmpty()) {
            // With no runnable match the apk's own ABIs are kept but primary stays null, which
            // leaves secondary null too.
            return new ABIHelper(apkInfo.apkPath, apkAbis.toArray(new String[0]), null);
        }
        return new ABIHelper(apkInfo.apkPath, usable.toArray(new String[0]), usable.get(0));
    }

    private static List<String> pick(Set<String> apkAbis, String[] runnable) {
        List<String> usable = new ArrayList<>();
        for (String abi : runnable) {
            if (apkAbis.contains(abi)) {
                usable.add(abi);
            }
        }
        return usable;
    }

    /** An apk's ABIs: the primary one it runs with, a secondary one of the other bitness, and its libraries. */
    public static class ABIHelper implements Parcelable {
        private final String apkPath;
        private final String[] supportedAbis;
        private final String primaryAbi;
        private final String secondaryAbi;
        private String error;

        /** An apk-less helper for the given ABIs, the first one primary. */
        public ABIHelper(String[] abis) {
            this(null, abis, abis.length > 0 ? abis[0] : null);
        }

        private ABIHelper(String apkPath, String[] supportedAbis, String primaryAbi) {
            this.apkPath = apkPath;
            this.supportedAbis = supportedAbis;
            this.primaryAbi = primaryAbi;
            String secondary = null;
            for (String abi : supportedAbis) {
                // The first listed ABI of the other bitness: [arm64-v8a, armeabi-v7a, armeabi]
                // with primary arm64-v8a gives armeabi-v7a; a single-bitness list gives null.
                if (primaryAbi != null && secondary == null && is64BitAbi(abi) != is64BitAbi(primaryAbi)) {
                    secondary = abi;
                }
            }
            this.secondaryAbi = secondary;
        }

        public String getPrimaryAbi() {
            return primaryAbi;
        }

        public String getSecondaryAbi() {
            return secondaryAbi;
        }

        public String[] getSupportedAbis() {
            return supportedAbis;
        }

        public String getPrimaryAbiDirName() {
            return getInstructionSet(primaryAbi);
        }

        public String getSecondaryAbiDirName() {
            return getInstructionSet(secondaryAbi);
        }

        public String getError() {
            return error;
        }

        /** Extracts the apk's lib/<primary abi>/*.so into libDir: 0, or -1 with getError(). */
        public int copyNativeLibrary(GFile libDir) {
            String prefix = "lib/" + primaryAbi + "/";
            try (ZipFile zip = new ZipFile(apkPath)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    // Only direct children of lib/<primary>/ ending in .so are taken, each to
                    // libDir under its bare file name.
                    if (name.startsWith(prefix) && name.endsWith(".so") && name.indexOf('/', prefix.length()) < 0) {
                        File out = new File(libDir, name.substring(prefix.length()));
                        // libDir is created only when a matching entry turns up, so an apk without
                        // libraries for the primary leaves it untouched and still returns 0.
                        FileUtils.createDir(libDir);
                        try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                            FileUtils.copy(in, os, null);
                        }
                    }
                }
                return 0;
            } catch (IOException e) {
                error = e.getMessage();
                return -1;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // CREATOR reads the fields back in this order; the secondary ABI is not written but
            // recomputed by the constructor.
            dest.writeString(apkPath);
            dest.writeStringArray(supportedAbis);
            dest.writeString(primaryAbi);
            dest.writeString(error);
        }

        public static final Creator<ABIHelper> CREATOR = new Creator<ABIHelper>() {
            @Override
            public ABIHelper createFromParcel(Parcel in) {
                ABIHelper helper = new ABIHelper(in.readString(), in.createStringArray(), in.readString());
                helper.error = in.readString();
                return helper;
            }

            @Override
            public ABIHelper[] newArray(int size) {
                return new ABIHelper[size];
            }
        };
    }
}
