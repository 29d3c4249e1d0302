/*
 * Caches third-party service access tokens per service id, persists them as a JSON array in user
 * preferences, and fetches, revokes or bulk-revokes them through TokTvClient. requestToken,
 * revokeToken and revokeAll first call ensureLoaded, so the in-memory map is filled from
 * preferences once before use. Access to the static tokens map is guarded by synchronizing on the
 * map itself, and changes made by the public methods and by a fetched token are written back by
 * saveToPrefs. Results reach callers only through mainHandler, so TokenCallback and RevokeCallback
 * methods run on the main thread. A request that needs a registered user may first open a login
 * screen and wait for its broadcast result.
 */
package tv.tok.servicetoken;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.session.SessionManager;
import tv.tok.ui.tpservices.TPServiceLoginActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.accesstoken.AccessTokenResult;

public class TPServiceManager {

    private static final String TAG = AppConfig.logTag + ".TPServiceManager";
    /**
     * Shared with RevokeAdapter in this package; posting to it moves callbacks onto the main
     * looper's thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the class lock in ensureLoaded; once true, preferences are never reloaded.
     */
    private static boolean initialized = false;

    /**
     * One cached token; registered records whether a user was logged in when the token was
     * fetched, and expirationDate decides whether it is still usable.
     */
    private static class TokenEntry {
        private String serviceId;
        private boolean registered;
        private String accessToken;
        private Date expirationDate;
    }

    /**
     * Keyed by serviceId, so a new token for the same service replaces the old one. The map also
     * serves as the lock for all token access.
     */
    private static final Map<String, TokenEntry> tokens = new HashMap<String, TokenEntry>();

    private static void restore() {
        loadFromPrefs();
    }

