/*
 * Drives PermissionListActivity and PermissionActivity under Robolectric. setUp denies CAMERA and
 * READ_CONTACTS in the shadow app and registers a PermissionInfo for each, labelled with the text
 * after the last dot. Each test starts an activity from one of its intent factories, clicks its
 * views and answers the runtime permission request through the shadow. It then checks finishing,
 * the result code and the denied-permissions extra. The cases cover launch mode, both mode, the
 * rationale dialog, back, and malformed intents.
 */
package com.seltatra.gaia.client.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.seltatra.gaia.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionListActivityTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(CAMERA, CONTACTS);
        for (String name : new String[]{CAMERA, CONTACTS}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            // For example, "android.permission.CAMERA" becomes the label "CAMERA", which listed()
            // compares against.
            info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
    }

    private PermissionListActivity start(Intent intent) {
        ActivityController<PermissionListActivity> controller = Robolectric.buildActivity(PermissionListActivity.class, intent);
        // setup() runs create, start, post-create, resume and visible, so the views exist and any
        // finish at startup has already happened.
        return controller.setup().get();
    }

    private static String[] listed(Activity activity) {
        // Each adapter item is cast to String, so the list's adapter is expected to hold the shown
        // labels themselves.
        ListView list = activity.findViewById(R.id.lv_permissions);
        String[] labels = new String[list.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (String) list.getAdapter().getItem(i);
        }
        return labels;
    }

    private static void answer(Activity activity, String[] permissions, int... results) {
        // Takes the activity's most recent permission request and checks it asked for exactly
        // these permissions in this order. It then feeds back the given results under that
        // request's code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void launchModeListsDeniedAndFinishesOkWhenAllGranted() {
        // With CONTACTS granted beforehand, only CAMERA is still denied and listed.
        shadowOf(app).grantPermissions(CONTACTS);
        PermissionListActivity activity = start(PermissionListActivity.createLaunchIntent("a.b", " Guest ", null, new String[]{CAMERA, CONTACTS}));
        // The guest name " Guest " is expected to be shown trimmed.
        assertEquals("Guest", ((TextView) activity.findViewById(R.id.tv_guest_name)).getText().toString());
        assertArrayEquals(new String[]{"CAMERA"}, listed(activity));

        activity.findViewById(R.id.tv_click_apply).performClick();
        // Only the still-denied CAMERA is requested. Granting it leaves nothing denied, so the
        // result is OK with no data intent at all.
        answer(activity, new String[]{CAMERA}, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void launchModeDenialReturnsDeniedAndOpensRationaleDialog() {
        // With a null guest name, the description view is checked against the
        // launcher_need_permission_decs string.
        PermissionListActivity activity = start(PermissionListActivity.createLaunchIntent("a.b", null, null, new String[]{CAMERA, CONTACTS}));
        assertEquals(app.getString(R.string.launcher_need_permission_decs),
                ((TextView) activity.findViewById(R.id.tv_permission_decs)).getText().toString());

        activity.findViewById(R.id.tv_click_apply).performClick();
        answer(activity, new String[]{CAMERA, CONTACTS}, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A partial denial still reports RESULT_OK, with the denied names in
        // EXTRA_PERMISSIONS_DENIED.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[]{CONTACTS}, shadowOf(activity).getResultIntent().getStringArrayExtra(PermissionListActivity.EXTRA_PERMISSIONS_DENIED));

        // no rationale left: "grant" opens the app's settings page, "deny" cancels
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cleared so the next started activity read below is the one the positive button started.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The same dialog is then used for the negative button, which turns the earlier RESULT_OK
        // into RESULT_CANCELED.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleDialogAsksAgain() {
        PermissionListActivity activity = start(PermissionListActivity.createLaunchIntent("a.b", "Guest", null, new String[]{CAMERA}));
        // Rationale is switched on after start but before the denial is answered, so the dialog
        // offers to ask again instead of opening settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity.findViewById(R.id.tv_click_apply).performClick();
        answer(activity, new String[]{CAMERA}, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must have issued a fresh request for CAMERA alone; granting it
        // finishes with OK.
        answer(activity, new String[]{CAMERA}, PackageManager.PERMISSION_GRANTED);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bothModeRunsHostFlowThenRuntimeRequestAndMergesDenied() {
        PermissionListActivity activity = start(PermissionListActivity.createBothModeIntent("a.b", "Guest", null, new String[]{CAMERA, CONTACTS}));
        // Both mode lists both denied permissions and hides the helper icon.
        assertEquals(2, listed(activity).length);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_helper_icon).getVisibility());

        activity.findViewById(R.id.tv_click_apply).performClick();
        // Apply first starts PermissionActivity for a result, and that host flow reports CAMERA as
        // still denied.
        ShadowActivity.IntentForResult hostFlow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), hostFlow.intent.getComponent().getClassName());
        Intent hostResult = new Intent().putExtra(PermissionListActivity.EXTRA_PERMISSIONS_DENIED, new String[]{CAMERA});
        shadowOf(activity).receiveResult(hostFlow.intent, Activity.RESULT_OK, hostResult);

        // After the host result, the runtime request still asks for both permissions. The returned
        // denied list merges the host's and the runtime denials in that order, holding CAMERA only
        // once.
        answer(activity, new String[]{CAMERA, CONTACTS}, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{CAMERA, CONTACTS},
                shadowOf(activity).getResultIntent().getStringArrayExtra(PermissionListActivity.EXTRA_PERMISSIONS_DENIED));
    }

    @Test
    public void hostFlowReturnsStillDeniedPermissions() {
        shadowOf(app).grantPermissions(CONTACTS);
        // CONTACTS is granted before the flow starts, so PermissionActivity's own request covers
        // CAMERA alone.
        Activity flow = Robolectric.buildActivity(PermissionActivity.class, PermissionActivity.createIntent(new String[]{CAMERA, CONTACTS}, true)).setup().get();
        // CAMERA is also granted in the shadow app before the answer, so the app's permission
        // state agrees with the granted result. The extra is then an empty array rather than
        // missing.
        shadowOf(app).grantPermissions(CAMERA);
        answer(flow, new String[]{CAMERA}, PackageManager.PERMISSION_GRANTED);
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        assertEquals(0, shadowOf(flow).getResultIntent().getStringArrayExtra(PermissionListActivity.EXTRA_PERMISSIONS_DENIED).length);
    }

    @Test
    public void backCancels() {
        PermissionListActivity activity = start(PermissionListActivity.createLaunchIntent("a.b", "Guest", null, new String[]{CAMERA}));
        // The back view gives RESULT_CANCELED and finishes.
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badIntentsFinishWithoutUi() {
        // A modeInt of 2 matches no mode, and the activity finishes at once with RESULT_OK.
        Intent noMode = PermissionListActivity.createLaunchIntent("a.b", "Guest", null, new String[]{CAMERA}).putExtra("modeInt", 2);
        PermissionListActivity activity = start(noMode);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // An empty permission array also finishes with OK, and the list view is never set up.
        activity = start(PermissionListActivity.createLaunchIntent("a.b", "Guest", null, new String[0]));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(activity.findViewById(R.id.lv_permissions));

        Intent noPackage = PermissionListActivity.createLaunchIntent("a.b", "Guest", null, new String[]{CAMERA});
        // Without the app_pkgname extra the activity cancels instead of succeeding.
        noPackage.removeExtra("app_pkgname");
        activity = start(noPackage);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
