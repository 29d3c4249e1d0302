/*
 * Central permission API: it checks grants, issues requests and later delivers each result to
 * every callback waiting on that permission. `ensurePermission` answers at once when a permission
 * is already held. Otherwise `requestPermission` records the callback in a shared per-permission
 * map under a lock, then asks either through the system prompt (for `BaseActivity`) or through a
 * dedicated permission activity. Results come back through `dispatchResult`, or through
 * `onPermissionActivityResult` which unpacks the activity result. `dispatchResult` drains the map
 * entry, invokes each callback and wakes threads blocked in `waitForPermission`. The
 * `request…With…` wrappers add a follow-up dialog on denial that explains the need or points to
 * settings, and that dialog's outcome is forwarded to the caller's callback.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.TokTvPermissionActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.xmpp.TokTvClient;

public class PermissionHelper {

    /**
     * True only if the context currently holds the permission according to the support-library
     * self-permission check.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Delegates to the one-time onboarding dialog, which decides for itself whether to show.
     */
    public static void showPermissionDialog(Activity activity) {
        PermissionDialog2.showIfNeeded(activity);
    }

    /**
     * Outcome of a single request. Exactly one method fires per delivered result, and it may run
     * synchronously inside `ensurePermission` when the permission is already held.
     */
    public interface PermissionCallback {

        void onGranted();

        void onDenied();
    }

    /**
     * Passes grants straight through; on denial it shows the camera explanation dialog and reports
     * that dialog's outcome to the wrapped callback instead of the first denial. The other
     * `…Callback` classes below follow the same pattern with their own dialog.
     */
    static class CameraRationaleCallback implements PermissionCallback {

        final PermissionCallback callback;
        final Activity activity;

        CameraRationaleCallback(PermissionCallback callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (callback != null) {
                callback.onGranted();
            }
        }

        @Override
        public void onDenied() {
            // The caller's callback is not told about this denial; it hears only the final grant
            // or denial reported by the dialog.
            Dialog dialog = new CameraPermissionDialog(activity, new DialogListener(this));
            dialog.show();
        }

        /**
         * Bridges the dialog's own callback type to the caller's callback, tolerating a null
         * caller callback.
         */
        private static class DialogListener implements PermissionDialog.PermissionCallback {

            final CameraRationaleCallback owner;

            private DialogListener(CameraRationaleCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onGranted() {
                if (owner.callback != null) {
                    owner.callback.onGranted();
                }
            }

            @Override
            public void onDenied() {
                if (owner.callback != null) {
                    owner.callback.onDenied();
                }
            }
        }
    }

    /**
     * Like the camera rationale wrapper, but on denial shows the incoming-selfie permission dialog
     * instead.
     */
    static class CameraSettingsCallback implements PermissionCallback {

        final PermissionCallback callback;
        final Activity activity;

        CameraSettingsCallback(PermissionCallback callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (callback != null) {
                callback.onGranted();
            }
        }

        @Override
        public void onDenied() {
            // The wrapped callback fires only after this dialog reports its outcome.
            Dialog dialog = new IncomingSelfiePermissionDialog(activity, new DialogListener(this));
            dialog.show();
        }

        private static class DialogListener implements PermissionDialog.PermissionCallback {

            final CameraSettingsCallback owner;

            private DialogListener(CameraSettingsCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onGranted() {
                if (owner.callback != null) {
                    owner.callback.onGranted();
                }
            }

            @Override
            public void onDenied() {
                if (owner.callback != null) {
                    owner.callback.onDenied();
                }
            }
        }
    }

    static class ContactsRationaleCallback implements PermissionCallback {

        final PermissionCallback callback;
        final Activity activity;

        ContactsRationaleCallback(PermissionCallback callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (callback != null) {
                callback.onGranted();
            }
        }

        @Override
        public void onDenied() {
            Dialog dialog = new ContactsPermissionDialog(activity, new DialogListener(this));
            dialog.show();
        }

        private static class DialogListener implements PermissionDialog.PermissionCallback {

            final ContactsRationaleCallback owner;

            private DialogListener(ContactsRationaleCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onGranted() {
                if (owner.callback != null) {
                    owner.callback.onGranted();
                }
            }

            @Override
            public void onDenied() {
                if (owner.callback != null) {
                    owner.callback.onDenied();
                }
            }
        }
    }

    /**
     * Same forwarding pattern, but its dialog listener also notifies the client when location ends
     * up granted.
     */
    static class LocationRationaleCallback implements PermissionCallback {

        final PermissionCallback callback;
        final Activity activity;

        LocationRationaleCallback(PermissionCallback callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (callback != null) {
                callback.onGranted();
            }
        }

        @Override
        public void onDenied() {
            Dialog dialog = new LocationPermissionDialog(activity, new DialogListener(this));
            dialog.show();
        }

        private static class DialogListener implements PermissionDialog.PermissionCallback {

            final LocationRationaleCallback owner;

            private DialogListener(LocationRationaleCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onGranted() {
                // The client is notified before the caller's callback runs, so the caller already
                // sees the updated client state.
                TokTvClient.getInstance().onLocationPermissionGranted();
                if (owner.callback != null) {
                    owner.callback.onGranted();
                }
            }

            @Override
            public void onDenied() {
                if (owner.callback != null) {
                    owner.callback.onDenied();
                }
            }
        }
    }

    static class MicrophoneRationaleCallback implements PermissionCallback {

        final PermissionCallback callback;
        final Activity activity;

        MicrophoneRationaleCallback(PermissionCallback callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (callback != null) {
                callback.onGranted();
            }
        }

        @Override
        public void onDenied() {
            Dialog dialog = new MicrophonePermissionDialog(activity, new DialogListener(this));
            dialog.show();
        }

        private static class DialogListener implements PermissionDialog.PermissionCallback {

            final MicrophoneRationaleCallback owner;

            private DialogListener(MicrophoneRationaleCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onGranted() {
                if (owner.callback != null) {
                    owner.callback.onGranted();
                }
            }

            @Override
            public void onDenied() {
                if (owner.callback != null) {
                    owner.callback.onDenied();
                }
            }
        }
    }

    static class MicrophoneSettingsCallback implements PermissionCallback {

        final PermissionCallback callback;
        final Activity activity;

        MicrophoneSettingsCallback(PermissionCallback callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (callback != null) {
                callback.onGranted();
            }
        }

        @Override
        public void onDenied() {
            Dialog dialog = new IncomingCallMicrophonePermissionDialog(activity, new DialogListener(this));
            dialog.show();
        }

        private static class DialogListener implements PermissionDialog.PermissionCallback {

            final MicrophoneSettingsCallback owner;

            private DialogListener(MicrophoneSettingsCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onGranted() {
                if (owner.callback != null) {
                    owner.callback.onGranted();
                }
            }

            @Override
            public void onDenied() {
                if (owner.callback != null) {
                    owner.callback.onDenied();
                }
            }
        }
    }

    static class StorageRationaleCallback implements PermissionCallback {

        final PermissionCallback callback;
        final Activity activity;

        StorageRationaleCallback(PermissionCallback callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (callback != null) {
                callback.onGranted();
            }
        }

        @Override
        public void onDenied() {
            Dialog dialog = new StorageRationaleDialog(activity, new DialogListener(this));
            dialog.show();
        }

        private static class DialogListener implements PermissionDialog.PermissionCallback {

            final StorageRationaleCallback owner;

            private DialogListener(StorageRationaleCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onGranted() {
                if (owner.callback != null) {
                    owner.callback.onGranted();
                }
            }

            @Override
            public void onDenied() {
                if (owner.callback != null) {
                    owner.callback.onDenied();
                }
            }
        }
    }

    /**
     * The public `request…` methods below wrap the caller's callback in the matching follow-up
     * wrapper and then go through `ensurePermission`, so an already granted permission skips both
     * the prompt and the follow-up dialog.
     */
    public static void requestCameraWithRationale(Activity activity, PermissionCallback callback) {
        ensurePermission(activity, Manifest.permission.CAMERA, new CameraRationaleCallback(callback, activity));
    }

    public static void requestCameraWithSettings(Activity activity, PermissionCallback callback) {
        ensurePermission(activity, Manifest.permission.CAMERA, new CameraSettingsCallback(callback, activity));
    }

    public static void requestContactsWithRationale(Activity activity, PermissionCallback callback) {
        ensurePermission(activity, Manifest.permission.READ_CONTACTS, new ContactsRationaleCallback(callback, activity));
    }

    /**
     * Always asks for fine location, unlike the onboarding dialog, which may use coarse.
     */
    public static void requestLocationWithRationale(Activity activity, PermissionCallback callback) {
        // With the location opt-out set, the caller gets an immediate denial, and no system prompt
        // or explanation dialog appears.
        if (AppConfig.locationOptOut) {
            if (callback != null) {
                callback.onDenied();
            }
        } else {
            ensurePermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new LocationRationaleCallback(callback, activity));
        }
    }

    public static void requestMicrophoneWithRationale(Activity activity, PermissionCallback callback) {
        ensurePermission(activity, Manifest.permission.RECORD_AUDIO, new MicrophoneRationaleCallback(callback, activity));
    }

    public static void requestMicrophoneWithSettings(Activity activity, PermissionCallback callback) {
        ensurePermission(activity, Manifest.permission.RECORD_AUDIO, new MicrophoneSettingsCallback(callback, activity));
    }

    public static void requestStorageWithRationale(Activity activity, PermissionCallback callback) {
        ensurePermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new StorageRationaleCallback(callback, activity));
    }

    /**
     * The callback may be null, in which case a grant is silent and a request is still issued
     * without anything being recorded.
     */
    static void ensurePermission(Activity activity, String permission, PermissionCallback callback) {
        // An already held permission is answered synchronously, and nothing is added to the
        // pending map.
        if (hasPermission(activity, permission)) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }

        requestPermission(activity, permission, callback);
    }

    /**
     * `LOCK` guards `pendingRequests` and also serves as the monitor that `waitForPermission`
     * blocks on.
     */
    private static final Object LOCK = new Object();

    /**
     * Callbacks awaiting a result, keyed by permission name. An entry exists only between the
     * first request and the next dispatched result for that permission.
     */
    private static final Map<String, List<PermissionCallback>> pendingRequests = new HashMap<>();

    /**
     * Records the callback and then starts the request. The callback is queued first so that a
     * result arriving quickly still finds it.
     */
    private static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        if (callback != null) {
            synchronized (LOCK) {
                List<PermissionCallback> list = pendingRequests.get(permission);
                if (list == null) {
                    list = new ArrayList<>();
                    pendingRequests.put(permission, list);
                }

                // Requesting the same permission twice before a result appends both callbacks, and
                // the next result is delivered to both.
                list.add(callback);
            }
        }

        // `BaseActivity` is expected to pass the system result on to `dispatchResult`; any other
        // activity goes through the permission activity, whose result reaches
        // `onPermissionActivityResult`.
        if (activity instanceof BaseActivity) {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, 0);
        } else {
            // Activities that cannot receive the result themselves go through the permission activity
            Intent intent = new Intent(activity, TokTvPermissionActivity.class);
            intent.putExtra("toktv.permission", permission);
            IntentLauncher.startActivityForResultWithOrientation(activity, intent, 4202);
        }
    }

    /**
     * Delivers one result to every callback queued for the permission, in the order they were
     * added. Removing the whole list makes each callback fire at most once, and a result with no
     * queued callbacks still wakes waiting threads.
     */
    public static void dispatchResult(String permission, boolean granted) {
        List<PermissionCallback> requests;
        synchronized (LOCK) {
            // The list is taken out under the lock but its callbacks run outside it, so a callback
            // can start a new request without contending on the lock.
            requests = pendingRequests.remove(permission);
        }

        if (requests != null) {
            for (PermissionCallback request : requests) {
                if (granted) {
                    request.onGranted();
                } else {
                    request.onDenied();
                }
            }
        }

        // Wakes up threads blocked in waitForPermission
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    /**
     * Turns the permission activity's result into a dispatch: `RESULT_OK` means granted and any
     * other code means denied.
     */
    public static void onPermissionActivityResult(int resultCode, Intent intent) {
        boolean granted = resultCode == Activity.RESULT_OK;

        String permission = null;
        if (intent != null) {
            permission = intent.getStringExtra("toktv.permission");
        }

        // A missing intent or missing permission extra leaves nothing to dispatch, so queued
        // callbacks and waiting threads are left as they are.
        if (permission == null) {
            return;
        }

        dispatchResult(permission, granted);
    }

    /**
     * Blocks the calling thread until the permission is held; it must not be called on the main
     * thread, since delivering the result relies on that thread.
     */
    public static void waitForPermission(Context context, String permission) throws InterruptedException {
        synchronized (LOCK) {
            // The grant is re-checked after every wake-up, so a result for another permission, or
            // a denial, simply puts the thread back to waiting.
            while (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                LOCK.wait();
            }
        }
    }
}