    /**
     * Rebuilds the map from scratch: it is cleared first, so a missing or empty preference leaves
     * an empty cache.
     */
    private static void loadFromPrefs(){
        Date now = ServerClock.currentDate();

        synchronized (tokens){
            tokens.clear();
            String jsonText = AppConfig.getUserPreferences(AppConfig.appContext)
                    .getString(prefsKey(), null);
            if (StringUtils.isEmpty(jsonText))
                return;

            JSONArray jsonEntries;
            try {
                // A malformed top-level string is swallowed by the outer catch, leaving the cache
                // empty or only partly filled.
                jsonEntries = new JSONArray(jsonText);
                for (int i = 0; i < jsonEntries.length(); ++i){

                    try {
                        // A bad entry, such as one lacking a field, is skipped by the inner catch
                        // while the rest still load.
                        JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                        TokenEntry entry = new TokenEntry();
                        entry.serviceId = jsonEntry.getString("serviceId");
                        entry.registered = jsonEntry.getBoolean("registered");
                        entry.accessToken = jsonEntry.getString("accessToken");
                        entry.expirationDate = new Date(jsonEntry.getLong("expirationDate"));
                        // Only tokens expiring strictly after the current server time are kept;
                        // one whose expiration equals now is dropped.
                        if (entry.expirationDate.after(now))
                            tokens.put(entry.serviceId, entry);

                    } catch (JSONException ignored) {
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Writes the whole map back, replacing the stored array; the editor's apply stores the change
     * asynchronously.
     */
    private static void saveToPrefs(){
        Date now = ServerClock.currentDate();

        synchronized (tokens){
            SharedPreferences.Editor prefs = AppConfig.getUserPreferences(AppConfig.appContext).edit();

            // An empty map removes the key entirely rather than storing an empty array.
            if (tokens.size() == 0){
                prefs.remove(prefsKey());

            } else {

                JSONArray jsonEntries = new JSONArray();

                for (TokenEntry entry : tokens.values()) {
                    // Expired entries are left out of the stored JSON but are not removed from the
                    // map here. If every entry is expired, an empty array is stored.
                    if (!entry.expirationDate.after(now))
                        continue;

                    try {
                        JSONObject jsonEntry = new JSONObject();
                        jsonEntry.put("serviceId", entry.serviceId);
                        jsonEntry.put("registered", entry.registered);
                        jsonEntry.put("accessToken", entry.accessToken);
                        // Stored as epoch milliseconds, which loadFromPrefs turns back into a
                        // Date.
                        jsonEntry.put("expirationDate", entry.expirationDate.getTime());
                        jsonEntries.put(jsonEntry);
                    } catch (JSONException ignored) {
                    }
                }

                prefs.putString(prefsKey(), jsonEntries.toString());
            }
            prefs.apply();
        }
    }

    private static String prefsKey(){
        // The app id in the key gives each app id its own stored list, e.g. app id abc uses
        // TPServiceManager.AccessTokens.abc.
        return "TPServiceManager.AccessTokens." + TokTvEnvironment.getInstance(AppConfig.appContext).getAppId();
    }

    /**
     * Synchronized on the class so concurrent first callers load preferences only once.
     */
    private static synchronized void ensureLoaded(){
        if (initialized == false){
            restore();
            initialized = true;
        }
    }

    /**
     * Empties the cache and the stored preference; initialized stays true, so nothing is reloaded
     * afterwards.
     */
    public static void clearTokens(){
        tokens.clear();
        saveToPrefs();
    }

    /**
     * Returns the cached entry only if it exists, has not expired and, when registeredOnly is
     * true, was fetched while logged in; otherwise null. An expired entry is also removed from the
     * map, though it stays in preferences until the next save.
     */
    private static TokenEntry getValidToken(String serviceId, boolean registeredOnly){
        synchronized (tokens){
            TokenEntry entry = tokens.get(serviceId);
            if (entry == null)
                return null;

            Date now = ServerClock.currentDate();
            if (entry.expirationDate.before(now)) {
                tokens.remove(serviceId);
                return null;
            }

            if (registeredOnly && entry.registered == false)
                return null;

            return entry;
        }
    }

    private static TokenEntry removeToken(String serviceId){
        synchronized (tokens){
            return tokens.remove(serviceId);
        }
    }

    /**
     * With registerIfNeeded false, a valid cached token is returned without a network call; with
     * it true the cache is bypassed. When registeredOnly is true and no user is logged in, the
     * login screen is shown first, and cancelling it ends in onCancel with no fetch.
     */
    public static void requestToken(String serviceId, boolean registeredOnly, boolean registerIfNeeded, TokenCallback callback){
        ensureLoaded();
        TokenEntry entry;

        // The assignment inside the condition only runs when registerIfNeeded is false, so entry
        // is read only on that path.
        if (registerIfNeeded == false && (entry = getValidToken(serviceId, registeredOnly)) != null) {
            notifySuccess(callback, entry.accessToken);
            return;
        }

        // Reached when the cache had no usable token or was bypassed; after a successful login the
        // fetch runs from the broadcast receiver.
        if (registeredOnly && SessionManager.isLoggedIn() == false) {
            launchLogin(serviceId, new LoginCallback() {
                @Override
                public void onLoggedIn() {
                    fetchToken(serviceId, callback);
                }

                @Override
                public void onCancel() {
                    notifyCancel(callback);
                }
            });
        } else {
            fetchToken(serviceId, callback);
        }
    }

    /**
     * Requests a new token from the server, caches and persists it, then reports it. On error
     * nothing is cached and the exception's message is passed along.
     */
    private static void fetchToken(final String serviceId, final TokenCallback callback){
        TokTvClient.getInstance().requestAccessToken(serviceId, new TokTvClient.Callback<AccessTokenResult, Exception>() {
            @Override
            public void onSuccess(AccessTokenResult result) {
                TokenEntry entry;

                synchronized (tokens){
                    entry = new TokenEntry();
                    entry.serviceId = serviceId;
                    // The login state at fetch time becomes the entry's registered flag, which
                    // getValidToken checks for registeredOnly requests.
                    entry.registered = SessionManager.isLoggedIn();
                    entry.accessToken = result.getToken();
                    entry.expirationDate = result.getExpiration();
                    tokens.put(serviceId, entry);
                }

                // Called after leaving the synchronized block; saveToPrefs takes the same lock
                // itself.
                saveToPrefs();
                notifySuccess(callback, result.getToken());
            }

            @Override
            public void onError(final Exception error) {
                notifyError(callback, error, error.getMessage());
            }
        });
    }

    /**
     * Opens TPServiceLoginActivity and waits for its result as a broadcast on a one-off topic. The
     * random UUID makes each topic unique, so concurrent logins cannot receive each other's
     * results.
     */
    private static void launchLogin(String serviceId, final LoginCallback callback){
        String topic = AppConfig.packageName + ".TPACCESSTOKEN_RESULT_" + UUID.randomUUID().toString();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a result extra counts as cancelled; only RESULT_OK reports a
                // login.
                int resultCode = intent.getIntExtra("result", Activity.RESULT_CANCELED);
                if (resultCode == Activity.RESULT_OK){
                    callback.onLoggedIn();
                } else {
                    callback.onCancel();
                }

                // Unregistering after the first broadcast makes the receiver single-use.
                AppConfig.appContext.unregisterReceiver(this);
            }
        };

        // Registering before starting the activity means the receiver is already listening when
        // the activity broadcasts its result.
        AppConfig.appContext.registerReceiver(receiver, new IntentFilter(topic));
        Intent intent = new Intent(AppConfig.appContext, TPServiceLoginActivity.class);
        intent.putExtra("topic", topic);
        IntentLauncher.startActivityWithOrientation(AppConfig.appContext, intent);
    }

    /**
     * Drops the local token and persists that before asking the server, so the cache is cleared
     * even if the remote revoke fails.
     */
    public static void revokeToken(final String serviceId, final RevokeCallback callback){
        ensureLoaded();

        // make sure we update the token cache
        removeToken(serviceId);
        saveToPrefs();

        revokeRemote(serviceId, callback);
    }

    private static void revokeRemote(final String serviceId, final RevokeCallback callback){
        // RevokeAdapter forwards the result to callback on the main thread and ignores it when
        // callback is null.
        TokTvClient.getInstance().revokeAccessToken(serviceId, new RevokeAdapter(callback));
    }

    public interface TokenCallback {
        public void onSuccess(String accessToken);
        public void onError(Exception error, String message);
        public void onCancel();
    }

    public interface RevokeCallback {
        public void onRevoked();
        public void onError(Exception error, String message);
    }

    public interface LoginCallback {
        public void onLoggedIn();
        public void onCancel();
    }

    /**
     * The notify helpers ignore a null callback and otherwise post the call to the main thread, so
     * callers receive results asynchronously, even for a cached token.
     */
    private static void notifyCancel(final TokenCallback callback){
        if (callback == null)
            return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        });
    }

    private static void notifyError(final TokenCallback callback, final Exception error, final String message){
        if (callback == null)
            return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error, message);
            }
        });
    }

    private static void notifySuccess(final TokenCallback callback, final String accessToken){
        if (callback == null)
            return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(accessToken);
            }
        });
    }

    /**
     * Revokes every cached service token on the server, then posts onComplete to the main thread
     * once each revoke has finished, successfully or not. Example: with three cached services, the
     * third finishOne call raises the counter to 3 and posts onComplete.
     */
    public static void revokeAll(final Runnable onComplete){
        ensureLoaded();
        List<String> serviceIds = new ArrayList<String>();

        // Take a snapshot of the cached service ids and clear the cache.
        synchronized (tokens){
            serviceIds.addAll(tokens.keySet());
            tokens.clear();
        }

        saveToPrefs();

        int count;
        if ((count = serviceIds.size()) > 0){
            // A one-element array gives the anonymous callbacks a shared, mutable counter, and is
            // also locked while it is incremented.
            final int[] counter = new int[1];
            counter[0] = 0;

            for (int i = 0; i < count; ++i){
                final String serviceId = serviceIds.get(i);
                // revokeToken's local removal finds nothing here because the cache was already
                // cleared; what remains is another save and the remote revoke.
                revokeToken(serviceId, new RevokeCallback() {
                    private void finishOne(){
                        int countCheck;
                        synchronized (counter) {
                            countCheck = counter[0] = counter[0] + 1;
                        }
                        // Errors count toward completion too, so one failed revoke does not hold
                        // back onComplete.
                        if (countCheck == count && onComplete != null)
                            mainHandler.post(onComplete);
                    }

                    @Override
                    public void onRevoked() {
                        finishOne();
                    }

                    @Override
                    public void onError(Exception error, String message) {
                        finishOne();
                        Log.e(TAG, "unable to revoke tp service token for service: " + serviceId, error);
                    }
                });
            }
        } else {
            // With no cached services, onComplete is posted right away.
            mainHandler.post(onComplete);
        }
    }
}
