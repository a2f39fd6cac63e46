/*
 * Shows a screen that lists the permissions an app needs, lets the user request them, and returns
 * to the caller which permissions stayed denied. Callers build the intent with createLaunchIntent
 * or createBothModeIntent. onStart reads those extras once and checks them, then inflates one of
 * two layouts from the host package's resources. In LAUNCH mode the still-denied permissions are
 * requested directly. In the other mode the screen first runs PermissionActivity through a
 * PermissionRequester, then requests whatever is still denied. Denials from the system request
 * either finish with RESULT_OK or lead to a dialog that retries the request or opens app settings.
 */
package com.seltatra.gaia.client.stub;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import base.common.shared.utils.ArrayUtils;
import base.common.shared.utils.BitmapUtils;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.client.ClientManager;
import com.seltatra.gaia.helper.compat.PermissionCompat;
import com.seltatra.gaia.helper.compat.permission.IntentLauncher;
import com.seltatra.gaia.helper.compat.permission.PermissionCallback;
import com.seltatra.gaia.helper.compat.permission.PermissionRequester;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PermissionListActivity extends AppCompatActivity {

    /**
     * Intent extra keys written by the two create methods and read back in onStart; both sides
     * must use the same constants.
     */
    private static final String EXTRA_NEED_REQUEST_PERMISSION = "need_request_permission";
    private static final String EXTRA_MODE_INT = "modeInt";

    private static final String EXTRA_APP_PKGNAME = "app_pkgname";
    private static final String EXTRA_APP_NAME = "app_name";
    private static final String EXTRA_APP_ICON = "app_icon";


    /**
     * Public so that callers can read the String[] of permissions still denied from the RESULT_OK
     * data.
     */
    public static final String EXTRA_PERMISSIONS_DENIED = "rlt_permissions_denied";

    /**
     * Code for system permission requests; only this code is handled in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 743;
    /**
     * Code for the PermissionRequester round; the callback acts on it only while the activity is
     * not finishing.
     */
    private static final int REQUEST_CODE_GRANT = REQUEST_CODE_PERMISSIONS + 1;

    private static final String TAG = GaiaHelper.getTag(PermissionListActivity.class);

    /**
     * onStart runs again after returning from app settings or PermissionActivity, so this flag
     * makes the views build only once for each instance.
     */
    private boolean started = false;
    /**
     * Set in onStart when GaiaHelper.RELAUNCH_PERMISSION is among the requested permissions; this
     * then makes the finish paths call OsUtils.requestRelaunch.
     */
    private boolean needRelaunch = false;

    /**
     * Denials reported by the PermissionRequester callback; null until that callback runs, and
     * added to the result by finishWithResult and handleDeniedPermissions.
     */
    private String[] deniedPermissions;

    private PermissionRequester permissionRequester;
    private PermissionCallback permissionCallback;

    /**
     * Kept in a field so that an open rationale dialog can be cancelled before a new one replaces
     * it.
     */
    private AlertDialog permissionDialog;

    /**
     * The ordinal is what goes into the intent, so reordering these constants changes how existing
     * intents are read.
     */
    public enum Mode {
        LAUNCH,
        BOTH_CM,
    }


    @Nullable
    private String pkgName;
    @Nullable
    private String appName;
    @Nullable
    private Bitmap appIcon;

    /**
     * Shows permission labels; each row is inflated by name from the host package's resources, not
     * from the layout id passed to the constructor.
     */
    public static class PermissionAdapter extends ArrayAdapter<String> {

        private final ResourceHelper resourceHelper;

        @NonNull
        @Override
        public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
            final String item = getItem(position);
            final View view = resourceHelper.inflate(getContext(), "layout_permission_item");
            ((TextView) resourceHelper.findView(view, "tv_permission_name")).setText(item);
            return view;
        }

        /**
         * Private, so only this activity builds adapters, with a ResourceHelper bound to the host
         * package.
         */
        private PermissionAdapter(final ResourceHelper resourceHelper, final Context context, @LayoutRes final int textViewResourceId, @NonNull final String[] permissionLabels) {
            super(context, textViewResourceId, permissionLabels);
            this.resourceHelper = resourceHelper;
        }
    }


    /**
     * Picks the dialog from shouldShowRequestPermissionRationale, which exists only from API 23.
     * Below that the list stays empty and the settings variant is used. The message is the host
     * description string, a newline, then the label set's toString, for example "[Camera,
     * Location]".
     */
    private void showRationaleDialog(final String[] permissions) {

        // A local list that hides the deniedPermissions field; it holds only the permissions for
        // which the system will still show a rationale.
        final List<String> deniedPermissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final String permission : permissions) {
                if (this.shouldShowRequestPermissionRationale(permission)) {
                    deniedPermissions.add(permission);
                }
            }
        }

        final Context context = ClientManager.get().getHostContext();
        final Resources resources = context.getResources();
        final ResourceHelper resourceHelper = new ResourceHelper(resources, GaiaHelper.HOST_PACKAGE);

        final StringBuilder permissionMessageBuilder = new StringBuilder();
        permissionMessageBuilder.append(resourceHelper.getString("launcher_need_permission_decs"))
                .append("\n")
                .append(getPermissionLabels(permissions).toString())
        ;
        // If at least one permission still allows a rationale, the positive button asks again for
        // the whole array. Otherwise the user must grant the permissions in the app settings page.
        if (!deniedPermissions.isEmpty()) {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.cancel();
            }
            permissionDialog = new AlertDialog.Builder(PermissionListActivity.this)
                    .setTitle(resourceHelper.getString("permission_need_dialog_header"))
                    .setMessage(permissionMessageBuilder.toString())
                    .setPositiveButton(resourceHelper.getString("to_grant"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ActivityCompat.requestPermissions(PermissionListActivity.this, permissions, REQUEST_CODE_PERMISSIONS);
                        }
                    })
                    .setNegativeButton(resourceHelper.getString("deny"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            cancelAndFinish();
                        }
                    })
                    .create();
        } else {
            permissionDialog = new AlertDialog.Builder(PermissionListActivity.this)
                    .setTitle(resourceHelper.getString("permission_need_dialog_header"))
                    .setMessage(permissionMessageBuilder.toString())
                    .setPositiveButton(resourceHelper.getString("to_grant"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            openAppSettings();
                        }
                    })
                    .setNegativeButton(resourceHelper.getString("deny"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            cancelAndFinish();
                        }
                    })
                    .create();
        }
        permissionDialog.show();
    }

    /**
     * The component is the host package plus this class's canonical name, so the host can start
     * the screen from another context. The icon is shrunk to 256 KB because intent extras pass
     * through the binder, which limits transaction size.
     */
    public static Intent createBothModeIntent(@NonNull final String pkgName, @Nullable final String appName, @Nullable final Bitmap appIcon, @NonNull final String[] permission) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(GaiaHelper.HOST_PACKAGE, PermissionListActivity.class.getCanonicalName()));
        intent.putExtra(EXTRA_NEED_REQUEST_PERMISSION, permission);
        intent.putExtra(EXTRA_MODE_INT, Mode.BOTH_CM.ordinal());
        intent.putExtra(EXTRA_APP_PKGNAME, pkgName);
        intent.putExtra(EXTRA_APP_NAME, appName);
        if (appIcon != null) {
            intent.putExtra(EXTRA_APP_ICON, BitmapUtils.limitByteSize(appIcon, 256 * 1024));//256K以下
        }
        return intent;
    }

    /**
     * Same as createBothModeIntent except that the mode extra is LAUNCH, which selects the guest
     * layout in onStart.
     */
    public static Intent createLaunchIntent(@NonNull final String pkgName, @Nullable final String appName, @Nullable final Bitmap appIcon, @NonNull final String[] permission) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(GaiaHelper.HOST_PACKAGE, PermissionListActivity.class.getCanonicalName()));
        intent.putExtra(EXTRA_NEED_REQUEST_PERMISSION, permission);
        intent.putExtra(EXTRA_MODE_INT, Mode.LAUNCH.ordinal());
        intent.putExtra(EXTRA_APP_PKGNAME, pkgName);
        intent.putExtra(EXTRA_APP_NAME, appName);
        if (appIcon != null) {
            intent.putExtra(EXTRA_APP_ICON, BitmapUtils.limitByteSize(appIcon, 256 * 1024));//256K以下
        }
        return intent;
    }

    /**
     * A null or empty array means there is nothing to ask, so the screen finishes at once with
     * RESULT_OK. If the request itself throws, it is logged and the screen finishes the same way,
     * carrying any denials already stored in the field.
     */
    private void requestNeededPermissions(final String[] permissions) {
        if (permissions == null || permissions.length <= 0) {
            finishWithResult();
            return;
        }
        try {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
        } catch (Throwable t) {
            LogUtils.logException(TAG, t);
            finishWithResult();
        }
    }

    /**
     * Unknown or unreadable permissions are skipped without notice. The HashSet removes duplicate
     * labels and keeps no order. For example, two permissions that share the label "Location" give
     * a single row.
     */
    private Set<String> getPermissionLabels(final String[] permissions) {
        final PackageManager packageManager = getPackageManager();
        final Set<String> permissionLabelSet = new HashSet<>();
        for (final String permission : permissions) {
            try {
                final PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                final String permissionLabel = String.valueOf(permissionInfo.loadLabel(packageManager));
                permissionLabelSet.add(permissionLabel);
            } catch (final Throwable ignored) {
            }
        }
        return permissionLabelSet;
    }

    /**
     * Opens the system details page for this activity's package. The activity stays open
     * underneath, and the started flag stops onStart from rebuilding the views when the user comes
     * back.
     */
    private void openAppSettings() {
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(intent);
    }

    /**
     * The button starts PermissionActivity through the requester. When the callback reports
     * REQUEST_CODE_GRANT, the denials are stored and the permissions PermissionCompat still
     * reports as denied go on to the system request. The list shows every needed permission, not
     * only the denied ones.
     */
    private void showHostPermissionView(final Intent intent, final String[] needRequestPermission) {
        final Intent permissionIntent = PermissionActivity.createIntent(needRequestPermission, true);
        permissionRequester = new PermissionRequester(new IntentLauncher(permissionIntent));
        // The denials are stored for any request code, but only the grant round goes on to the
        // system request.
        permissionCallback = (requestCode, deniedPermissions) -> {
            PermissionListActivity.this.deniedPermissions = deniedPermissions;

            if (requestCode == REQUEST_CODE_GRANT && !isFinishing()) {
                requestNeededPermissions(PermissionCompat.getDeniedPermissions(this, needRequestPermission));
            }
        };
        final Context context = ClientManager.get().getHostContext();
        final Resources resources = context.getResources();
        final ResourceHelper resourceHelper = new ResourceHelper(resources, GaiaHelper.HOST_PACKAGE);

        final PackageManager hostPackageManager = ClientManager.get().getHostPackageManager();
        final View hostPermissionView = resourceHelper.inflate(context, "activity_permission_host");
        setContentView(hostPermissionView);
        final ImageView backView = (ImageView) resourceHelper.findView(hostPermissionView, "iv_back");
        backView.setOnClickListener((v) -> {
            cancelAndFinish();
        });

        final ImageView launchIconView = (ImageView) resourceHelper.findView(hostPermissionView, "iv_launch_icon");
        final ImageView helperIconView = (ImageView) resourceHelper.findView(hostPermissionView, "iv_helper_icon");
        // With no icon passed in, the host and helper package icons are shown side by side. The
        // helper icon is hidden when its package is missing or has no icon. A failure to load the
        // host icon only leaves that view unchanged.
        if (appIcon == null) {
            try {
                final Drawable drawable = hostPackageManager.getApplicationIcon(GaiaHelper.HOST_PACKAGE);
                launchIconView.setImageDrawable(drawable);
            } catch (final Throwable ignored) {
            }
            try {
                final Drawable drawable = hostPackageManager.getApplicationIcon(GaiaHelper.HELPER_PACKAGE);
                if (drawable != null) {
                    helperIconView.setImageDrawable(drawable);
                } else {
                    helperIconView.setVisibility(View.GONE);
                }
            } catch (final PackageManager.NameNotFoundException e) {
                helperIconView.setVisibility(View.GONE);
            }
        } else {
            launchIconView.setImageBitmap(appIcon);
            helperIconView.setVisibility(View.GONE);
        }

        final TextView clickApplyView = (TextView) resourceHelper.findView(hostPermissionView, "tv_click_apply");
        clickApplyView.setOnClickListener((v) -> {
            // Results come back through onActivityResult, which hands them to this requester.
            permissionRequester.request(this, REQUEST_CODE_GRANT, permissionCallback);
        });

        final ListView permissionListView = (ListView) resourceHelper.findView(hostPermissionView, "lv_permissions");
        final PermissionAdapter permissionAdapter = new PermissionAdapter(resourceHelper, this, android.R.layout.simple_list_item_1, getPermissionLabels(needRequestPermission).toArray(new String[0]));
        permissionListView.setAdapter(permissionAdapter);
    }

    /**
     * The guest layout shows the app's trimmed name. If there is no name, it fills the description
     * view from the host strings instead. The icon falls back to the host context's application
     * icon.
     */
    private void showGuestPermissionView(final Intent intent, final String[] needRequestPermission) {
        final Context context = ClientManager.get().getHostContext();
        final Resources resources = context.getResources();
        final ResourceHelper resourceHelper = new ResourceHelper(resources, GaiaHelper.HOST_PACKAGE);

        final View guestPermissionView = resourceHelper.inflate(context, "activity_permission");
        setContentView(guestPermissionView);

        final ImageView backView = (ImageView) resourceHelper.findView(guestPermissionView, "iv_back");
        backView.setOnClickListener((v) -> {
            cancelAndFinish();
        });
        final ImageView guestIconView = (ImageView) resourceHelper.findView(guestPermissionView, "iv_guest_icon");
        final TextView guestNameView = (TextView) resourceHelper.findView(guestPermissionView, "tv_guest_name");
        if (appName != null) {
            guestNameView.setText(appName.trim());
        } else {
            final TextView permissionDecsView = (TextView) resourceHelper.findView(guestPermissionView, "tv_permission_decs");
            permissionDecsView.setText(resourceHelper.getString("launcher_need_permission_decs"));
        }
        if (appIcon != null) {
            guestIconView.setImageBitmap(appIcon);
        } else {
            final Drawable guestIcon = context.getApplicationInfo().loadIcon(context.getPackageManager());
            guestIconView.setImageDrawable(guestIcon);
        }

        // Checked once, when the view is built. Both the list and the button use this snapshot, so
        // if nothing is denied here, a click finishes straight away.
        final String[] permissionsToRequest = PermissionCompat.getDeniedPermissions(this, needRequestPermission);
        final TextView clickApplyView = (TextView) resourceHelper.findView(guestPermissionView, "tv_click_apply");
        clickApplyView.setOnClickListener((v) -> {
            requestNeededPermissions(permissionsToRequest);
        });

        final ListView permissionListView = (ListView) resourceHelper.findView(guestPermissionView, "lv_permissions");
        final PermissionAdapter permissionAdapter = new PermissionAdapter(resourceHelper, this, android.R.layout.simple_list_item_1, getPermissionLabels(permissionsToRequest).toArray(new String[0]));
        permissionListView.setAdapter(permissionAdapter);
    }

    /**
     * Used for every user-driven exit (back button, back view, deny button); it returns
     * RESULT_CANCELED with no data.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    /**
     * The relaunch request comes before the result is set and before the activity finishes.
     * Denials reported by the PermissionRequester round go in the result, so a final system
     * request where everything was granted can still report earlier denials.
     */
    private void finishWithResult() {
        if (needRelaunch) {
            OsUtils.requestRelaunch();
        }
        if (deniedPermissions != null && deniedPermissions.length > 0) {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_PERMISSIONS_DENIED, deniedPermissions);
            this.setResult(RESULT_OK, resultIntent);
        } else {
            this.setResult(RESULT_OK);
        }
        this.finish();
    }

    /**
     * A relaunch is requested only if the relaunch permission is needed and was granted, meaning
     * it is not among these denials. The denials are combined with any from the
     * PermissionRequester round, and the result is set before the dialog opens. The dialog's deny
     * button then replaces it with RESULT_CANCELED, and a retry where everything is granted
     * replaces it through finishWithResult.
     */
    private void handleDeniedPermissions(final String[] deniedPermissions) {
        if (deniedPermissions == null || deniedPermissions.length <= 0) {
            this.finishWithResult();
        }
        if (needRelaunch && !ArrayUtils.contains(deniedPermissions, GaiaHelper.RELAUNCH_PERMISSION)) {
            OsUtils.requestRelaunch();
        }
        final Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_PERMISSIONS_DENIED, ArrayUtils.merge(deniedPermissions, this.deniedPermissions));
        PermissionListActivity.this.setResult(RESULT_OK, resultIntent);

        showRationaleDialog(deniedPermissions);
    }

    /**
     * Passes activity results to the requester so it can complete the PermissionActivity round.
     * permissionRequester stays null in LAUNCH mode, where no such activity is launched.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(permissionRequester!=null)
            permissionRequester.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets RESULT_CANCELED before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        cancelAndFinish();
        super.onBackPressed();
    }

    /**
     * Only logs; all setup happens once in onStart.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * permissions and grantResults are parallel arrays. An empty pair, as happens when a request
     * is interrupted, gives no denials and leads to finishWithResult. Results for other request
     * codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                final List<String> deniedTmp = new LinkedList<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedTmp.add(permissions[i]);
                    }
                }
                final String[] deniedPermissions = deniedTmp.toArray(new String[0]);
                if (deniedPermissions.length <= 0) {
                    LogUtils.logf(TAG, "all permission granted: %s", Arrays.asList(permissions));
                    this.finishWithResult();
                } else {
                    LogUtils.logf(TAG, "some permission denied: %s", Arrays.asList(deniedPermissions));
                    handleDeniedPermissions(deniedPermissions);
                }
                break;
        }
    }

    /**
     * Checks run in order: mode, permission list, then package name. A missing mode reads as -1,
     * and like an out-of-range value it finishes with RESULT_OK, as does an empty list. A missing
     * package name cancels. For example, modeInt 1 maps to BOTH_CM and shows the host view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        if (started) {
            return;
        }
        started = true;

        final Intent intent = this.getIntent();
        LogUtils.logf(TAG, "onCreate() with intent: %s", intent);

        final int modeInt = intent.getIntExtra(EXTRA_MODE_INT, -1);
        if (modeInt < 0 || modeInt >= Mode.values().length) {
            this.finishWithResult();
            return;
        }
        final Mode mode = Mode.values()[modeInt];
        final String[] needRequestPermission = intent.getStringArrayExtra(EXTRA_NEED_REQUEST_PERMISSION);
        if (ArrayUtils.isEmpty(needRequestPermission)) {
            this.finishWithResult();
            return;
        }
        // Set before the package-name check, but it only has an effect in finishWithResult and
        // handleDeniedPermissions.
        if (ArrayUtils.contains(needRequestPermission, GaiaHelper.RELAUNCH_PERMISSION)) {
            needRelaunch = true;
        }
        this.pkgName = intent.getStringExtra(EXTRA_APP_PKGNAME);//@Nullable
        this.appName = intent.getStringExtra(EXTRA_APP_NAME);//@Nullable
        this.appIcon = intent.getParcelableExtra(EXTRA_APP_ICON);//@Nullable
        if (pkgName == null) {
            this.cancelAndFinish();
            return;
        }

        LogUtils.logf(TAG, "prepared to request(%s) permissions: %s", mode, Arrays.asList(needRequestPermission));
        switch (mode) {
            // default comes before LAUNCH, so any other mode falls through to the guest view.
            default:
            case LAUNCH:
                showGuestPermissionView(intent, needRequestPermission);
                break;
            case BOTH_CM:
                showHostPermissionView(intent, needRequestPermission);
                break;
        }
    }

    /**
     * Only logs; nothing is released here.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

}
