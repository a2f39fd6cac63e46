/*
 * Holds one fixed intent and starts it from any given activity for a result.
 */
package com.seltatra.gaia.helper.compat.permission;

import android.app.Activity;
import android.content.Intent;

/** Starts one intent for a result. */
public class IntentLauncher {

    private final Intent intent;

    public IntentLauncher(Intent intent) {
        this.intent = intent;
    }

    /**
     * The request code is what the activity later receives along with the result.
     */
    public void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
