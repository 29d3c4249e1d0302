/*
 * Reports user actions to the server through TokTvClient, limited per action type. Each Type
 * carries the action string that is sent. After a successful report, the server's expire value in
 * seconds becomes a next-allowed time in global preferences, keyed by environment id and action
 * string. Until that time passes, logAction drops further reports of that type.
 */
package tv.tok.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logactions.LogActionResponse;

public class ActionLogger {

    private static final String TAG = AppConfig.logTag + ".ActionLogger";

    /**
     * The string, not the constant name, is sent and forms part of the preference key, so changing
     * a string also loses that type's stored limit.
     */
    public enum Type {
        SIGNIN("auth"),
        CAROUSEL_SOUND_PLAY("soundplay"),
        GROUP_PHOTO_COMPLETED("selfie"),
        CHAT_ENTER("chatview"),
        CHAT_TEXT_SENT("message"),
        CHAT_PICTURE_SENT("imageattachment"),
        CHAT_SOUND_SENT("soundattachment"),
        CHAT_PTT_SENT("pttattachment"),
        CHAT_TEXT_SENT_TO_BOT("botmessage"),
        CHAT_PICTURE_SENT_TO_BOT("botimageattachment"),
        CHAT_SOUND_SENT_TO_BOT("botsoundattachment"),
        CHAT_PTT_SENT_TO_BOT("botpttattachment"),
        GROUP_CHAT_CREATED("newgroupchat"),
        CONFERENCE_STARTED("callstart"),
        CONFERENCE_NO_ANSWER("noasweredcall"),
        CONFERENCE_HANGUP("hangupcall"),
        CONFERENCE_ENDED("callend");

        private String xmppActionType;

        private Type(String xmppActionType) {
            this.xmppActionType = xmppActionType;
        }

        public String getXmppActionType() {
            return xmppActionType;
        }
    }

    /**
     * The stored time changes only in the success callback, so two calls made before the first one
     * answers both send.
     */
    public static void logAction(@NonNull final Context context, @NonNull final Type type) {
        if (!canLogAction(context, type)) {
            AppConfig.logDebug(TAG, "action " + type + " log skipped (not expired)");
            return;
        }

        TokTvClient client = TokTvClient.getInstance();
        client.logAction(type.getXmppActionType(), new TokTvClient.Callback<LogActionResponse, Exception>() {
            @Override
            public void onSuccess(LogActionResponse response) {
                AppConfig.logDebug(TAG, "action successfully logged: " + type);
                int expire = response.getExpire();
                // A zero or negative expire stores nothing, so the next call sends again.
                if (expire > 0)
                    saveLogTime(context, type, expire);
            }

            @Override
            public void onError(Exception response) {
                // A failure stores nothing, so the action is sent again on the next call.
                Log.e(TAG, "unable to log action " + type, response);
            }
        });
    }

    private static boolean canLogAction(@NonNull Context context, @NonNull ActionLogger.Type type) {
        // check expire
        long nextLogTime = AppConfig.getGlobalPreferences(context)
                .getLong("logActions." + TokTvEnvironment.getInstance(context).getEnvironmentId()
                                + "." + type.getXmppActionType(), 0L);
        // A missing key reads as 0, so a type never logged is always allowed.
        return nextLogTime <= System.currentTimeMillis();
    }

    private static void saveLogTime(@NonNull Context context, @NonNull ActionLogger.Type type,
            int expireSeconds) {
        SharedPreferences.Editor prefEditor = AppConfig.getGlobalPreferences(context).edit();
        // This key must match the one built in canLogAction, or the limit is never seen.
        prefEditor.putLong(
                "logActions." + TokTvEnvironment.getInstance(context).getEnvironmentId() + "."
                        + type.getXmppActionType(),
                System.currentTimeMillis() + expireSeconds * 1000L);
        prefEditor.apply();
    }

}
