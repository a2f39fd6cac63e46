package com.seltatra.gaia.intent;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.GaiaHelper;

/** Intents for the host's stub components, which run a guest component in a stub slot. */
public final class ShellIntentBuilder {

    /** The stub service of slot N is this class name with N appended. */
    public static final String STUB_SERVICE_PREFIX = "com.seltatra.gaia.client.stub.StubService$P";
    /**
     * This is the same key that IntentUtils strips before guest code sees an intent.
     */
    public static final String EXTRA_GUEST_INTENT = "GaiaKey@_guest_intent_";
    public static final String EXTRA_INFO = "GaiaKey@_component_info_";
    public static final String EXTRA_TOKEN = "GaiaKey@_token_";

    private ShellIntentBuilder() {
    }

    public static Intent buildServiceShellIntent(Intent origin, String resolvedType, ServiceInfo info, int vpid, IBinder token) {
        Intent shell = new Intent();
        // Example: vpid 3 targets StubService$P3 in the host package. vpid picks the stub slot.
        shell.setClassName(GaiaHelper.HOST_PACKAGE, STUB_SERVICE_PREFIX + vpid);
        shell.setType(resolvedType);
        shell.putExtra(EXTRA_GUEST_INTENT, origin);
        shell.putExtra(EXTRA_INFO, info);
        // The token binder is wrapped in its own Bundle, stored under the same key as the extra
        // that holds it.
        Bundle b = new Bundle();
        b.putBinder(EXTRA_TOKEN, token);
        shell.putExtra(EXTRA_TOKEN, b);
        return shell;
    }
}
