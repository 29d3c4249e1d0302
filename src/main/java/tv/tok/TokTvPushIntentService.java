/*
 * Handles a push intent on the IntentService worker thread by handing its contents to
 * TokTvPushManagerService. It reads the type, message, notification icon, app name and activity
 * class extras. It then starts the manager service, binds to it, calls deliverPush through the
 * binder interface and unbinds once the call returns. Any exception during this setup is logged
 * rather than thrown.
 */
package tv.tok;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

public class TokTvPushIntentService extends IntentService {
    private static final String logTag = AppConfig.logTag + ".TokTvPushIntentService";

    public TokTvPushIntentService() {
        super("TokTvPushIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            final String type = intent.getStringExtra("type");
            final String message = intent.getStringExtra("message");
            final int iconResId = intent.getIntExtra("notificationIconResId", 0);
            final String appName = intent.getStringExtra("notificationAppName");
            final Class<?> notificationActivity = (Class<?>) intent.getSerializableExtra("notificationActivity");

            Intent listenerIntent = new Intent(this, TokTvPushManagerService.class);
            // From Android O a background app must use startForegroundService, which obliges the
            // started service to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(listenerIntent);
            } else {
                startService(listenerIntent);
            }
            // Binding uses the application context because the connection callback arrives
            // asynchronously, possibly after this IntentService has stopped.
            getApplicationContext().bindService(listenerIntent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    PushManagerService manager = PushManagerService.PushManagerStub.asInterface(service);
                    try {
                        // Only the class name crosses the binder; a missing activity extra is sent
                        // as null.
                        String notificationActivityClass = null;
                        if (notificationActivity != null) {
                            notificationActivityClass = notificationActivity.getName();
                        }
                        manager.deliverPush(type, message, iconResId, appName, notificationActivityClass);
                    } catch (RemoteException e) {
                        Log.e(AppConfig.logTag, "unable to process push contents in proper service", e);
                    }
                    // Unbinding here, after delivery or a RemoteException, releases the binding
                    // made for this push.
                    getApplicationContext().unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    /* NOP */
                }
            }, Context.BIND_IMPORTANT);
        } catch (Exception e) {
            Log.e(logTag, "Error in TokTvPushIntentService", e);
        }
    }
}
