/*
 * Runs in the host, and as the same class inside the helper app, to ask for runtime permissions in
 * two steps: the host asks for those not yet granted, then, when asked and the helper is
 * installed, starts its twin in the helper with the same list and no helper step, and merges both
 * denied lists into its result. The host's denied list waits in a field between the callbacks.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import base.common.shared.utils.ArrayUtils;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.helper.compat.PermissionCompat;

/**
 * The host flow: requests the permissions for the host at runtime, and for the helper app too when
 * asked and installed. The result is RESULT_OK with the still-denied permissions under
 * {@link PermissionListActivity#EXTRA_PERMISSIONS_DENIED}.
 */
public class PermissionActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_ALSO_HELPER = "also_helper";
    private static final int REQUEST_CODE_HOST = 1;
    private static final int REQUEST_CODE_HELPER = 2;

    private String[] denied;

    public static Intent createIntent(String[] permissions, boolean alsoHelper) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(GaiaHelper.HOST_PACKAGE, PermissionActivity.class.getName()));
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_ALSO_HELPER, alsoHelper);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance does not ask again, as the earlier permission request or helper
        // launch is still outstanding.
        if (savedInstanceState != null) {
            return;
        }
        final String[] permissions = PermissionCompat.getDeniedPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS));
        // With nothing denied, the empty array goes straight on to the helper step without showing
        // a dialog.
        if (permissions.length == 0) {
            afterHost(permissions);
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_HOST);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_HOST) {
            // Re-checks the requested permissions instead of reading grantResults, so the list
            // holds what is still denied after the user's answers.
            afterHost(PermissionCompat.getDeniedPermissions(this, permissions));
        }
    }

    private void afterHost(final String[] hostDenied) {
        denied = hostDenied;
        final Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_ALSO_HELPER, false) && ClientManager.get().isPackageInstalled(GaiaHelper.HELPER_PACKAGE)) {
            // The false flag keeps the helper's copy from starting a helper step of its own.
            final Intent helperIntent = createIntent(intent.getStringArrayExtra(EXTRA_PERMISSIONS), false);
            helperIntent.setComponent(new ComponentName(GaiaHelper.HELPER_PACKAGE, PermissionActivity.class.getName()));
            startActivityForResult(helperIntent, REQUEST_CODE_HELPER);
            return;
        }
        finishWithDenied(null);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_HELPER) {
            finishWithDenied(data == null ? null : data.getStringArrayExtra(PermissionListActivity.EXTRA_PERMISSIONS_DENIED));
        }
    }

    /**
     * merge drops duplicates: host denied [A, B] and helper denied [B] give [A, B]; with no helper
     * list the host list is used as is.
     */
    private void finishWithDenied(final String[] helperDenied) {
        final Intent result = new Intent();
        result.putExtra(PermissionListActivity.EXTRA_PERMISSIONS_DENIED, ArrayUtils.merge(denied, helperDenied));
        setResult(RESULT_OK, result);
        finish();
    }
}
