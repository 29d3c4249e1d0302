/*
 * Keeps the current set of sounds, persisted in user preferences, and publishes it to listeners
 * only once every sound file has been downloaded. prepare() records a pending set and asks
 * SoundCache for each URL. Each download callback stores its file and calls finishLoad, which
 * commits only when that set is still the pending one, not yet committed, and complete. init()
 * restores the last saved set through the same path without saving it again.
 */
package tv.tok.sound;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;

public class SoundManager {

	public static class SoundInfo {
		public String url;
		public String key;
		public String extraUrl;
		public String extraKey;
		public boolean enabled;
		public File file;
	}

	public static interface SoundsListener {
		void onSoundsReady(SoundInfo[] sounds);
	}

	private static final Object LOCK = new Object();
	private static long cachedTimestamp = 0;
	private static SoundInfo[] sounds = new SoundInfo[0];
	/**
	 * The set waiting for its downloads; replacing it in prepare() makes callbacks from an older
	 * set return without committing.
	 */
	private static SoundInfo[] pendingSounds;
	private static boolean committed;
	private static final List<SoundsListener> listeners = new ArrayList<SoundsListener>();

	public static void prepare(final Context context, final SoundInfo[] sounds, boolean fromCache, long timestamp) {
		synchronized (LOCK) {
			pendingSounds = sounds;
			committed = false;
			if (!fromCache) {
				saveCachedSounds(context, sounds, timestamp);
			}
			// Updated before the set is committed, so getTimestamp reflects the last prepared set.
			cachedTimestamp = timestamp;
			for (int i = 0; i < sounds.length; i++) {
				final int index = i;
				SoundCache.fetch(context, sounds[index].url, new SoundCache.Callback() {
					// A failed download leaves that entry's file null, so this set is never
					// committed.
					@Override
					public void onFailed() {
					}
					@Override
					public void onDownloaded(File file) {
						synchronized (sounds) {
							sounds[index].file = file;
						}
						finishLoad(context, sounds);
					}
				});
			}
		}
	}

	/**
	 * Runs on the main thread, where SoundCache posts its callbacks. On commit it also passes each
	 * key to SoundCache as a URL with no callback, which queues those downloads without waiting
	 * for them.
	 */
	private static void finishLoad(Context context, SoundInfo[] sounds) {
		synchronized (LOCK) {
			if (pendingSounds != sounds) {
				return;
			}
			if (committed) {
				return;
			}
			for (SoundInfo si : sounds) {
				if (si.file == null) {
					return;
				}
			}
			// Fetch the key sound of each entry in background
			for (SoundInfo si : sounds) {
				SoundCache.fetch(context, si.key, null);
			}
			SoundManager.sounds = pendingSounds;
			committed = true;
			pendingSounds = null;
			synchronized (SoundManager.listeners) {
				for (SoundsListener listener : SoundManager.listeners) {
					listener.onSoundsReady(sounds);
				}
			}
		}
	}

	private static void loadCachedSounds(Context context) {
		SharedPreferences prefs = AppConfig.getUserPreferences(context);
		String config = prefs.getString("cachedSounds", null);
		long timestamp = prefs.getLong("cachedSounds.timestamp", 0);
		if (config == null) {
			return;
		}
		List<SoundInfo> parsedSounds = new ArrayList<SoundInfo>();
		StringTokenizer st = new StringTokenizer(config, "\n");
		while (st.hasMoreTokens()) {
			String row = st.nextToken().trim();
			if (row.length() == 0) {
				continue;
			}
			// Rows are url&key&extraUrl&extraKey&enabled with URL-encoded text fields, and the -1
			// limit keeps trailing empty fields. Example: "a%26b&k&&&true" gives url "a&b", key
			// "k", empty extras and enabled true; a row of just "u&k" gets empty extras and
			// enabled false.
			String[] fields = row.split("&", -1);
			if(fields.length<2){
				continue;
			}
			// A row whose fields fail to decode is skipped silently.
			try {
				String url = URLDecoder.decode(fields[0], "UTF-8").trim();
				String key = URLDecoder.decode(fields[1], "UTF-8").trim();
				String extraUrl = fields.length > 2 ? URLDecoder.decode(fields[2], "UTF-8").trim() : "";
				String extraKey = fields.length > 3 ? URLDecoder.decode(fields[3], "UTF-8").trim() : "";
				boolean enabled = fields.length > 4 ? "true".equals(fields[4]) : false;
				if ((url.length() > 0) && (key.length() > 0)) {
					SoundInfo si = new SoundInfo();
					si.url = url;
					si.key = key;
					si.extraUrl = extraUrl;
					si.extraKey = extraKey;
					si.enabled = enabled;
					parsedSounds.add(si);
				}
			} catch (Throwable t) {
			}
		}
		if (parsedSounds.size() > 0) {
			prepare(context, parsedSounds.toArray(new SoundInfo[parsedSounds.size()]), true, timestamp);
		}
	}

	private static void saveCachedSounds(Context context, SoundInfo[] sounds, long timestamp) {
		StringBuilder sb = new StringBuilder();
		try {
			for (SoundInfo si : sounds) {
				// Encoding escapes & and line breaks inside values, so the separators parse back
				// unambiguously.
				sb.append(URLEncoder.encode(si.url, "UTF-8"));
				sb.append("&");
				sb.append(URLEncoder.encode(si.key, "UTF-8"));
				sb.append("&");
				sb.append(URLEncoder.encode(StringUtils.orEmpty(si.extraUrl), "UTF-8"));
				sb.append("&");
				sb.append(URLEncoder.encode(StringUtils.orEmpty(si.extraKey), "UTF-8"));
				sb.append("&");
				sb.append(si.enabled ? "true" : "false");
				sb.append('\n');
			}
		} catch (Throwable t) {
			return;
		}
		SharedPreferences.Editor editor = AppConfig.getUserPreferences(context).edit();
		editor.putString("cachedSounds", sb.toString());
		editor.putLong("cachedSounds.timestamp", timestamp);
		editor.apply();
	}

	public static void init(Context context) {
		loadCachedSounds(context);
	}

	public static long getTimestamp() {
		return cachedTimestamp;
	}

	public static SoundInfo[] getSounds() {
		synchronized (LOCK) {
			return sounds;
		}
	}

	public static void addListener(SoundsListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
				// A new listener receives the current committed set at once, which is the empty
				// array before any commit.
				listener.onSoundsReady(sounds);
			}
		}
	}

	public static void removeListener(SoundsListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

}
