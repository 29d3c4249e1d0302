/*
 * Shows the inviter over the lock screen with the screen turned on, and each button broadcasts its
 * event before closing the screen. Start and stop are broadcast too, so a listener on
 * ConferenceInvite.eventAction can tell whether the screen is visible. A separate ACTION_DISMISS
 * broadcast, received for as long as the activity lives, closes it from outside.
 */
package tv.tok.ui.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.conference.ConferenceInvite;
import tv.tok.user.InvalidJidException;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

/**
 * Incoming call screen. It shows the inviter from the "inviter" extra and answers through the
 * ConferenceInvite event broadcast, which the invite notification's actions use too.
 */
public class RingtoneActivity extends BaseActivity {
    /**
     * Appending the package name keeps the dismiss action distinct per app.
     */
    public static final String ACTION_DISMISS = "toktv_ringtone_dismiss:" + AppConfig.packageName;

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public RingtoneActivity() {
        super(R.layout.toktv_activity_ringtone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreating, no receiver is registered, which is why onDestroy skips unregistering
        // in that case.
        if (isRecreating()) return;
        // These flags let the call screen appear over the keyguard, wake the display and keep it
        // on while showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String inviter = getIntent().getStringExtra("inviter");
        // Without an inviter, or with an invalid jid, the buttons still work but no avatar or name
        // is shown.
        if (inviter != null) {
            try {
                tv.tok.user.User user = UserManager.getUserFromJid(this, inviter);
                ((AvatarView) findViewById(R.id.toktv_avatar)).setUser(user);
                ((UserDisplayNameView) findViewById(R.id.toktv_displayname)).setUser(user);
            } catch (InvalidJidException e) {
                Log.e(AppConfig.logTag, "invalid inviter jid: " + inviter, e);
            }
        }
        bindEvent(R.id.toktv_accept, "accept");
        bindEvent(R.id.toktv_reject, "reject");
        bindEvent(R.id.toktv_reject_message, "reject_message");
        // API 33 added the export flag for runtime receivers; registering as not exported means
        // only broadcasts from this app close the screen.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(dismissReceiver, new IntentFilter(ACTION_DISMISS), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(dismissReceiver, new IntentFilter(ACTION_DISMISS));
    }

    private void bindEvent(int id, final String event) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before finish, so the listener still gets accept, reject or
                // reject_message even though the screen closes at once.
                sendEvent(event);
                finish();
            }
        });
    }

    /**
     * While the screen is visible the invite shows no notification; stopping it brings the
     * notification back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sendEvent("ringtone_activity_started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        sendEvent("ringtone_activity_stopped");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isRecreating()) unregisterReceiver(dismissReceiver);
    }

    private void sendEvent(String event) {
        // All events share one action and differ only in the event extra.
        Intent intent = new Intent(ConferenceInvite.eventAction);
        intent.putExtra("event", event);
        sendBroadcast(intent);
    }
}
