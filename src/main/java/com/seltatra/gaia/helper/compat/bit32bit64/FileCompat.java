/*
 * Each public method packs one file operation into an Op. It runs the Op either in this process,
 * for a null URI, or through Gaia32bit64bitProvider.MIRROR_URI on the other side, which rebuilds
 * the Op from its parcel. Op.onMirrorRun switches on the operation code and calls FileUtils or
 * DexFile on whichever side runs it. Methods that use exec throw on a negative result code, while
 * list and delete use start and throw nothing.
 */
package com.seltatra.gaia.helper.compat.bit32bit64;

import android.net.Uri;
import android.os.Parcel;

import com.seltatra.commons.exception.DiskNoSpaceException;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

import java.io.File;
import java.io.IOException;

import dalvik.system.DexFile;

/** File work done on this side, or on the mirror side when the target is there. */
public final class FileCompat {
    private FileCompat() {
    }

    public static void copyFile(GFile src, GFile dst, ProgressCallback<Long> callback, boolean mirror) throws IOException {
        copyVia(mirror ? Gaia32bit64bitProvider.MIRROR_URI : null, src, dst, callback);
    }

    /** Copies the file to its mirror twin. */
    public static void copyToMirror(GFile src, ProgressCallback<Long> callback) throws IOException {
        copyVia(Gaia32bit64bitProvider.MIRROR_URI, src, src.toMirror(), callback);
    }

    /** Copies src to dst on the side that providerUri names (this side for null). */
    public static void copyVia(Uri providerUri, GFile src, GFile dst, ProgressCallback<Long> callback) throws IOException {
        // mode and recursive mean nothing for COPY. The callback is set after construction because
        // it is kept out of the parcelled state.
        Op op = new Op(Op.COPY, src, dst, 0, false);
        op.callback = callback;
        op.exec(providerUri);
        // A mirror copy sends no chunk reports back, so the whole length is reported once
        // afterwards. For example, a 200 KB file copied here gives onProgress calls of 65536,
        // 65536, 65536 and 8192, but copied via the mirror it gives a single 204800.
        if (callback != null && Gaia32bit64bitProvider.MIRROR_URI.equals(providerUri)) {
            callback.onProgress(src.length());
        }
    }

    /** Names in the directory, or null when it does not exist (an empty list for an existing file). */
    public static String[] list(GFile dir, boolean mirror) {
        Op op = new Op(Op.LIST, dir, null, 0, false);
        // start is used rather than exec, so nothing is thrown. On failure the bundle holds an
        // error but no list, and null comes back just as it does for a missing path.
        op.start(mirror ? Gaia32bit64bitProvider.MIRROR_URI : null);
        return op.getResultBundle().getStringArray("list");
    }

    public static void delete(GFile file, boolean mirror) {
        // The result code is not returned to the caller.
        new Op(Op.DELETE, file, null, 0, false).start(mirror ? Gaia32bit64bitProvider.MIRROR_URI : null);
    }

    public static void deleteQuietly(GFile file) {
        // The side follows the path: a path under the mirror root is deleted by the mirror side,
        // and any other path is deleted here.
        delete(file, file.isMirror());
    }

    /** Moves the file or tree to its current-side place, done on the side it sits on. */
    public static void moveFromMirror(GFile file, ProgressCallback<Long> callback) throws IOException {
        // The target keeps the path below its root, so <mirror root>/a/b goes to <install
        // root>/a/b. The move runs on the mirror side only for a source under the mirror root.
        new Op(Op.MOVE, file, file.toCurrent(), 0, false).exec(file.isMirror() ? Gaia32bit64bitProvider.MIRROR_URI : null);
    }

    /** Moves the file or tree to its mirror twin, done by the mirror side. */
    public static void moveToMirror(GFile file, ProgressCallback<Long> callback) throws IOException {
        new Op(Op.MOVE, file, file.toMirror(), 0, false).exec(Gaia32bit64bitProvider.MIRROR_URI);
    }

    public static void chmod(GFile file, int mode, boolean recursive, boolean mirror) throws IOException {
        // recursive true changes the path and everything below it, while false changes only the
        // path itself.
        new Op(Op.CHMOD, file, null, mode, recursive).exec(mirror ? Gaia32bit64bitProvider.MIRROR_URI : null);
    }

