/*
 * Tracks the single signed-in session for the whole process in static state: the credentials, the
 * matching User and a set of listeners. Credentials are persisted in user preferences, reloaded by
 * restoreSession and cleared on logout together with stored service tokens. Server calls go
 * through TokTvClient; session changes are pushed to listeners on the main thread, directly when
 * already on it, otherwise posted. All reads and writes of the shared fields happen under one
 * lock.
 */
package tv.tok.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.onboarding.ActionLogger;
import tv.tok.servicetoken.TPServiceManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

public class SessionManager {
	private final static Handler mainHandler = new Handler(Looper.getMainLooper());
	private final static Object lock = new Object();
	private final static List<SessionListener> listeners = new ArrayList<SessionListener>();
	private static Credentials credentials = null;
	private static User currentUser = null;
	
	/* PUBLIC METHODS */
	
	public static void restoreSession(Context context) {
		synchronized (lock) {
			credentials = loadCredentials(context);
			// The User can be null even with credentials present if no user is found for the
			// stored username.
			currentUser = (credentials != null ? UserManager.getUserFromNickname(context, credentials.username) : null);
		}
	}
	
	public static void addListener(SessionListener listener, boolean notifyImmediately) {
		synchronized (lock) {
			if (!listeners.contains(listener))
				listeners.add(listener);
			// Sends the current state right away: the user change when credentials exist,
			// otherwise a logout event, delivered to every listener and not just the new one.
			if (notifyImmediately) {
				if (credentials != null)
					notifyUserChanged(currentUser);
				else
					notifyLoggedOut();
			}
		}
	}
	
	public static void removeListener(SessionListener listener) {
		synchronized (lock) {
			listeners.remove(listener);
		}
	}
	
	public static boolean isLoggedIn() {
		synchronized (lock) {
			return (credentials != null);
		}
	}
	
	public static Credentials getCredentials() {
		synchronized (lock) {
			return credentials;
		}
	}
	
	public static User getCurrentUser() {
		synchronized (lock) {
			return currentUser;
		}
	}
	
	/** Allows to set the provider of a user */
	@Deprecated
	public static void setProvider(@NonNull Context context, @NonNull Credentials targetCredentials, String provider) {
		targetCredentials.provider = provider;
		synchronized (lock) {
			// Persisted only when the object is the live session's credentials; any other instance
			// is changed in memory alone.
			if (targetCredentials == credentials)
				saveCredentials(context, targetCredentials);
		}
	}
	
	public static void setSession(Context context, Credentials credentials_, User user) {
		synchronized (lock) {
			// Compared by reference, so passing the same objects again neither saves nor notifies.
			if (credentials != credentials_ || currentUser != user) {
				credentials = credentials_;
				currentUser = user;
				saveCredentials(context, credentials_);
				notifyUserChanged(currentUser);
			}
		}
	}
	
	public static void logout(Context context) {
		synchronized (lock) {
			if (credentials != null) {
				credentials = null;
				currentUser = null;
				saveCredentials(context, null);
				notifyLoggedOut();
			}
		}
	}
	
	public static void login(@NonNull final Context context, @NonNull final Credentials credentials_, final LoginCallback callback) {
		synchronized (lock) {
			// A successful server login does not change the stored session here; only the callback
			// and the sign-in action log are run.
			if (credentials == null) {
				TokTvClient.getInstance().login(credentials_, new TokTvClient.Callback<Void, TokTvClient.LoginException>() {
					@Override public void onSuccess(Void value) {
						ActionLogger.logAction(context, ActionLogger.Type.SIGNIN);
						if (callback != null)
							callback.onLoginSuccess();
					}
					@Override public void onError(TokTvClient.LoginException error) {
						if (callback != null) {
							if (error != null && error.isWrongCredentials())
								callback.onWrongCredentials();
							else
								callback.onLoginFailure(error);
						}
					}
				});
			} else if (callback != null)
				mainHandler.post(new Runnable() { @Override public void run() { callback.onLoginFailure(new Exception("user already logged in")); } });
		}
	}

	public static void logoutAsync(Context context, final LogoutCallback callback) {
		synchronized (lock) {
			// Local state is cleared at once, but listeners hear about the logout only after the
			// server call ends, on success or error alike.
			if (credentials != null) {
				credentials = null;
				currentUser = null;
				saveCredentials(context, null);
				TokTvClient.getInstance().logout(new TokTvClient.Callback<Void,Exception>() {
					@Override public void onSuccess(Void value) {
						SessionManager.notifyLoggedOut();
						if (callback != null)
							callback.onComplete();
					}
					@Override public void onError(Exception error) {
						SessionManager.notifyLoggedOut();
						if (callback != null)
							callback.onComplete();
					}
				});
			} else if (callback != null)
				mainHandler.post(new Runnable() { @Override public void run() { callback.onComplete(); } });
		}	
	}

