/*
 * Starts a guest process of PKG and denies the relaunch permission. It then opens
 * PermissionListActivity for that one permission, presses apply and answers the request as
 * granted. The test checks that the screen finishes and that the guest process is no longer alive.
 */
package com.seltatra.gaia.server.am;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.R;
import com.seltatra.gaia.client.stub.PermissionListActivity;
import com.seltatra.gaia.stubs.GuestProcessStandIn.GuestProcess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Granting the relaunch permission ends the running guest processes. */
public class PermissionRelaunchTest extends AmTestBase {

    @Test
    public void grantingRelaunchPermissionEndsGuestProcesses() throws Exception {
        GuestProcess guest = start(PKG, 0);
        assertTrue(am.isProcessAlive(guest.pid));
        // The permission starts denied, so the grant below is a real change of state.
        shadowOf(app).denyPermissions(GaiaHelper.RELAUNCH_PERMISSION);

        Activity screen = Robolectric.buildActivity(PermissionListActivity.class,
                PermissionListActivity.createLaunchIntent(PKG, "Guest", null, new String[]{GaiaHelper.RELAUNCH_PERMISSION})).setup().get();
        // Pressing apply makes the screen request the permission, which the shadow records for the
        // next line.
        screen.findViewById(R.id.tv_click_apply).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // One GRANTED entry answers the single permission that was requested.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets queued work run, so the effects of the grant land before the assertions.
        idle();

        assertTrue(screen.isFinishing());
        assertFalse(am.isProcessAlive(guest.pid));
    }
}
