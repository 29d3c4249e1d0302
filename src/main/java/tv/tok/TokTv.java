package tv.tok;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.FacebookSdk;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import tv.tok.analytics.HitReceiver;
import tv.tok.analytics.Tracker;
import tv.tok.avatar.RecentManager;
import tv.tok.avatar.RecentsMigrator;
import tv.tok.conference.ConferenceManager;
import tv.tok.crashreport.CrashReporter;
import tv.tok.customvars.CustomVariables;
import tv.tok.links.LinkProcessor;
import tv.tok.permission.PermissionHelper;
import tv.tok.servicetoken.TPServiceManager;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.sound.SoundCache;
import tv.tok.sound.SoundManager;
import tv.tok.tracking.TrackingDispatcher;
import tv.tok.tracking.TrackingReceiver;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IoUtils;
import tv.tok.util.Md5Utils;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

/**
 * Class for controlling the TOK.tv framework
 */
public class TokTv {
    public static final String IDENTITY_PROVIDER_EMAIL = "email";

    public static final String IDENTITY_PROVIDER_FACEBOOK = "facebook";

    /**
     * Identity to set your own access token
     */
    public static final String IDENTITY_PROVIDER_ACCESS_TOKEN = "access_token";

    /**
     * Bound to the main looper, so posted call notifications run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean isMainProcess = false;
    private static boolean isSdkInited = false;

    private static final List<TokTvCallListener> callListeners = new ArrayList<>();

    private static TokTvSocialSelfieDataProvider socialSelfieDataProvider = null;
    
    private static TokTvAnalyticsEventsReceiver analyticsEventsReceiver = null;
    
    @Deprecated
    private static TokTvInjectedAuthHandler injectedAuthHandler;
    
    private static TokTvAuthHandler authHandler;

    private static boolean emailSignupAllowed = true;
    private static boolean buttonVisible = true;

    /**
     * Activities are held as keys until onActivityDestroy removes them. The getters and setters
     * below act on every overlay still in this map.
     */
    private static final HashMap<Activity, TokTvOverlay> socialPanels = new HashMap<>();

    /**
     * Order is left, top, right, bottom. Every slot starts at -1 until forceOverlayMargins is
     * called.
     */
    private static final int[] overlayForcedMargins = {-1, -1, -1, -1};
    private static final int[] buttonForcedMargins = {-1, -1, -1, -1};
    /**
     * Index 0 holds the horizontal code and index 1 the vertical code. {0, 0} means neither axis
     * is forced.
     */
    private static final int[] buttonForcedPosition = {0, 0};

    /**
     * Sets the data provider for the Social Selfie effect.
     * @param socialSelfieDataProvider the new {@link tv.tok.TokTvSocialSelfieDataProvider}
     */
    public static void setSocialSelfieDataProvider(@Nullable TokTvSocialSelfieDataProvider socialSelfieDataProvider) {
        TokTv.socialSelfieDataProvider = socialSelfieDataProvider;
    }

    /**
     * Returns the currently registered {@link TokTvSocialSelfieDataProvider}
     * instance, or {@code null} when no implementation has been previously registered.
     * @return the currently registered instance
     */
    public static TokTvSocialSelfieDataProvider getSocialSelfieDataProvider() {
        return TokTv.socialSelfieDataProvider;
    }

    /**
     * Sets the analytics events receiver.
     * @param analyticsEventsReceiver the new {@link tv.tok.TokTvAnalyticsEventsReceiver}
     */
    public static void setAnalyticsEventsReceiver(@Nullable TokTvAnalyticsEventsReceiver analyticsEventsReceiver) {
        TokTv.analyticsEventsReceiver = analyticsEventsReceiver;
    }

    /**
     * Returns the currently registered {@link TokTvAnalyticsEventsReceiver}
     * instance, or {@code null} when no implementation has been previously registered.
     * @return the currently registered instance
     */
    public static TokTvAnalyticsEventsReceiver getAnalyticsEventsReceiver() {
        return TokTv.analyticsEventsReceiver;
    }

    /**
     * Returns a {@link boolean} value indicating whether this user is
     * currently registered.
     * @return {@code true} if this user is registered, {@code false} otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isUserRegistered() {
        return SessionManager.isLoggedIn();
    }

    /**
     * Logs out the current user
     */
    public static void logout() {
        UIHelper.getInstance().clearSession();
    }

    /**
     * Sets the user identity.
     * @param provider the identity provider: {@link #IDENTITY_PROVIDER_EMAIL},
     *                 {@link #IDENTITY_PROVIDER_FACEBOOK} or {@link #IDENTITY_PROVIDER_ACCESS_TOKEN}.
     * @param token the identity token; must not be null or empty
     */
    public static void setUserIdentity(@NonNull String provider, @NonNull String token) {
        setUserIdentity(provider, token, null, null);
        return;
    }

    /**
     * Sets the user identity.
     * @param provider the identity provider: {@link #IDENTITY_PROVIDER_EMAIL},
     *                 {@link #IDENTITY_PROVIDER_FACEBOOK} or {@link #IDENTITY_PROVIDER_ACCESS_TOKEN}.
     * @param token the identity token; must not be null or empty
     * @param firstName the user's first name if known; can be null
     * @param lastName the user's last name if known; can be null
     */
    public static void setUserIdentity(@NonNull String provider, @NonNull String token, String firstName, String lastName) {
        // Below API 19 the call is silently ignored. The remaining checks throw, in the order of
        // process, initialization, provider and token.
        if (!AppConfig.isApi19OrLater())
            return;

        if (!isMainProcess) {
            throw new IllegalStateException("TOK.tv SDK setUserIdentity method could be called only from main process");
        }
        if (!isSdkInited)
            throw new IllegalStateException("TOK.tv SDK not inited; please call setUserIdentity after onApplicationCreate");
        if (!IDENTITY_PROVIDER_EMAIL.equals(provider) && !IDENTITY_PROVIDER_FACEBOOK.equals(provider) && !IDENTITY_PROVIDER_ACCESS_TOKEN.equals(provider))
            throw new IllegalArgumentException("invalid identity provider: " + provider);
        if (token == null || token.isEmpty())
            throw new IllegalArgumentException("invalid token value (null or empty)");

        UIHelper.getInstance().handleLogin(provider, token, firstName, lastName);
    }

