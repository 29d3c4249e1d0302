/*
 * Fetches ad descriptions over HTTP and hands each one to a single listener, or holds it until a
 * listener is set. requestAd builds baseUrl?id=<encoded id> and queues a DownloadTask on a
 * one-thread executor, unless a request with the same id is already in inFlight. DownloadTask
 * parses the JSON into a VideoAd or BannerAd, then posts it to the listener on the main thread or
 * stores it in pending with a delayed removal task. The inFlight lock guards inFlight and
 * downloadTimeouts; the pending lock guards pending, pendingTimeouts and listener.
 */
package tv.tok.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.ads.Expirable.BannerAd;
import tv.tok.ads.Expirable.VideoAd;
import tv.tok.net.HttpClient;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;

public class AdsManager {
	public static interface AdListener {
		void onAdLoaded(AdRequest request);
	}

	public static AdsManager getInstance() {
		return instance;
	}

	private class DownloadTask implements Runnable {
		private DownloadTask(AdRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			final String url = request.getUrl();
			final StringBuilder jsonBuilder = new StringBuilder();
			InputStreamReader reader = null;
			long downloadTimeout = 0;
			long removalTimeout = 0;
			Expirable ad = null;

			final HttpClient.Request options = new HttpClient.Request();
			// With the cache off and the network on, every fetch asks the server for a fresh ad.
			options.useCache = false;
			options.useNetwork = true;

			try {
				reader = new InputStreamReader(HttpClient.get(AppConfig.appContext, url, options).getStream(), "UTF-8");
				final char[] buffer = new char[1024];

				for (int readCount; (readCount = reader.read(buffer)) != -1;) {
					jsonBuilder.append(buffer, 0, readCount);
				}

			} catch (Throwable t) {
				// Any download failure removes the request from inFlight, so the same id can be
				// requested again at once.
				Log.w(TAG, "error downloading ad details at URL: " + url, t);
				synchronized (inFlight) {
					inFlight.remove(this.request);
				}
				return;
			} finally {
				IoUtils.closeQuietly(reader);
			}

			try {
				JSONObject o = new JSONObject(jsonBuilder.toString());

				// Any other type, including a missing one, is parsed as a banner.
				if ("video".equals(o.optString("type"))) {
					String videoUrl = o.getString("adVideoURL");
					String destinationUrl = o.getString("adDestinationURL");
					String soundUrl = o.optString("soundURL");
					int videoTimeout = o.optInt("adVideoTimeout", 0);

					if (!StringUtils.isValidUrl(videoUrl)) {
						throw new Exception("invalid video adImgURL value");
					}

					if (!StringUtils.isValidUrl(destinationUrl)) {
						throw new Exception("invalid video adDestinationURL value");
					}

					// An adVideoTimeout of 0 or less falls back to 60000 ms; a value of 15 gives
					// 15000 ms.
					removalTimeout = videoTimeout > 0 ? videoTimeout * 1000L : 60000;
					downloadTimeout = 1 * 60 * 1000L;

					VideoAd bannerAd = new VideoAd();
					bannerAd.setVideoUrl(videoUrl);
					bannerAd.setDestinationUrl(destinationUrl);
					bannerAd.setSoundUrl(soundUrl);
					bannerAd.setExpiresAt(SystemClock.elapsedRealtime() + removalTimeout);

					ad = bannerAd;
				} else {
					String imageUrl = o.getString("adImgURL");
					String destinationUrl = o.getString("adDestinationURL");
					String soundUrl = o.optString("soundURL");

					// adVisualizeFor is read as a string and then parsed, so a non-numeric value
					// throws, is caught below and yields no ad.
					int visualizeFor = Integer.parseInt(o.getString("adVisualizeFor"));

					if (!StringUtils.isValidUrl(imageUrl)) {
						throw new Exception("invalid banner adImgURL value");
					}

					if (!StringUtils.isValidUrl(destinationUrl)) {
						throw new Exception("invalid banner adDestinationURL value");
					}

					if (visualizeFor < 1) {
						throw new Exception("invalid banner adVisualizeFor value");
					}

					/*
					 * Pending banners are kept for twice their display time.
					 */
					removalTimeout = visualizeFor * 1000L * 2L;
					downloadTimeout = 1 * 60 * 1000L;

					BannerAd bannerAd = new BannerAd();
					bannerAd.setImageUrl(imageUrl);
					bannerAd.setDestinationUrl(destinationUrl);
					bannerAd.setVisualizeFor(visualizeFor);
					bannerAd.setSoundUrl(soundUrl);
					// With adVisualizeFor 5, the ad expires 10000 ms of elapsedRealtime from now,
					// the same moment its pending removal task fires.
					bannerAd.setExpiresAt(SystemClock.elapsedRealtime() + removalTimeout);

					ad = bannerAd;
				}
			} catch (Throwable t) {
				Log.w(TAG, "error parsing ad details: " + jsonBuilder.toString(), t);
			}

			// A parse failure leaves ad null and frees the id at once.
			if (ad == null) {
				synchronized (inFlight) {
					inFlight.remove(this.request);
				}
			} else {
				request.setAd(ad);

				// After a success the request stays in inFlight for downloadTimeout (60000 ms), so
				// requestAd ignores the same id until TimeoutTask removes it.
				synchronized (inFlight) {
					TimeoutTask timeout = new TimeoutTask(request);
					downloadTimeouts.put(request, timeout);
					mainHandler.postDelayed(timeout, downloadTimeout);
				}

				synchronized (pending) {
					if (listener != null) {
						// The listener is copied under the lock, so the posted Runnable calls the
						// listener set now, even if it is replaced or removed before the post
						// runs.
						final AdListener currentListener = listener;

						runOnMain(new Runnable() {
							@Override
							public void run() {
								currentListener.onAdLoaded(request);
							}
						});
					} else {
						int i = -1;

						// A pending request with the same id is replaced by the new one and its
						// old removal task is cancelled, so only the newest timer can drop it.
						if ((i = pending.indexOf(request)) >= 0) {
							Runnable removalTask = pendingTimeouts.get(request);
							mainHandler.removeCallbacks(removalTask);
							pending.set(i, request);
						} else {
							pending.add(request);
						}

						PendingRemovalTask task = new PendingRemovalTask(request);
						pendingTimeouts.put(request, task);

						mainHandler.postDelayed(task, removalTimeout);
					}
				}
			}
		}

