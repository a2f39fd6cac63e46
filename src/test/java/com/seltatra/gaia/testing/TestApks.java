/*
 * Builds a test apk in a directory. It writes the manifest text, packages it with aapt into
 * base.apk, then writes placeholder files for the given .so paths and, if asked, classes.dex, and
 * appends them with zip. Both external tools must be on the PATH, and FRAMEWORK_RES must exist.
 */
package com.seltatra.gaia.testing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds small apks for tests with Debian's aapt, plus a dummy classes.dex and .so entries. */
public final class TestApks {

    /**
     * aapt links against this apk with -I, so that android: attributes in the manifest resolve.
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private TestApks() {
    }

    /**
     * @param soEntries zip paths such as "lib/armeabi-v7a/libfoo.so"
     */
    public static File build(File dir, String manifestXml, boolean withDex, String... soEntries) throws IOException, InterruptedException {
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), manifestXml.getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "base.apk");
        // -f overwrites an existing base.apk, so building twice in the same directory replaces it.
        run(dir, "aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK_RES, "-F", apk.getPath());
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add would
        // throw.
        List<String> entries = new ArrayList<>(Arrays.asList(soEntries));
        if (withDex) {
            entries.add("classes.dex");
        }
        // With no .so entries and no dex, zip is skipped and the apk stays as aapt wrote it.
        if (!entries.isEmpty()) {
            for (String entry : entries) {
                File file = new File(dir, entry);
                file.getParentFile().mkdirs();
                // The content is only a marker, such as "dummy classes.dex"; it is not a valid dex
                // or library.
                Files.write(file.toPath(), ("dummy " + entry).getBytes(StandardCharsets.UTF_8));
            }
            // zip runs in dir, so each relative path lands in the archive unchanged, for example
            // lib/armeabi-v7a/libfoo.so.
            List<String> cmd = new ArrayList<>(Arrays.asList("zip", "-q", apk.getName()));
            cmd.addAll(entries);
            run(dir, cmd.toArray(new String[0]));
        }
        return apk;
    }

    /** A manifest for package pkg with the given version and application children. */
    public static String manifest(String pkg, int versionCode, String applicationBody) {
        // Values are concatenated without XML escaping; versionName is derived, so versionCode 3
        // gives "3.0".
        return "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode + ".0\">"
                + "<application android:label=\"" + pkg + "\">" + applicationBody + "</application></manifest>";
    }

    private static void run(File dir, String... cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout, so the failure message carries the tool's own diagnostics.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit throws with the joined command line and everything the tool printed.
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + " failed: " + out);
        }
    }
}
