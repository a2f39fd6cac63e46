package com.seltatra.gaia.helper.io;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.os.OsUtils;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A file of the engine, seen in one of its three places: current (this side's install root),
 * mirror (the other-bitness side's root) or legacy (the earlier layout's root). The views map a
 * path between the roots.
 */
public class GFile extends File {

    public GFile(String path) {
        super(path);
    }

    public GFile(String parent, String child) {
        super(parent, child);
    }

    public GFile(File parent, String child) {
        super(parent, child);
    }

    public boolean isMirror() {
        return isUnder(OsUtils.getMirrorRoot());
    }

    public boolean isLegacy() {
        return isUnder(OsUtils.getLegacyRoot());
    }

    public GFile toMirror() {
        return reroot(OsUtils.getMirrorRoot());
    }

    public GFile toLegacy() {
        return reroot(OsUtils.getLegacyRoot());
    }

    public GFile toCurrent() {
        return reroot(OsUtils.getInstallRoot());
    }

    public GFile select(boolean mirror) {
        return mirror ? toMirror() : toCurrent();
    }

    /** The file exists, asking the mirror side for a mirror file. */
    public boolean isAvailable() {
        // The list is null when the mirror file is missing or the call failed; an existing plain
        // file gives an empty array, so it counts as available.
        return isMirror() ? FileCompat.list(this, true) != null : exists();
    }

    /** Opens the file to read; a mirror file is opened by the mirror side's provider, which can read it. */
    public ParcelFileDescriptor openToRead() throws FileNotFoundException {
        if (!isMirror()) {
            return ParcelFileDescriptor.open(this, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // The absolute path becomes the URI path for the mirror side's provider.
        Uri uri = Gaia32bit64bitProvider.MIRROR_URI.buildUpon().path(getAbsolutePath()).build();
        return ClientManager.get().getContext().getContentResolver().openFileDescriptor(uri, "r");
    }

    private boolean isUnder(File root) {
        String path = getAbsolutePath();
        String rootPath = root.getAbsolutePath();
        // The separator check keeps root /r from matching /rx.
        return path.equals(rootPath) || path.startsWith(rootPath + separator);
    }

    private GFile reroot(File to) {
        // Roots are checked in this order, and the first one containing the path wins.
        for (File root : new File[]{OsUtils.getInstallRoot(), OsUtils.getMirrorRoot(), OsUtils.getLegacyRoot()}) {
            if (isUnder(root)) {
                // With install root /c and mirror root /m, toMirror maps /c/a/b to /m/a/b.
                return new GFile(to.getAbsolutePath() + getAbsolutePath().substring(root.getAbsolutePath().length()));
            }
        }
        // A path under none of the roots comes back unchanged as a new GFile.
        return new GFile(getPath());
    }
}
