/*
 * Shows a one-time onboarding dialog that asks for camera, microphone, contacts and, optionally,
 * location permissions, each from its own row. `showIfNeeded` reads the resource switches, scans
 * the manifest for a location permission and loads the persisted "already requested" flag. It
 * caches all of these in static fields for the rest of the process, then opens the dialog only if
 * some listed permission is still missing. Each row click goes through
 * `PermissionHelper.ensurePermission`, whose callbacks refresh the granted state and close the
 * dialog once every shown row is granted. `dismiss` reports the final grant ratio and each granted
 * permission to analytics, and a layout listener rebuilds the views when the screen orientation
 * changes.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

class PermissionDialog2 extends Dialog {

    /**
     * These four statics are filled lazily by the first `showIfNeeded` call and kept for the life
     * of the process. The dialog instance reads `showLocation` and `locationPermission`, so it
     * must only be built after `showIfNeeded` has filled them.
     */
    private static Boolean dialogEnabled;
    private static String locationPermission;
    private static Boolean cumulativeRequested;
    private static Boolean showLocation;

    /**
     * Orientation in effect when the views were last built; `LayoutChangeListener` compares it
     * with the current configuration to decide whether to rebuild.
     */
    Activity activity;
    int orientation;

    /**
     * `totalCount` is the number of rows shown (3, or 4 with location), and `grantedCount` is how
     * many of them are currently granted, recomputed by `updateGrantedState`.
     */
    private int totalCount = 0;
    private int grantedCount = 0;

    /**
     * Entry point that opens the dialog at most once per stored preferences. After the first
     * successful show, the persisted flag and the cached `cumulativeRequested` both short-circuit
     * later calls.
     */
    static void showIfNeeded(Activity activity) {
        // A null check on the boxed Boolean marks "not yet initialised", so the resource and
        // package lookups run only once per process. If the feature is disabled,
        // `cumulativeRequested` stays null, but the `||` below never reads it.
        if (dialogEnabled == null) {
            final Resources resources = activity.getResources();
            dialogEnabled = resources.getBoolean(R.bool.toktv_permissions_dialog_enabled);
            if (dialogEnabled) {
                PackageManager pm = activity.getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo(activity.getPackageName(),
                                                       PackageManager.GET_PERMISSIONS);

                    // The first fine or coarse location entry in the requested-permission list
                    // wins. If neither appears, or the package lookup fails, `locationPermission`
                    // stays null and location is left out entirely.
                    for (String rp : pi.requestedPermissions) {
                        if (rp.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                            break;
                        } else if (rp.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                // The location row appears only when the manifest requests location, the resource
                // switch allows it, and the app-level opt-out is off.
                showLocation = (locationPermission != null)
                        && resources.getBoolean(R.bool.toktv_permissions_dialog_location_enabled)
                        && !AppConfig.locationOptOut;

                SharedPreferences pref = AppConfig.getUserPreferences(activity);
                cumulativeRequested = pref.getBoolean("permissions.cumulativeDialogRequested", false);
            }
        }

        // Either the feature is off or the dialog was already shown once, so nothing is checked or
        // shown.
        if (!dialogEnabled || cumulativeRequested) {
            return;
        }

        boolean camera = PermissionHelper.hasPermission(activity, Manifest.permission.CAMERA);
        boolean mic = PermissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO);
        boolean contacts = PermissionHelper.hasPermission(activity, Manifest.permission.READ_CONTACTS);
        boolean location = (locationPermission != null && PermissionHelper.hasPermission(activity, locationPermission));

        // Missing location counts only when the location row would be shown. For example, with
        // camera, microphone and contacts granted and `showLocation` false, no dialog appears even
        // if location is denied.
        boolean showDialog = (!camera || !mic || !contacts || (showLocation && !location));
        if (showDialog) {
            Dialog dialog = new PermissionDialog2(activity);
            dialog.show();

            // The flag is set in memory and persisted right after showing, whether or not the user
            // grants anything, so the dialog is never offered again.
            cumulativeRequested = true;

            SharedPreferences pref = AppConfig.getUserPreferences(activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("permissions.cumulativeDialogRequested", true);
            editor.apply();
        }
    }

    /**
     * Private so that only `showIfNeeded`, after filling the static fields, can build the dialog.
     */
    private PermissionDialog2(Activity activity) {
        super(activity, R.style.TokTv_AppTheme_Translucent);

        this.activity = activity;
        totalCount = showLocation ? 4 : 3;

        setupViews();
    }

    /**
     * Builds the whole content from scratch and is called both from the constructor and again
     * after an orientation change. Because `setContentView` inflates new views, every click
     * listener and granted indicator has to be reapplied here, which is why this method ends with
     * `updateGrantedState`.
     */
    final void setupViews() {
        final Resources resources = activity.getResources();
        orientation = resources.getConfiguration().orientation;
        setContentView(R.layout.toktv_dialog_permissions);

        final View root = findViewById(R.id.toktv_root);

        final int cumulativeStyle = R.style.TokTv_Permission_View_Cumulative;
        Drawable imageDrawable = null;
        String titleText = null;
        String messageText = null;
        // Image, title and message are taken from attributes of the cumulative style when present;
        // otherwise they fall back to the built-in microphone drawable and default strings.
        if (ResourceCompat.hasAttr(activity, cumulativeStyle, R.attr.toktvPermissionViewImage_Cumulative)) {
            imageDrawable = ResourceCompat.getDrawableAttr(activity,
                                                           cumulativeStyle,
                                                           R.attr.toktvPermissionViewImage_Cumulative);
        } else {
            imageDrawable = ResourceCompat.getDrawableCompat(activity,
                                                             R.drawable.toktv_permission_request_mic);
        }
        if (ResourceCompat.hasAttr(activity, cumulativeStyle, R.attr.toktvPermissionViewTitle_Cumulative)) {
            titleText = ResourceCompat.getStringAttr(activity,
                                                     cumulativeStyle,
                                                     R.attr.toktvPermissionViewTitle_Cumulative);
        } else {
            titleText = activity.getString(R.string.toktv_dialog_permissions_title);
        }
        if (ResourceCompat.hasAttr(activity, cumulativeStyle, R.attr.toktvPermissionViewMessage_Cumulative)) {
            messageText = ResourceCompat.getStringAttr(activity,
                                                       cumulativeStyle,
                                                       R.attr.toktvPermissionViewMessage_Cumulative);
        } else {
            messageText = activity.getString(R.string.toktv_dialog_permissions_message);
        }

        // A null drawable or empty text leaves whatever the layout itself defines.
        if (imageDrawable != null) {
            ImageView image = (ImageView) root.findViewById(R.id.toktv_permissions_image);
            image.setImageDrawable(imageDrawable);
        }
        if (!StringUtils.isEmpty(titleText)) {
            TextView title = (TextView) root.findViewById(R.id.toktv_permissions_title);
            title.setText(titleText);
        }
        if (!StringUtils.isEmpty(messageText)) {
            TextView message = (TextView) root.findViewById(R.id.toktv_permissions_message);
            message.setText(messageText);
        }

        // Each rebuild adds a listener to the freshly inflated root, so earlier listeners do not
        // pile up on the new views.
        root.addOnLayoutChangeListener(new LayoutChangeListener(this));

        // `cancel()` on a Dialog ends in `dismiss()`, so cancelling also reports the analytics
        // below.
        findViewById(R.id.toktv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        findViewById(R.id.toktv_permission_cam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(Manifest.permission.CAMERA);
            }
        });
        findViewById(R.id.toktv_permission_mic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(Manifest.permission.RECORD_AUDIO);
            }
        });
        findViewById(R.id.toktv_permission_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(Manifest.permission.READ_CONTACTS);
            }
        });
        // When location is not offered, its row is hidden, which matches `totalCount` being 3.
        if (showLocation) {
            findViewById(R.id.toktv_permission_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission(locationPermission);
                }
            });
        } else {
            findViewById(R.id.toktv_permission_location).setVisibility(View.GONE);
        }

        updateGrantedState();
    }

    /**
     * Recounts granted permissions from zero on each call and, for each row, swaps the plain icon
     * for the granted icon and makes a granted row unclickable so it cannot be requested again.
     */
    private void updateGrantedState() {
        grantedCount = 0;
        if (PermissionHelper.hasPermission(activity, Manifest.permission.CAMERA)) {
            findViewById(R.id.toktv_permission_cam).setClickable(false);
            findViewById(R.id.toktv_permission_cam_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.toktv_permission_cam_granted_icon).setVisibility(View.VISIBLE);
            grantedCount++;
        } else {
            findViewById(R.id.toktv_permission_cam).setClickable(true);
            findViewById(R.id.toktv_permission_cam_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.toktv_permission_cam_granted_icon).setVisibility(View.INVISIBLE);
        }
        if (PermissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            findViewById(R.id.toktv_permission_mic).setClickable(false);
            findViewById(R.id.toktv_permission_mic_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.toktv_permission_mic_granted_icon).setVisibility(View.VISIBLE);
            grantedCount++;
        } else {
            findViewById(R.id.toktv_permission_mic).setClickable(true);
            findViewById(R.id.toktv_permission_mic_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.toktv_permission_mic_granted_icon).setVisibility(View.INVISIBLE);
        }
        if (PermissionHelper.hasPermission(activity, Manifest.permission.READ_CONTACTS)) {
            findViewById(R.id.toktv_permission_contacts).setClickable(false);
            findViewById(R.id.toktv_permission_contacts_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.toktv_permission_contacts_granted_icon).setVisibility(View.VISIBLE);
            grantedCount++;
        } else {
            findViewById(R.id.toktv_permission_contacts).setClickable(true);
            findViewById(R.id.toktv_permission_contacts_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.toktv_permission_contacts_granted_icon).setVisibility(View.INVISIBLE);
        }
        // The location row is counted only when shown, keeping `grantedCount` on the same scale as
        // `totalCount`.
        if (showLocation) {
            if (PermissionHelper.hasPermission(activity, locationPermission)) {
                findViewById(R.id.toktv_permission_location).setClickable(false);
                findViewById(R.id.toktv_permission_location_icon).setVisibility(View.INVISIBLE);
                findViewById(R.id.toktv_permission_location_granted_icon).setVisibility(View.VISIBLE);
                grantedCount++;
            } else {
                findViewById(R.id.toktv_permission_location).setClickable(true);
                findViewById(R.id.toktv_permission_location_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.toktv_permission_location_granted_icon).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Asks for one permission through the shared helper. If the permission is already granted,
     * `onGranted` runs immediately, and otherwise it runs once the result is dispatched.
     */
    private void requestPermission(final String permission) {
        PermissionHelper.ensurePermission(activity, permission, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                updateGrantedState();

                // Either location variant counts here, since `locationPermission` may hold fine or
                // coarse.
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // Once location is granted, any existing chat under this key is deleted, and
                    // the client is told that location became available.
                    final Chat c = ChatManager.getVfcChat(activity, "vfc.location.permission", false);
                    if (c != null) {
                        ChatManager.deleteChat(activity, c, false, null);
                    }

                    TokTvClient.getInstance().onLocationPermissionGranted();
                }

                // The dialog closes by itself once every shown row is granted, for example 4 of 4
                // with location or 3 of 3 without.
                if (totalCount == grantedCount) {
                    dismiss();
                }
            }

            @Override
            public void onDenied() {
                // Permanently denied: send the user to the app's system settings
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // Opens this app's system details screen so the user can grant the permission
                    // manually. The new-task and exclude-from-recents flags keep that screen out
                    // of the activity's own task and the recents list.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    try {
                        activity.startActivity(intent);
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * Refreshes the rows whenever the dialog becomes visible, since permissions may have changed
     * elsewhere, such as in system settings.
     */
    @Override
    protected void onStart() {
        super.onStart();

        updateGrantedState();
    }

    /**
     * Every close path comes through here, including cancel and auto-dismiss after all grants, so
     * analytics are sent once per close.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        // The float cast avoids integer division, which would give 0 for anything short of all
        // granted. For example, 2 of 4 gives 0.5 × 100 = 50, and 1 of 3 gives 33.33…, which rounds
        // to 33. `totalCount` is always 3 or 4, so it is never zero.
        long value = Math.round(((float) grantedCount / totalCount) * 100);
        TokTvAnalyticsHelper.trackEvent(
                activity, "User", "PermissionOnboarding", "DialogShown", value);

        // Each grant is re-checked live rather than taken from `grantedCount`, so every granted
        // permission is reported on its own.
        if (PermissionHelper.hasPermission(activity, Manifest.permission.CAMERA)) {
            TokTvAnalyticsHelper.trackEvent(activity, "User", "PermissionOnboarding", "CameraGranted");
        }
        if (PermissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            TokTvAnalyticsHelper.trackEvent(activity, "User", "PermissionOnboarding", "MicrophoneGranted");
        }
        if (PermissionHelper.hasPermission(activity, Manifest.permission.READ_CONTACTS)) {
            TokTvAnalyticsHelper.trackEvent(activity, "User", "PermissionOnboarding", "ContactsGranted");
        }
        if (showLocation && PermissionHelper.hasPermission(activity, locationPermission)) {
            TokTvAnalyticsHelper.trackEvent(activity, "User", "PermissionOnboarding", "LocationGranted");
        }
    }

    // Rebuilds the views when the orientation changes
    static class LayoutChangeListener implements View.OnLayoutChangeListener {
        /**
         * Runs `setupViews` on the listener's dialog; it is posted rather than called so the
         * rebuild happens after the current layout pass finishes.
         */
        static class RelayoutRunnable implements Runnable {
            final LayoutChangeListener listener;

            RelayoutRunnable(LayoutChangeListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.dialog.setupViews();
            }
        }

        final PermissionDialog2 dialog;

        LayoutChangeListener(PermissionDialog2 dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Rebuilds only on an actual orientation change, since ordinary layout changes leave
            // the recorded orientation equal to the current one.
            if (dialog.orientation != dialog.activity.getResources().getConfiguration().orientation) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new RelayoutRunnable(this));
            }
        }
    }
}