    /**
     * Clears a previously stored user's identity token
     * @param provider the identity provider: {@link #IDENTITY_PROVIDER_EMAIL},
     *                 {@link #IDENTITY_PROVIDER_FACEBOOK} or {@link #IDENTITY_PROVIDER_ACCESS_TOKEN}.
     */
    public static void clearUserIdentity(@NonNull String provider) {
        // Below API 19 the call is silently ignored. Otherwise it throws outside the main process,
        // before initialization, or for an unknown provider.
        if (!AppConfig.isApi19OrLater())
            return;

        if (!isMainProcess) {
            throw new IllegalStateException("TOK.tv SDK clearUserIdentity method could be called only from main process");
        }
        if (!isSdkInited)
            throw new IllegalStateException("TOK.tv SDK not inited; please call clearUserIdentity after onApplicationCreate");
        if (!IDENTITY_PROVIDER_EMAIL.equals(provider) && !IDENTITY_PROVIDER_FACEBOOK.equals(provider) && !IDENTITY_PROVIDER_ACCESS_TOKEN.equals(provider))
            throw new IllegalArgumentException("invalid identity provider: " + provider);

        UIHelper.getInstance().clearSessionFor(provider);
    }

    /**
     * Sets whether signing up with email is allowed.
     *
     * @param emailSignupAllowed {@code true} to allow signing up with email, {@code false} otherwise.
     */
    public static void setEmailSignupAllowed(boolean emailSignupAllowed) {
        TokTv.emailSignupAllowed = emailSignupAllowed;
    }

    /**
     * Gets whether signing up with email is allowed.
     *
     * @return {@code true} if signing up with email is allowed, {@code false} otherwise.
     */
    public static boolean isEmailSignupAllowed() {
        return TokTv.emailSignupAllowed;
    }

    /**
     * Sets the injected authentication handler and registers a {@link TokTvAuthHandler}
     * that forwards login and logout action requests to it.
     * @param handler the {@link TokTvInjectedAuthHandler} implementation
     */
    @Deprecated
    public static void setInjectedAuthHandler(@Nullable TokTvInjectedAuthHandler handler) {
        TokTv.injectedAuthHandler = handler;

        // Replaces any handler set earlier through setAuthHandler.
        TokTv.setAuthHandler(new TokTvAuthHandler() {
            @Override
            public boolean onLoginActionRequested(Context context) {
                // The handler field is read at call time, so clearing it later makes both actions
                // return false.
                if (TokTv.injectedAuthHandler == null)
                    return false;

                TokTv.injectedAuthHandler.onLoginActionRequested();
                return true;
            }

            @Override
            public boolean onLogoutActionRequested(Context context) {
                if (TokTv.injectedAuthHandler == null)
                    return false;

                TokTv.injectedAuthHandler.onLogoutActionRequested();
                return true;
            }
        });
    }

    /**
     * Returns the current injected authentication handler
     * implementation. See {@link #setInjectedAuthHandler(TokTvInjectedAuthHandler)}
     * for more information.
     * @return The currently configured {@link TokTvInjectedAuthHandler} instance.
     */
    @Deprecated
    public static TokTvInjectedAuthHandler getInjectedAuthHandler() {
        return injectedAuthHandler;
    }

    /**
     * Sets an implementation of the {@code TokTvAuthHandler} for handling the
     * TOK.tv login and logout actions.
     * @param authHandler the {@link TokTvAuthHandler} implementation
     */
    public static void setAuthHandler(@Nullable TokTvAuthHandler authHandler) {
        TokTv.authHandler = authHandler;
    }

    /**
     * Returns the current authentication handler implementation. See
     * {@link #setAuthHandler(TokTvAuthHandler)} for more information.
     * @return The currently configured {@link TokTvAuthHandler} instance.
     */
    public static TokTvAuthHandler getAuthHandler() {
        return TokTv.authHandler;
    }

    /**
     * Callback provided to {@link #requestAccessTokenForService(String, boolean, boolean, AccessTokenForServiceCallback)}
     */
    public interface AccessTokenForServiceCallback {
        /**
         * Indicates that the token was obtained.
         * @param accessToken the access token for requested service.
         */
        void onSuccess(String accessToken);

        /**
         * Indicates that the request was cancelled.
         */
        void onCancel();

        /**
         * Indicates that the request has failed.
         * @param message description of the error
         */
        void onError(String message);
    }

