package shared.common.util.env;

import android.content.pm.ApplicationInfo;
import android.os.SystemProperties;

import com.seltatra.gaia.client.ClientManager;

/** Facts about the running build. */
public final class BuildEnv {
    private BuildEnv() {
    }

    /** Native libraries go to lib/<instruction set>, as the platform lays them out. */
    public static boolean usesAbiSubdirs() {
        return true;
    }

    public static boolean isDebuggable() {
        // This is the host app's own debuggable flag, not a guest's.
        return (ClientManager.get().getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Set with `setprop debug.gaia.skip_dexopt true` to install without the optimize step. */
    public static boolean isDexOptSkipped() {
        // False when the property is unset.
        return SystemProperties.getBoolean("debug.gaia.skip_dexopt", false);
    }
}
