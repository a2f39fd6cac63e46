/*
 * Wraps an IntentLauncher. request stores the code and callback, then launches, and
 * onActivityResult, when fed the activity's results, delivers the denied list once.
 */
package com.seltatra.gaia.helper.compat.permission;

import android.app.Activity;
import android.content.Intent;

import com.seltatra.gaia.client.stub.PermissionListActivity;

/** Runs a permission flow activity for a result and hands its denied list to a callback. */
public class PermissionRequester {

    private final IntentLauncher launcher;
    private int requestCode;
    private PermissionCallback callback;

    public PermissionRequester(IntentLauncher launcher) {
        this.launcher = launcher;
    }

    /**
     * Only one request is tracked, so a second call before the result arrives replaces the earlier
     * code and callback.
     */
    public void request(Activity activity, int requestCode, PermissionCallback callback) {
        this.requestCode = requestCode;
        this.callback = callback;
        launcher.launch(activity, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another code, or results arriving after delivery, are ignored.
        if (callback == null || requestCode != this.requestCode) {
            return;
        }
        final PermissionCallback cb = callback;
        // The callback is cleared before the call, so a request started from inside the callback
        // keeps its new callback and a repeated result is dropped.
        callback = null;
        // The outcome comes only from the extra, whatever resultCode says.
        cb.onResult(requestCode, data == null ? null : data.getStringArrayExtra(PermissionListActivity.EXTRA_PERMISSIONS_DENIED));
    }
}
