package com.seltatra.gaia.helper.utils;

import android.os.Parcel;

import com.seltatra.commons.exception.DiskNoSpaceException;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.io.GFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public final class FileUtils {
    private FileUtils() {
    }

    public static void createDir(File dir) throws IOException {
        // mkdirs returns false when the directory already exists, so this fails only if there is
        // still no directory afterwards.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create dir " + dir);
        }
    }

    public static void mkdirs(File dir) throws IOException {
        createDir(dir);
    }

    /** Deletes the file or the whole tree; false when something stayed. */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children's results are ignored; the return value reflects only the top file.
                deleteRecursively(child);
            }
        }
        // Also true when the file was already gone.
        return file.delete() || !file.exists();
    }

    /** Copies src to dst (its parent created), telling each chunk's size to the callback. */
    public static void copyFile(File src, File dst, ProgressCallback<Long> callback) throws IOException {
        createDir(dst.getParentFile());
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out, callback);
        }
    }

    public static void copy(InputStream in, OutputStream out, ProgressCallback<Long> callback) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (callback != null) {
                    callback.onProgress((long) n);
                }
            }
        } catch (IOException e) {
            // A full disk is recognized only by the message text; other IOExceptions are rethrown
            // unchanged.
            if (String.valueOf(e.getMessage()).contains("ENOSPC") || String.valueOf(e.getMessage()).contains("No space left")) {
                throw new DiskNoSpaceException(e.getMessage());
            }
            throw e;
        }
    }

    /** Moves src to dst, replacing dst; nothing to do when src does not exist. */
    public static void move(File src, File dst) throws IOException {
        if (!src.exists()) {
            return;
        }
        // An existing dst, even a whole tree, is removed first so renameTo has a free target.
        deleteRecursively(dst);
        createDir(dst.getParentFile());
        if (!src.renameTo(dst)) {
            throw new IOException("cannot move " + src + " to " + dst);
        }
    }

    /** Text of the file, or null when it does not exist. */
    public static String readText(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Replaces the file's content in one step: a reader sees the old or the new text, never a part. */
    public static void writeTextAtomic(File file, String text) throws IOException {
        // The temp file sits in the same directory, so the atomic move stays on one file system; a
        // leftover .tmp is overwritten.
        File tmp = new File(file.getPath() + ".tmp");
        createDir(file.getParentFile());
        try (OutputStream out = new FileOutputStream(tmp)) {
            copy(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), out, null);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Sets the unix mode bits (such as 0755) of the file. */
    public static void setPermissions(String path, int mode) throws IOException {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        // values() runs owner read, write, execute, then group, then others, so entry i maps to
        // mode bit 8 - i.
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int i = 0; i < all.length; i++) {
            // For 0755: owner rwx, group r-x, others r-x; for 0640: owner rw-, group r--.
            if ((mode & (1 << (8 - i))) != 0) {
                perms.add(all[i]);
            }
        }
        Files.setPosixFilePermissions(new File(path).toPath(), perms);
    }

    public static void chmod(String path, int mode) throws IOException {
        setPermissions(path, mode);
    }

    /** Sets the mode of everything under path, and of path itself when includeSelf. */
    public static void chmodRecursive(String path, int mode, boolean includeSelf) throws IOException {
        // Children are handled before the path itself; listFiles is null for a plain file.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                chmodRecursive(child.getPath(), mode, true);
            }
        }
        if (includeSelf) {
            setPermissions(path, mode);
        }
    }

    public static void writeFile(Parcel dest, File file) {
        // A null file is written as null, and readFile returns null for it.
        dest.writeString(file == null ? null : file.getPath());
    }

    public static GFile readFile(Parcel source) {
        // Always comes back as a GFile, whatever type was written.
        String path = source.readString();
        return path == null ? null : new GFile(path);
    }
}