    public static void mkdirs(GFile dir, int mode, boolean mirror) throws IOException {
        new Op(Op.MKDIRS, dir, null, mode, false).exec(mirror ? Gaia32bit64bitProvider.MIRROR_URI : null);
    }

    /** Optimizes the dex file through the platform's optimizer, on the side that owns it. */
    public static void optimizeDex(File dexFile, String oatPath, boolean mirror) throws IOException {
        new Op(Op.DEXOPT, dexFile, new File(oatPath), 0, false).exec(mirror ? Gaia32bit64bitProvider.MIRROR_URI : null);
    }

    /**
     * Rebuilt on the receiving side through CREATOR. The parcel constructor must read the fields
     * in exactly the order writeToParcel writes them, after the base class's result code and
     * bundle.
     */
    static final class Op extends MirrorRunnable {
        /**
         * The codes cross the parcel as plain ints, so both sides must share these values. Any
         * other code ends in the default case's exception.
         */
        static final int COPY = 1, LIST = 2, DELETE = 3, MOVE = 4, CHMOD = 5, MKDIRS = 6, DEXOPT = 7;
        private final int op;
        private final String path;
        private final String target;
        private final int mode;
        private final boolean recursive;
        /**
         * Not written to the parcel, so an Op rebuilt on the mirror side has a null callback and
         * its copy reports no chunks.
         */
        private transient ProgressCallback<Long> callback;

        Op(int op, File path, File target, int mode, boolean recursive) {
            this.op = op;
            this.path = path.getAbsolutePath();
            this.target = target == null ? null : target.getAbsolutePath();
            this.mode = mode;
            this.recursive = recursive;
        }

        private Op(Parcel in) {
            super(in);
            op = in.readInt();
            path = in.readString();
            target = in.readString();
            mode = in.readInt();
            recursive = in.readInt() != 0;
        }

        void exec(Uri providerUri) throws IOException {
            // The error text and the no-space flag come from the result bundle, which is filled by
            // run on this side or is the bundle the mirror provider returned.
            if (start(providerUri) < 0) {
                String msg = getResultBundle().getString(KEY_ERROR);
                throw getResultBundle().getBoolean(KEY_NO_SPACE) ? new DiskNoSpaceException(msg) : new IOException(msg);
            }
        }

        @Override
        protected void onMirrorRun() throws Exception {
            File file = new File(path);
            switch (op) {
                case COPY:
                    FileUtils.copyFile(file, new File(target), callback);
                    break;
                case LIST:
                    String[] names = file.list();
                    // File.list gives null for a missing path and also for a plain file. The
                    // exists check turns the plain-file case into an empty array, so null means
                    // missing, which GFile.isAvailable relies on.
                    getResultBundle().putStringArray("list", names == null && file.exists() ? new String[0] : names);
                    break;
                case DELETE:
                    FileUtils.deleteRecursively(file);
                    break;
                case MOVE:
                    FileUtils.move(file, new File(target));
                    break;
                case CHMOD:
                    if (recursive) {
                        FileUtils.chmodRecursive(path, mode, true);
                    } else {
                        FileUtils.setPermissions(path, mode);
                    }
                    break;
                case MKDIRS:
                    FileUtils.mkdirs(file);
                    FileUtils.setPermissions(path, mode);
                    break;
                case DEXOPT:
                    // The oat directory below target may not exist yet on the side running this.
                    FileUtils.mkdirs(new File(target).getParentFile());
                    // Loading writes the optimized output at target. The DexFile itself is not
                    // needed afterwards, so it is closed at once.
                    DexFile.loadDex(path, target, 0).close();
                    break;
                default:
                    throw new IllegalArgumentException("unknown op " + op);
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(op);
            dest.writeString(path);
            dest.writeString(target);
            dest.writeInt(mode);
            dest.writeInt(recursive ? 1 : 0);
        }

        public static final Creator<Op> CREATOR = new Creator<Op>() {
            @Override
            public Op createFromParcel(Parcel in) {
                return new Op(in);
            }

            @Override
            public Op[] newArray(int size) {
                return new Op[size];
            }
        };
    }
}
