/*
 * Reports advertising events to the server through TokTvClient and throttles repeats on the
 * device. Before sending, log reads a timestamp from the global SharedPreferences under a key
 * built from the environment id, the event name and its parameters. The event is sent only once
 * that time has passed. On success, the server's expire value in seconds moves the stored
 * timestamp forward, so an identical event is skipped until then.
 */
package tv.tok.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;
import tv.tok.xmpp.logadvertising.LogAdvertisingResponse;

public class AdLogger {
	public static void log(@NonNull final Context context, @NonNull final LogAdvertisingEvent event,
			@NonNull final Map<String, String> params) {
		// A key that was never written reads as 0, so the first report of any event and parameter
		// combination is always sent.
		if (shouldLog(context, event, params)) {
			TokTvClient.getInstance().logAdvertising(event, params, new TokTvClient.Callback<LogAdvertisingResponse, Exception>() {
				@Override
				public void onSuccess(LogAdvertisingResponse result) {
					AppConfig.logDebug(TAG, "action successfully logged: " + event);
					final int expire = result.getExpire();
					// An expire of zero or less records nothing, so the event can be logged again
					// on the very next call.
					if (expire > 0) {
						recordLog(context, event, params, expire);
					}
				}

				@Override
				public void onError(Exception error) {
					Log.e(TAG, "unable to log action " + error, error);
				}
			});
		} else {
			AppConfig.logDebug(TAG, "action " + event + " log skipped (not expired)");
		}
	}

	public static void log(@NonNull final Context context, @NonNull final LogAdvertisingEvent event,
			@NonNull final String id) {
		log(context, event, Collections.singletonMap("id", id));
	}

	private static boolean shouldLog(@NonNull final Context context, @NonNull final LogAdvertisingEvent event,
			@NonNull final Map<String, String> params) {
		return AppConfig.getGlobalPreferences(context).getLong(
				"logAdvertising." + TokTvEnvironment.getInstance(context).getEnvironmentId() + "."
						+ buildKey(event, params),
				0) <= System.currentTimeMillis();
	}

	private static void recordLog(@NonNull final Context context, @NonNull final LogAdvertisingEvent event,
			@NonNull final Map<String, String> params, final int expiresIn) {
		final SharedPreferences.Editor editor = AppConfig.getGlobalPreferences(context).edit();
		// expiresIn * 1000L is a long multiplication, so a large second count cannot overflow int;
		// for example, an expire of 30 stores now + 30000 ms.
		editor.putLong(
				"logAdvertising." + TokTvEnvironment.getInstance(context).getEnvironmentId() + "."
						+ buildKey(event, params),
				System.currentTimeMillis() + expiresIn * 1000L);
		editor.apply();
	}

	/**
	 * Appends the encoded event name, then &name=value for each parameter in the map's iteration
	 * order, so the same pairs iterated in another order make a different key; for example, event
	 * X with id "a b" gives "X&id=a+b".
	 */
	private static String buildKey(@NonNull final LogAdvertisingEvent event,
			@NonNull final Map<String, String> params) {
		final StringBuilder builder = new StringBuilder();

		builder.append(encode(event.name()));

		for (final Map.Entry<String, String> pair : params.entrySet()) {
			builder.append('&');
			final String name = pair.getKey();
			final String value = pair.getValue();
			builder.append(encode(name));
			builder.append('=');
			builder.append(encode(value));
		}

		return builder.toString();
	}

	/**
	 * Every Java platform must support UTF-8, so the fallback that returns the raw string is not
	 * reached in practice.
	 */
	private static String encode(final String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			return string;
		}
	}

	private static final String TAG = AppConfig.logTag + ".AdLogger";
}