		private AdRequest request;
	}

	/**
	 * Ends the window in which a successfully downloaded id still counts as in flight.
	 */
	private class TimeoutTask implements Runnable {
		private TimeoutTask(AdRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			synchronized (inFlight) {
				inFlight.remove(this.request);
				downloadTimeouts.remove(this.request);
			}
		}

		private AdRequest request;
	}

	private class PendingRemovalTask implements Runnable {
		private PendingRemovalTask(AdRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			synchronized (pending) {
				pending.remove(request);
				pendingTimeouts.remove(request);
			}
		}

		private AdRequest request;
	}

	/**
	 * Delivers queued ads synchronously on the calling thread, oldest first, and skips expired
	 * requests; setting a null listener empties the queue without delivering anything.
	 */
	public void setListener(AdListener listener) {
		synchronized (pending) {
			this.listener = listener;

			/*
			 * Deliver the ads that arrived while no listener was set.
			 */
			while (pending.size() > 0) {
				AdRequest request = pending.remove(0);
				if (request != null && !request.isExpired() && this.listener != null) {
					this.listener.onAdLoaded(request);
				}
			}
		}
	}

	/**
	 * Clears the listener only if it is the one currently set, so an old owner cannot remove a
	 * newer listener.
	 */
	public void removeListener(AdListener listener) {
		synchronized (pending) {
			if (this.listener == listener) {
				this.listener = null;
			}
		}
	}

	public void requestAd(String baseUrl, String id) {
		String adUrl = null;

		try {
			// A null baseUrl gives no URL, and the request is dropped without a log.
			adUrl = baseUrl != null ? baseUrl + "?id=" + URLEncoder.encode(id, "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "unsupported encoding UTF-8?!?", e);
		}

		if (adUrl != null) {
			AdRequest request = new AdRequest();
			request.setId(id);
			request.setUrl(adUrl);

			synchronized (inFlight) {
				if (!inFlight.contains(request)) {
					inFlight.add(request);
					executor.execute(new DownloadTask(request));
				}
			}
		}
	}

	private void runOnMain(Runnable r) {
		// Runs r inline when already on the main looper thread and otherwise posts it there.
		if (Thread.currentThread() != mainHandler.getLooper().getThread()) {
			mainHandler.post(r);
		} else {
			r.run();
		}
	}

	private AdListener listener;

	private final List<AdRequest> inFlight = new ArrayList<>();
	private final List<AdRequest> pending = new ArrayList<>();
	/**
	 * With a core size of 0, at most 1 thread and an unbounded queue, downloads run one at a time
	 * and the idle thread ends after 5 seconds.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 5,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Both maps hold each request's delayed task so that it can be cancelled or cleaned up later.
	 */
	private final Map<AdRequest, Runnable> downloadTimeouts = new HashMap<>();
	private final Map<AdRequest, Runnable> pendingTimeouts = new HashMap<>();

	private static final String TAG = AppConfig.logTag + ".AdsManager";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final AdsManager instance = new AdsManager();

	private AdsManager() {
		/*
		 * No-op
		 */
	}
}