    /**
     * Asynchronously requests an access token for the given {@code serviceId}.
     * @param serviceId the service ID for which the token is fetched
     * @param forceRegisteredUserOnly whether the token is requested for registered users only
     * @param forceRefresh whether the access token should be refreshed
     * @param callback the callback that will be used to notify about result
     */
    public static void requestAccessTokenForService(String serviceId, boolean forceRegisteredUserOnly, boolean forceRefresh, @NonNull final AccessTokenForServiceCallback callback) {
        // Below API 19 the callback is never invoked.
        if (!AppConfig.isApi19OrLater())
            return;

        if (!isMainProcess) {
            throw new IllegalStateException("TOK.tv SDK setUserIdentity method could be called only from main process");
        }
        if (!isSdkInited)
            throw new IllegalStateException("TOK.tv SDK not inited; please call requestAccessTokenForService after onApplicationCreate");

        // Both checks throw before any request is made, so the callback receives no onError for
        // these cases.
        if (StringUtils.isNullOrEmpty(serviceId))
            throw new RuntimeException("serviceId is null or empty");

        if (callback == null)
            throw new RuntimeException("callback is null");

        TPServiceManager.requestToken(serviceId, forceRegisteredUserOnly, forceRefresh, new TPServiceManager.TokenCallback() {
            @Override
            public void onSuccess(String accessToken) {
                callback.onSuccess(accessToken);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(Exception error, String exportableDescription) {
                // The error is logged here. The callback receives only the description text, not
                // the exception.
                Log.e(AppConfig.logTag, "Unable to request service token: " + exportableDescription, error);
                callback.onError(exportableDescription);
            }
        });
    }

    /**
     * Revokes the access token for a specified {@code serviceId}.
     * @param serviceId the service ID for which the token is revoked.
     */
    public static void revokeAccessTokenForService(String serviceId) {
        if (!AppConfig.isApi19OrLater())
            return;

        if (!isMainProcess) {
            throw new IllegalStateException("TOK.tv SDK setUserIdentity method could be called only from main process");
        }
        if (!isSdkInited)
            throw new IllegalStateException("TOK.tv SDK not inited; please call revokeAccessTokenForService after onApplicationCreate");

        if (StringUtils.isNullOrEmpty(serviceId))
            throw new RuntimeException("serviceId is null or empty");

        // No callback is passed, so the outcome of the revocation is not reported.
        TPServiceManager.revokeToken(serviceId, null);
    }

    /**
     * Sets the visibility of the button.
     * @param visible {@code true} when the button should be visible, {@code false} otherwise
     */
    public static void setButtonVisibility(boolean visible) {
        buttonVisible = visible;
        // The visibility flag is stored even when no overlays exist. Overlays created later read
        // it themselves.
        for (TokTvOverlay panel: socialPanels.values())
            panel.updateVisibility();
    }

    /**
     * Returns the configured visibility of the button.
     * @return {@code true} when the button should be visible and {@code false} otherwise
     */
    public static boolean getButtonVisibility() {
        return buttonVisible;
    }

    /**
     * Shows the social panel of every attached overlay.
     */
    public static void showSocialPanel() {
        for (TokTvOverlay panel: socialPanels.values()) {
            // Overlays that are not attached are skipped.
            if (panel.isAttached())
                panel.requestOpenPanel();
        }
    }

    /**
     * Hides the social panel of every attached overlay.
     */
    public static void hideSocialPanel() {
        for (TokTvOverlay panel: socialPanels.values()) {
            if (panel.isAttached())
                panel.requestClosePanel();
        }
    }

    /**
     * Toggles the social panel state of every attached overlay.
     */
    public static void toggleSocialPanel() {
        for (TokTvOverlay panel: socialPanels.values()) {
            if (panel.isAttached())
                panel.togglePanel();
        }
    }

    /**
     * @return {@code true} when at least one attached social panel is currently open.
     */
    public static boolean isSocialPanelShown() {
        // Returns false when no overlay is tracked or none is attached and open.
        for (TokTvOverlay panel: socialPanels.values()) {
            if (panel.isAttached() && panel.isPanelOpen())
                return true;
        }
        return false;
    }

    /**
     * Forces the margins of the overlay to the specified {@code left}, {@code top},
     * {@code right}, and {@code bottom} values.
     * @param left desired left margin
     * @param top desired top margin
     * @param right desired right margin
     * @param bottom desired bottom margin
     */
    public static void forceOverlayMargins(int left, int top, int right, int bottom) {
        overlayForcedMargins[0] = left;
        overlayForcedMargins[1] = top;
        overlayForcedMargins[2] = right;
        overlayForcedMargins[3] = bottom;

        for (TokTvOverlay panel: socialPanels.values())
            panel.refreshMargins();
    }

    /**
     * Returns an {@code int[]} array with the currently forced overlay margins.
     * @return the currently forced overlay margins
     */
    static int[] getOverlayForcedMargins() {
        // Returns the backing array itself. Callers see later changes, and writes through it
        // change the stored margins.
        return overlayForcedMargins;
    }

    /**
     * Forces the margins of the button to the specified {@code left}, {@code top},
     * {@code right}, and {@code bottom} values.
     * @param left desired left margin
     * @param top desired top margin
     * @param right desired right margin
     * @param bottom desired bottom margin
     */
    public static void forceButtonMargins(int left, int top, int right, int bottom) {
        buttonForcedMargins[0] = left;
        buttonForcedMargins[1] = top;
        buttonForcedMargins[2] = right;
        buttonForcedMargins[3] = bottom;

        for (TokTvOverlay panel: socialPanels.values())
            panel.refreshButtonPosition();
    }

    /**
     * Returns an {@code int[]} array with the currently forced button margins.
     * @return the currently forced button margins
     */
    static int[] getButtonForcedMargins() {
        // Returns the backing array itself, not a copy.
        return buttonForcedMargins;
    }

    /**
     * Enum for {@link HorizontalPosition#LEFT}, {@link HorizontalPosition#CENTER} and
     * {@link HorizontalPosition#RIGHT} horizontal positions.
     */
    public enum HorizontalPosition {
        LEFT, CENTER, RIGHT
    }

    /**
     * Enum for {@link VerticalPosition#TOP}, {@link VerticalPosition#MIDDLE} and
     * {@link VerticalPosition#BOTTOM} vertical positions.
     */
    public enum VerticalPosition {
        TOP, MIDDLE, BOTTOM
    }

    /**
     * Forces the button to the exact position ({@link HorizontalPosition#LEFT},
     * {@link HorizontalPosition#CENTER} or {@link HorizontalPosition#RIGHT}
     * horizontally and {@link VerticalPosition#TOP}, {@link VerticalPosition#MIDDLE} or
     * {@link VerticalPosition#BOTTOM} vertically.
     * @param horizontal desired horizontal position of the button or {@code null} to
     *                   reset any previous forced position
     * @param vertical desired vertical position of the button or {@code null} to
     *                 reset any previous forced position
     */
    public static void forceButtonPosition(@Nullable HorizontalPosition horizontal, @Nullable VerticalPosition vertical) {
        // Encoding is 0 for not forced and 1, 2, 3 for LEFT, CENTER, RIGHT. The vertical slot uses
        // 0 for not forced and 1, 2, 3 for TOP, MIDDLE, BOTTOM. For example (RIGHT, null) gives
        // {3, 0}.
        if (horizontal != null) {
            switch (horizontal) {
                case LEFT:
                    buttonForcedPosition[0] = 1;
                    break;

                case CENTER:
                    buttonForcedPosition[0] = 2;
                    break;

                case RIGHT:
                    buttonForcedPosition[0] = 3;
                    break;
            }
        } else
            buttonForcedPosition[0] = 0;

        if (vertical != null) {
            switch (vertical) {
                case TOP:
                    buttonForcedPosition[1] = 1;
                    break;

                case MIDDLE:
                    buttonForcedPosition[1] = 2;
                    break;

                case BOTTOM:
                    buttonForcedPosition[1] = 3;
                    break;
            }
        } else
            buttonForcedPosition[1] = 0;

        for (TokTvOverlay panel: socialPanels.values())
            panel.refreshButtonPosition();
    }

    /**
     * Returns an {@code int[]} array with the currently forced button position.
     * @return the currently forced button position
     */
    static int[] getButtonForcedPosition() {
        // Returns the backing array itself, not a copy.
        return buttonForcedPosition;
    }

    /**
     * Sets the GCM device token. This method just calls into
     * {@link #setPushDeviceToken(Context, String)}.
     * @param context the {@link Context} instance
     * @param token the GCM device token
     */
    @SuppressWarnings("unused")
    public static void setGCMDeviceToken(Context context, String token) {
        setPushDeviceToken(context, token);
    }

    /**
     * Stores the push token, or removes it when it's empty.
     * @param context the {@link Context} instance
     * @param token the push device token
     */
    public static void setPushDeviceToken(Context context, String token) {
        SharedPreferences.Editor prefs = AppConfig.getGlobalPreferences(context).edit();
        if (StringUtils.isNotEmpty(token)) {
            // The token is always persisted so it can be picked up later. It is sent to the client
            // only once the SDK is inited. A null or empty token removes the stored key.
            prefs.putString("toktv.gcm.device_token", token);

            // Registers given token only when we're already fully inited.
            if (isSdkInited)
                TokTvClient.getInstance().registerPushToken(token, null);
        } else
            prefs.remove("toktv.gcm.device_token");
        // apply writes asynchronously. The in-memory preferences reflect the change immediately.
        prefs.apply();
    }

    /**
     * Returns the stored push token.
     * @param context the {@link Context} instance
     * @return the stored push token, or {@code null}
     */
    @SuppressWarnings("unused")
    public static String getGCMDeviceToken(Context context) {
        SharedPreferences prefs = AppConfig.getGlobalPreferences(context);
        return prefs.getString("toktv.gcm.device_token", null);
    }

    /**
     * Processes an incoming GCM push message. Calls into
     * {@link #onPushReceived(Context, Intent, int, String, Class)}.
     * @param context the {@link Context} instance
     * @param intent the intent that was sent from the GCM layer
     * @param notificationIconResId notification icon resource ID
     * @param notificationAppName application name for notifications
     * @param notificationLaunchActivity activity launched by notifications
     * @return {@code true} if the message was recognized as TOK.tv message
     */
    @SuppressWarnings("unused")
    public static boolean onGCMPushReceived(Context context, @Nullable Intent intent, int notificationIconResId, String notificationAppName, Class<? extends Activity> notificationLaunchActivity) {
        return onPushReceived(context, intent, notificationIconResId, notificationAppName, notificationLaunchActivity);
    }

    /**
     * Processes an incoming GCM push message. Calls into
     * {@link #onPushReceived(Context, Map, int, String, Class)}.
     * @param context the {@link Context} instance
     * @param data the data map of the GCM message
     * @param notificationIconResId notification icon resource ID
     * @param notificationAppName application name for notifications
     * @param notificationLaunchActivity activity launched by notifications
     * @return {@code true} if the message was recognized as TOK.tv message
     */
    @SuppressWarnings("unused")
    public static boolean onGCMPushReceived(Context context, @Nullable Map<String, String> data, int notificationIconResId, String notificationAppName, Class<? extends Activity> notificationLaunchActivity) {
        return onPushReceived(context, data, notificationIconResId, notificationAppName, notificationLaunchActivity);
    }

    /**
     * Processes an incoming push message.
     * @param context the {@link Context} instance
     * @param intent the intent that was sent from the push layer
     * @return {@code true} if the message was recognized as TOK.tv message
     */
    public static boolean onPushReceived(Context context, @Nullable Intent intent) {
        // Passes 0 and nulls for the notification icon, app name and launch activity.
        return onPushReceived(context, intent, 0, null, null);
    }

    /**
     * Processes an incoming push message.
     * @param context the {@link Context} instance
     * @param data the data map of the push message
     * @return {@code true} if the message was recognized as TOK.tv message
     */
    public static boolean onPushReceived(Context context, @Nullable Map<String, String> data) {
        return onPushReceived(context, data, 0, null, null);
    }

    /**
     * Processes an incoming push message by handing it to {@link TokTvPushIntentService}.
     * @param context the {@link Context} instance
     * @param intent the intent that was sent from the push layer
     * @param notificationIconResId notification icon resource ID
     * @param notificationAppName application name for notifications
     * @param notificationLaunchActivity activity launched by notifications
     * @return {@code true} if the message was recognized as TOK.tv message
     */
    public static boolean onPushReceived(Context context, @Nullable Intent intent, int notificationIconResId, String notificationAppName, Class<? extends Activity> notificationLaunchActivity) {
        // A null intent or map is treated as a foreign push and returns false.
        if (intent == null)
            return false;

        return startPushService(context, intent.getStringExtra("type"), intent.getStringExtra("message"), notificationIconResId, notificationAppName, notificationLaunchActivity);
    }

    /**
     * Processes an incoming push message by handing it to {@link TokTvPushIntentService}.
     * @param context the {@link Context} instance
     * @param data the data map of the push message
     * @param notificationIconResId notification icon resource ID
     * @param notificationAppName application name for notifications
     * @param notificationLaunchActivity activity launched by notifications
     * @return {@code true} if the message was recognized as TOK.tv message
     */
    public static boolean onPushReceived(Context context, @Nullable Map<String, String> data, int notificationIconResId, String notificationAppName, Class<? extends Activity> notificationLaunchActivity) {
        if (data == null)
            return false;

        return startPushService(context, data.get("type"), data.get("message"), notificationIconResId, notificationAppName, notificationLaunchActivity);
    }

    private static boolean startPushService(Context context, String type, String message, int notificationIconResId, String notificationAppName, Class<? extends Activity> notificationActivity) {
        if (!AppConfig.isApi19OrLater())
            return false;

        // Only "invite" and "message" pushes with a non-null message are forwarded. Anything else
        // returns false so the host app can handle it.
        if (type == null)
            return false;

        if (message == null)
            return false;

        if (!("invite".equals(type) || "message".equals(type)))
            return false;

        // The returned true means the push was handed to TokTvPushIntentService, not that it was
        // displayed.
        Intent intent = new Intent(context, TokTvPushIntentService.class);
        intent.putExtra("type", type);
        intent.putExtra("message", message);
        intent.putExtra("notificationIconResId", notificationIconResId);
        intent.putExtra("notificationAppName", notificationAppName);
        intent.putExtra("notificationActivity", notificationActivity);
        context.startService(intent);
        return true;
    }

    /**
     * Sets a TOK.tv custom variable for the current user.
     * @param context the {@link Context} instance
     * @param name the custom variable name
     * @param value the custom variable value
     */
    public static void setCustomVariable(Context context, String name, String value) {
        if (!AppConfig.isApi19OrLater())
            return;

        // Unlike the identity methods, this does not require onApplicationCreate to have
        // completed.
        if (!isMainProcess)
            throw new IllegalStateException("TOK.tv SDK setCustomVariable method could be called only from main process");

        CustomVariables.set(context, name, value);
    }

    /**
     * Clears a TOK.tv custom variable for the current user.
     * @param context the {@link Context} instance
     * @param name the custom variable name to be cleared
     */
    public static void clearCustomVariable(Context context, String name) {
        if (!AppConfig.isApi19OrLater())
            return;

        if (!isMainProcess)
            throw new IllegalStateException("TOK.tv SDK clearCustomVariable method could be called only from main process");

        // Clearing is a set with a null value.
        CustomVariables.set(context, name, null);
    }

    /**
     * Applies the application language to a base context.
     * @param context the base context received from {@code attachBaseContext}
     * @return the context to pass down to {@code attachBaseContext}
     */
    public static Context onAttachBaseContext(Context context) {
        // Returns the context untouched below API 19 or outside the main process.
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return context;

        return applyAppLanguage(context);
    }

    /**
     * Initializes the TOK.tv SDK; call it from the {@code Application.onCreate} method.
     * @param application the application instance
     */
    public static void onApplicationCreate(Application application) {
        // Recorded on every call, before the API and duplicate checks. Other public methods throw
        // when this is false, so calls from secondary processes fail even if this method was
        // invoked there.
        isMainProcess = AppConfig.isMainProcess(application);
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        if (isSdkInited)
            return;

        // The flag is set before any of the setup below runs, so a second call returns at the
        // check above. If a later step throws, the SDK still counts as inited and this method will
        // not run again in the process.
        isSdkInited = true;

        /* At first, prepare all required objects */
        Context context = applyAppLanguage(application.getApplicationContext());
        Resources res = context.getResources();

        // applyAppLanguage may already have set appContext to a configuration context on N and
        // later. It is only filled with the plain context when still null.
        if (AppConfig.appContext == null)
            AppConfig.appContext = context;

        // getSanitizedCodename reads AppConfig.appContext, so this call must stay after the
        // assignment above. Its result is also the log tag, the prefix of chatLogTag, the product
        // token in the user agent and the prefix of log file names.
        AppConfig.codename = getSanitizedCodename();
        AppConfig.packageName = context.getPackageName();

        /* Discover the application version name and code */
        try {
            // Reads the host app's version name and code for its own package.
            // AppConfig.appVersionCode receives the version code.
            PackageInfo info = context.getPackageManager().getPackageInfo(AppConfig.packageName, 0);
            AppConfig.appVersion = info.versionName;
            // From P onward the long version code is read. Older releases only expose the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                AppConfig.appVersionCode = info.getLongVersionCode();
            else
                AppConfig.appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version becomes "NA" with code 0, and the user
            // agent then ends in "/NA".
            AppConfig.appVersion = "NA";
            AppConfig.appVersionCode = 0;
        }

        /* SDK version */
        AppConfig.sdkVersion = "4.0.6";
        // The stored toktv_sdk_revision is compared against this number. Each step in
        // performUpgrades guarded by a threshold at or below it runs once, on the first launch
        // after the stored revision was lower.
        AppConfig.sdkRevision = 206;

        /* Build the user agent string */
        try {
            // User agent is the system default followed by " <codename>/<appVersion>", for example
            // "... MyApp2/1.3".
            AppConfig.userAgent = WebSettings.getDefaultUserAgent(context) + " " + AppConfig.codename + "/" + AppConfig.appVersion;
        } catch (Throwable ignored) {
        }

        // If getDefaultUserAgent threw, a WebView is created to read its user agent. If that fails
        // too, the JVM "http.agent" property is used without the codename suffix.
        if (AppConfig.userAgent == null) {
            try {
                AppConfig.userAgent = new WebView(context).getSettings().getUserAgentString() + " " + AppConfig.codename + "/" + AppConfig.appVersion;
            } catch (Throwable t) {
                AppConfig.userAgent = System.getProperty("http.agent");
            }
        }

        AppConfig.logTag = AppConfig.codename;
        // The value is the codename with ".Chat" appended, for example "MyApp2.Chat".
        AppConfig.chatLogTag = AppConfig.logTag + ".Chat";


        // Unique device ID
        SharedPreferences prefs = AppConfig.getGlobalPreferences(context);
        // The ID is a random UUID hashed with MD5 and persisted on first launch. It is reused for
        // the life of the app's data and is regenerated only if the global preferences are
        // cleared.
        AppConfig.deviceId = prefs.getString("toktv_device_id", null);
        if (AppConfig.deviceId == null) {
            AppConfig.deviceId = Md5Utils.md5(UUID.randomUUID().toString());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("toktv_device_id", AppConfig.deviceId);
            edit.apply();
        }

        /* Check the "save logs to SD Card" mode */
        prefs = context.getSharedPreferences("toktv_logging", Context.MODE_PRIVATE);
        // Continuous logcat capture starts only when the "saveLogcat" flag in the "toktv_logging"
        // preferences is set and external storage write permission is held.
        if (prefs.getBoolean("saveLogcat", false) && PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File logDir = new File(Environment.getExternalStorageDirectory(), "TOK.tv Logs");
            //noinspection ResultOfMethodCallIgnored
            logDir.mkdirs();

            // File name is the codename, an underscore, a yyyy-MM-dd_HH.mm.ss timestamp using US
            // digits, and ".txt". Each launch creates a new file.
            File logFile = new File(logDir,
                    AppConfig.codename + "_" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US).format(new Date()) + ".txt");

            try {
                // Starts a separate logcat process writing to the file. This method does not stop
                // it.
                Runtime.getRuntime().exec(new String[] { "logcat", "-f", logFile.getAbsolutePath() });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* Init crash reporter */
        CrashReporter.init(context);

        /* Read the location services opt-out */
        prefs = AppConfig.getGlobalPreferences(context);
        // AppConfig.locationOptOut holds the location opt-out flag, which optOutLocationServices
        // and optInLocationServices keep in sync with this preference.
        AppConfig.locationOptOut = prefs.getBoolean("geolocation.optout", false);

        /* Register for conference events */
        ConferenceManager.addListener(new ConferenceManager.ConferenceListenerAdapter() {
            @Override
            public void onStarted(boolean isCaller, @NonNull User[] peers) {
                notifyCallStarted();
            }

            @Override
            public void onEnded() {
                notifyCallEnded();
            }
        }, false);

        /* Perform any post-upgrade actions */
        boolean changed = false;
        int currentRevision;
        // A stored revision of 0 means no revision was ever recorded, so the current one is
        // written without running any upgrade. A lower revision runs the upgrade steps and then
        // records the current one. An equal or higher revision does nothing. prefs here is the
        // global preferences object assigned before the location opt-out read.
        if ((currentRevision = prefs.getInt("toktv_sdk_revision", 0)) == 0)
            changed = true;
        else if (currentRevision < AppConfig.sdkRevision) {
            performUpgrades(context, currentRevision);
            changed = true;
        }

        if (changed) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("toktv_sdk_revision", AppConfig.sdkRevision);
            edit.apply();
        }

        /* Determine whether the device has a supported ABI that is not removed */
        String[] buildAbis;
        // Before Lollipop only the single primary ABI is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            //noinspection deprecation
            buildAbis = Build.SUPPORTED_ABIS;
        else {
            buildAbis = new String[1];
            //noinspection deprecation
            buildAbis[0] = Build.CPU_ABI;
        }

        String[] supportedAbis = res.getStringArray(R.array.toktv_supported_abis);
        String removedAbis;
        String[] exemptedAbis;

        // toktv_removed_abis is one string split on runs of whitespace. An empty or missing value
        // means no supported ABI is excluded.
        if (!StringUtils.isNullOrEmpty((removedAbis = res.getString(R.string.toktv_removed_abis)))) {
            exemptedAbis = removedAbis.split("\\s+");
        } else
            exemptedAbis = new String[0];

        String primaryAbi = null;
        // Device ABIs are checked in the order the platform reports them, and the first match
        // wins. It must appear in toktv_supported_abis and must not appear in toktv_removed_abis.
        // For example, with device ABIs [arm64-v8a, armeabi-v7a], both listed as supported and
        // "arm64-v8a" listed as removed, primaryAbi becomes armeabi-v7a.
        for (String buildAbi: buildAbis) {
            boolean isSupported = false;
            boolean isExempted = false;
            for (String supportedAbi: supportedAbis) {
                if (supportedAbi.equals(buildAbi)) {
                    isSupported = true;
                    for (String exemptedAbi : exemptedAbis) {
                        if (exemptedAbi.equals(buildAbi)) {
                            isExempted = true;
                            break;
                        }
                    }

                    break;
                }
            }

            if (isSupported && !isExempted) {
                primaryAbi = buildAbi;
                break;
            }
        }

        // AppConfig.talkSupported records whether any device ABI passed both checks.
        // AppConfig.videoSupported additionally requires Lollipop or later.
        AppConfig.talkSupported = primaryAbi != null;
        AppConfig.videoSupported = AppConfig.talkSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        /* Verify whether we have the Facebook SDK build too */
        try {
            // The lookup throws ClassNotFoundException when the Facebook SDK is absent, so the
            // FacebookSdk calls below are reached only when the class exists.
            // AppConfig.facebookEnabled records the result of this check.
            Class.forName("com.facebook.FacebookSdk");
            AppConfig.facebookEnabled = true;
            AppConfig.logDebug(AppConfig.logTag, "Facebook SDK available, going to initialize it...");

            // Initializes the Facebook SDK only if the host app has not already done so.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(context);
            }
        } catch (ClassNotFoundException ignored) {
            AppConfig.facebookEnabled = false;
            AppConfig.logDebug(AppConfig.logTag, "Facebook SDK not available, all Facebook releated features will be deactivated");
        }

        /* Determine NTP preferences */
        prefs = AppConfig.getUserPreferences(context);
        // Values in the user preferences override the current AppConfig values, which act as
        // defaults when a key is absent.
        AppConfig.ntpEnabled = prefs.getBoolean("ntp.enabled", AppConfig.ntpEnabled);
        AppConfig.ntpServer = prefs.getString("ntp.host", AppConfig.ntpServer);
        AppConfig.ntpPort = prefs.getInt("ntp.port", AppConfig.ntpPort);

        /* Init analytics */
        Tracker.initialize(context);
        TrackingDispatcher.initialize(context);

        /* Init built-in services */
        MicManager.getInstance().init(context);
        // Clears stale data at start-up. The temp dir is wiped here and again in
        // onApplicationTerminate.
        SoundCache.clearExpired(context);
        IoUtils.deleteRecursively(AppConfig.getTempDir(context, false));

        /* Load custom variables */
        CustomVariables.load(context);

        /* Init picture cache */
        UserManager.initPictureDir(context);

        /* Init the session manager */
        SessionManager.restoreSession(context);

        /* Init Avatar Caches */
        RecentManager.refresh(context);

        /* Init the Sound Manager */
        SoundManager.init(context);

        /* Init the TOK.tv client instance */
        TokTvClient.setInstance(new TokTvClient(context));

        /* Register the analytics and tracking receivers */
        HitReceiver hitReceiver = new HitReceiver();
        // Both receivers are registered on the context returned by applyAppLanguage for the
        // process lifetime.
        TrackingReceiver trackingReceiver = new TrackingReceiver();
        context.registerReceiver(hitReceiver, new IntentFilter(HitReceiver.ACTION_GA_REQUEST));
        context.registerReceiver(trackingReceiver, new IntentFilter(TrackingReceiver.ACTION_TRACKING_REQUEST));

        /* Send an analytics event to signal the SDK starting */
        TokTvAnalyticsHelper.trackSDKInit(context);
    }


