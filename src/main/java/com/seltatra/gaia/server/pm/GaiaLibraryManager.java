package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.os.OsUtils;
import com.seltatra.gaia.server.ServiceHolder;

import java.io.FileNotFoundException;
import java.io.IOException;

/** The system's shared libraries (uses-library) that guest packages use, copied under the install root. */
public class GaiaLibraryManager {
    /** Where the system keeps its shared library jars. */
    private static final String SYSTEM_FRAMEWORK_DIR = "/system/framework";
    /**
     * Its holder has neither of the two optional arguments the package manager's holder passes.
     */
    private static final ServiceHolder sHolder = new ServiceHolder("library", null, null);

    public static ServiceHolder getServiceHolder() {
        return sHolder;
    }

    /** Copies the system's jar of the library to <install root>/lib/<name>.jar, once, on the chosen side. */
    public static void installLibrary(String name, boolean mirror) throws IOException {
        GFile jar = new GFile(SYSTEM_FRAMEWORK_DIR, name + ".jar");
        // Only a regular file counts; a library the system lacks fails the install instead of
        // copying nothing.
        if (!jar.isFile()) {
            throw new FileNotFoundException("library " + name + " is not in the system");
        }
        GFile installed = new GFile(OsUtils.getInstallRoot(), "lib/" + name + ".jar").select(mirror);
        // A copy already present on the chosen side is kept, so repeated installs copy at most
        // once per side.
        if (!installed.isAvailable()) {
            FileCompat.copyFile(jar, installed, null, mirror);
        }
    }
}