	public static void updateCredentials(@NonNull final Context context, @NonNull final String password, final boolean passwordGenerated, final boolean passwordChangeable, final UpdateCallback callback) {
		synchronized (lock) {
			if (credentials != null) {
				// Captured so the result is applied only if the session is still the same object
				// when the server answers; after a logout or switch nothing is saved, though
				// onSuccess is still called.
				final Credentials target = credentials;
				TokTvClient.getInstance().changePassword(password, new TokTvClient.Callback<Void, Exception>() {
					@Override public void onSuccess(Void value) {
						synchronized (lock) {
							if (credentials == target) {
								credentials.password = password;
								credentials.passwordGenerated = passwordGenerated;
								credentials.passwordChangeable = passwordChangeable;
								saveCredentials(context, credentials);
							}
						}
						if (callback != null)
							callback.onSuccess();
					}

					@Override public void onError(Exception error) {
						if (callback != null)
							callback.onFailure(error);
					}
				});
			} else if (callback != null)
				mainHandler.post(new Runnable() { @Override public void run() { callback.onFailure(new Exception("user not logged in")); } });
			
		}		
	}

	/* INNER CLASSES */
	
	public static interface LoginCallback {
		void onLoginSuccess();
		void onWrongCredentials();
		void onLoginFailure(Exception exception);
	}
	
	public static interface LogoutCallback {
		void onComplete();
	}
	
	public static interface UpdateCallback {
		void onSuccess();
		void onFailure(Exception exception);
	}
	
	public static interface SessionListener {
		void onLoggedOut();
		void onUserChanged(User user);
	}
	
	/* PRIVATE METHODS */
	
	private static Credentials loadCredentials(Context context) {
		SharedPreferences preferences = AppConfig.getUserPreferences(context);
		// Falls back to the "loggedUser.Email" key when "loggedUser.Username" is absent; both
		// username and password are required or null is returned.
		String username = preferences.getString("loggedUser.Username", preferences.getString("loggedUser.Email", null));
		String password = preferences.getString("loggedUser.Password", null);
		if (username != null && password != null) {
			Credentials c = new Credentials();
			c.username = username;
			c.password = password;
			c.provider = preferences.getString("loggedUser.Provider", null);
			// Flags are stored as strings, so any value other than "true", including a missing
			// one, reads as false.
			c.passwordGenerated = "true".equals(preferences.getString("loggedUser.PasswordHasBeenGenerated", null));
			c.passwordChangeable = "true".equals(preferences.getString("loggedUser.PasswordCanBeChanged", null));
			return c;
		}
		return null;
	}
	
	private static void saveCredentials(Context context, Credentials credentials_) {
		SharedPreferences.Editor editor = AppConfig.getUserPreferences(context).edit();
		if (credentials_ != null) {
			editor.putString("loggedUser.Username", credentials_.username);
			editor.putString("loggedUser.Password", credentials_.password);
			editor.putString("loggedUser.Provider", credentials_.provider);
			editor.putString("loggedUser.PasswordHasBeenGenerated", credentials_.passwordGenerated ? "true" : "false");
			editor.putString("loggedUser.PasswordCanBeChanged", credentials_.passwordChangeable ? "true" : "false");
		} else {
			// "loggedUser.Email" is cleared too, otherwise loadCredentials would still find a
			// username through its fallback.
			editor.remove("loggedUser.Username");
			editor.remove("loggedUser.Email");
			editor.remove("loggedUser.Password");
			editor.remove("loggedUser.Provider");
			editor.remove("loggedUser.PasswordHasBeenGenerated");
			editor.remove("loggedUser.PasswordCanBeChanged");
			// the service tokens of the user signed out go with its credentials
			TPServiceManager.clearTokens();
		}
		// apply writes the preferences to disk in the background and returns at once.
		editor.apply();
	}
	
	private static void notifyUserChanged(final User user) {
		boolean isMainThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
		synchronized (lock) {
			// Iterates over a copy so a listener called inline can add or remove listeners without
			// disturbing the loop.
			for (final SessionListener listener : new ArrayList<SessionListener>(listeners)) {
				if (isMainThread)
					listener.onUserChanged(user);
				else
					mainHandler.post(new Runnable() {
						@Override public void run() {
							listener.onUserChanged(user);
						}
					});
			}
		}
	}
	
	private static void notifyLoggedOut() {
		// Checked outside the loop so every listener in one call is either invoked inline or
		// posted, never a mix.
		boolean isMainThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
		synchronized (lock) {
			for (final SessionListener listener : new ArrayList<SessionListener>(listeners)) {
				if (isMainThread)
					listener.onLoggedOut();
				else
					mainHandler.post(new Runnable() {
						@Override public void run() {
							listener.onLoggedOut();
						}
					});
			}
		}
	}
}