    /**
     * Method that should be called from the {@code Application.onTerminate} method.
     */
    public static void onApplicationTerminate(Application application) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        // Mirrors the temp dir cleanup done at start-up.
        IoUtils.deleteRecursively(AppConfig.getTempDir(application.getBaseContext(), false));
    }

    /**
     * Applies current user's language
     * @param context the application context
     */
    private static Context applyAppLanguage(Context context) {
        // The language has already been resolved once
        if (AppConfig.language != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Configuration current = new Configuration(context.getResources().getConfiguration());
                if (AppConfig.language.equals(Locale.getDefault().getLanguage())
                        && !AppConfig.language.equals(ResourceCompat.getLocale(current).getLanguage())) {
                    ResourceCompat.setLocale(current, Locale.getDefault());
                    return context.createConfigurationContext(current);
                }
            }
            return context;
        }

        // Resolution order: the "app.language" preference if it is in toktv_supported_languages,
        // then the device language if supported, else the first supported language. The resolved
        // tag is stored in AppConfig.language. A non-null AppConfig.language makes later calls
        // skip resolution and only apply the resolved locale. An empty toktv_supported_languages
        // array makes the last fallback throw ArrayIndexOutOfBoundsException.
        Resources res = context.getResources();

        // Grab all supported languages from the SDK
        String[] supportedLanguages = res.getStringArray(R.array.toktv_supported_languages);

        // Grab user chosen language and check if it's supported
        boolean isInSupportedLanguages = false;
        SharedPreferences globalPrefs = AppConfig.getGlobalPreferences(context);
        // A missing preference is null, which matches no entry and falls through to the device
        // language.
        String settingsLanguagesTag = globalPrefs.getString("app.language", null);
        for (String language: supportedLanguages) {
            if (language.equals(settingsLanguagesTag)) {
                isInSupportedLanguages = true;
                break;
            }
        }

        // Grab system language
        boolean isLocalizable = false;
        Configuration cfg = new Configuration(res.getConfiguration());
        String deviceLanguage = ResourceCompat.getLocale(cfg).getLanguage();

        for (String language: supportedLanguages) {
            if (language.equals(deviceLanguage)) {
                isLocalizable = true;
                break;
            }
        }

        if (isInSupportedLanguages) {

            // When the chosen and device languages match, the current configuration is already
            // correct and nothing is changed.
            if (!settingsLanguagesTag.equals(deviceLanguage)) {
                // The system and user's chosen languages differ, change the language
                Locale locale2 = new Locale(settingsLanguagesTag, Locale.getDefault().getCountry());
                // The chosen language is combined with the current default country. For example,
                // "it" on a device with default country US gives it_US.
                Locale.setDefault(locale2);
                ResourceCompat.setLocale(cfg, locale2);
                // On N and later a configuration context is created, stored in
                // AppConfig.appContext when that is still unset, and returned here. This path
                // also sets AppConfig.language.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    AppConfig.language = settingsLanguagesTag;
                    Context localized = context.createConfigurationContext(cfg);
                    if (AppConfig.appContext == null)
                        AppConfig.appContext = localized;
                    return localized;
                } else {
                    // Before N the existing Resources are updated in place, and the caller's
                    // context is returned.
                    res.updateConfiguration(cfg, res.getDisplayMetrics());
                }
            }

            // Stick with the user's chosen language
            AppConfig.language = settingsLanguagesTag;
        }
        else if (isLocalizable) {
            // Fall back to the system language
            AppConfig.language = deviceLanguage;
        }
        else {
            // Neither language is supported - use the first supported language
            AppConfig.language = supportedLanguages[0];
        }

        return context;
    }

    /**
     * Keeps only ASCII letters and digits from the codename resource, in their original order. For
     * example "My-App 2" gives "MyApp2". A codename with none of these characters throws, which
     * aborts onApplicationCreate after isSdkInited is already set.
     */
    private static String getSanitizedCodename() {
        String allowed = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String codename = AppConfig.appContext.getString(R.string.toktv_app_codename);

        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < codename.length(); index++) {
            char activeChar = codename.charAt(index);
            if (allowed.indexOf(activeChar) != -1)
                builder.append(activeChar);
        }

        if (builder.length() == 0)
            throw new RuntimeException("Invalid TOK.tv App Codename, please use alphabet " + allowed);

        return builder.toString();
    }


    /**
     * Method that should be called whenever an activity created
     * @param activity the Activity instance
     * @param savedInstanceState the saved instance state from onCreate() method
     */
    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        if (!isSdkInited)
            throw new RuntimeException("TokTv framework not inited. Please call TokTv.onApplicationCreate(this) in your Application.onCreate() method.");

        // put replaces any overlay already stored for this activity instance.
        TokTvOverlay overlay = new TokTvOverlay(activity, 0, 0);
        socialPanels.put(activity, overlay);
    }

    /**
     * Method that should be called whenever an activity created
     * @param activity the Activity instance
     * @param buttonStyle the button style
     * @param overlayStyle the overlay style
     * @param savedInstanceState the saved instance state from onCreate() method
     */
    public static void onActivityCreate(Activity activity, int buttonStyle, int overlayStyle, Bundle savedInstanceState) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        if (!isSdkInited)
            throw new RuntimeException("TokTv framework not inited. Please call TokTv.onApplicationCreate(this) in your Application.onCreate() method.");

        // Same as the other overload, with explicit styles in place of 0.
        TokTvOverlay overlay = new TokTvOverlay(activity, buttonStyle, overlayStyle);
        socialPanels.put(activity, overlay);
    }

    /**
     * Method that should be called whenever an activity resumed
     * @param activity the Activity instance
     */
    public static void onActivityResume(Activity activity) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        /* Suspend all other panels */
        for (Activity act: socialPanels.keySet()) {
            // Only the resumed activity's overlay is registered. Every other tracked overlay is
            // suspended, so at most one is active after a resume.
            TokTvOverlay overlay = socialPanels.get(act);
            if (overlay == null)
                continue;

            if (act == activity)
                overlay.onStart();
            else
                overlay.suppress();
        }
    }

    /**
     * Method that should be called whenever an activity paused
     * @param activity the Activity instance
     */
    public static void onActivityPause(Activity activity) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        TokTvOverlay overlay = socialPanels.get(activity);
        if (overlay != null)
            overlay.onStop();
    }

    /**
     * Method that should be called whenever an activity destroyed
     * @param activity the Activity instance
     */
    public static void onActivityDestroy(Activity activity) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        // Removing the entry drops the map's reference to the destroyed activity.
        TokTvOverlay overlay = socialPanels.remove(activity);
        if (overlay != null)
            overlay.onDestroy();
    }

    /**
     * Method that should be called whenever the activity's back button is pressed
     * @param activity the Activity instance
     * @return {@code true} if the back press was handled
     */
    public static boolean onActivityBackPressed(Activity activity) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return false;

        TokTvOverlay overlay = socialPanels.get(activity);
        // Returns false when no overlay is tracked for this activity.
        if (overlay != null)
            return overlay.onBackPressed();

        return false;
    }

    /**
     * Method that should be called whenever activity's {@link Activity#onActivityResult(int, int, Intent)}
     * method is invoked.
     * @param activity the Activity instance
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return false;

        TokTvOverlay overlay = socialPanels.get(activity);
        // Returns false when no overlay is tracked for this activity.
        return overlay != null && overlay.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Method that should be called whenever activity's {@link Activity#onConfigurationChanged(Configuration)}
     * method is invoked.
     * @param activity the Activity instance
     */
    public static void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        TokTvOverlay overlay = socialPanels.get(activity);
        if (overlay != null)
            overlay.onConfigurationChanged(newConfig);
    }

    /**
     * Returns {@code boolean} value indicating whether the user is currently
     * in a call or not.
     * @return {@code true} if the user is in a call and {@code false} otherwise
     */
    public static boolean isInCall() {
        // Always false below API 19.
        return AppConfig.isApi19OrLater() && ConferenceManager.isInConference();
    }

    /**
     * Adds the listener for events regarding the user's call
     * @param callListener the listener that gets notified about call events
     */
    public static void addCallListener(TokTvCallListener callListener) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        // Adding the same listener twice keeps a single entry, so it is notified once per event.
        synchronized (callListeners) {
            if (!callListeners.contains(callListener))
                callListeners.add(callListener);
        }
    }

    /**
     * Removes the previously registered call listener. See {@link #addCallListener(TokTvCallListener)}
     * for more information.
     * @param callListener the listener to unregister
     */
    public static void removeCallListener(TokTvCallListener callListener) {
        if (!AppConfig.isApi19OrLater() || !isMainProcess)
            return;

        synchronized (callListeners) {
            callListeners.remove(callListener);
        }
    }

    /**
     * Opts out of location services
     * @param context the {@link Context} instance
     */
    public static void optOutLocationServices(Context context) {
        if (!AppConfig.isApi19OrLater())
            return;

        // Updates the in-memory flag immediately and persists it, so the setting is restored by
        // onApplicationCreate.
        AppConfig.locationOptOut = true;

        SharedPreferences.Editor edit = AppConfig.getGlobalPreferences(context).edit();
        edit.putBoolean("geolocation.optout", true);
        edit.apply();
    }

    /**
     * Opts in to location services
     * @param context the {@link Context} instance
     */
    public static void optInLocationServices(Context context) {
        if (!AppConfig.isApi19OrLater())
            return;

        // Updates the in-memory flag immediately and persists it, so the setting is restored by
        // onApplicationCreate.
        AppConfig.locationOptOut = false;

        SharedPreferences.Editor edit = AppConfig.getGlobalPreferences(context).edit();
        edit.putBoolean("geolocation.optout", false);
        edit.apply();
    }

    /**
     * Adds a new handler for incoming links from the TOK.tv system.
     * @param handler the handler implementation
     */
    public static void addURLHandler(TokTvURLHandler handler) {
        LinkProcessor.getInstance().addHandler(handler);
    }

    private static void notifyCallStarted() {
        // Listeners always run on the main thread, whatever thread the conference event arrived
        // on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callListeners) {
                    for (TokTvCallListener listener: callListeners) {
                        // Each listener is isolated, so an exception from one is logged and the
                        // others are still notified.
                        try {
                            listener.onCallStarted();
                        } catch (Throwable t) {
                            Log.e(AppConfig.logTag, "Unhandled exception in registered call listener", t);
                        }
                    }
                }
            }
        });
    }

    private static void notifyCallEnded() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callListeners) {
                    for (TokTvCallListener listener: callListeners) {
                        try {
                            listener.onCallEnded();
                        } catch (Throwable t) {
                            Log.e(AppConfig.logTag, "Unhandled exception in registered call listener", t);
                        }
                    }
                }
            }
        });
    }

    /**
     * Steps are cumulative and independent. A device coming from revision 38 skips the first step,
     * then clears avatars (38 < 39) and migrates recents (38 < 50). Coming from revision 5, all
     * three run, in this order.
     */
    private static void performUpgrades(Context context, int lastRevision) {
        // Moves a token stored under "toktv.injectedFacebookAuthToken" to "fb.token" and switches
        // the session provider to "facebook". It only runs when credentials exist and the token is
        // non-empty.
        if (lastRevision < 12) {
            Credentials credentials = SessionManager.getCredentials();
            if (credentials != null) {
                SharedPreferences prefs = AppConfig.getUserPreferences(context);
                String token = prefs.getString("toktv.injectedFacebookAuthToken", null);
                if (!StringUtils.isNullOrEmpty(token)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("toktv.injectedFacebookAuthToken");
                    editor.putString("fb.token", token);
                    editor.apply();
                    SessionManager.setProvider(context, credentials, "facebook");
                }
            }
        }

        /* Clear the cached avatars of the current environment */
        if (lastRevision < 39) {
            // Only the avatar cache under the current environment ID is deleted. Folders of other
            // environment IDs under the cache dir are left in place.
            File currentEnvironmentAvatars = new File(context.getCacheDir(), TokTvEnvironment.getInstance(context).getEnvironmentId() + "/toktv-avatars");
            IoUtils.deleteRecursively(currentEnvironmentAvatars);
        }

        /* Migrate the legacy storage of recents */
        if (lastRevision < 50) {
            RecentsMigrator.migrateLegacyPrefs(context);
        }
    }
}
