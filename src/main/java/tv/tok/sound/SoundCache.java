/*
 * Downloads sound files by URL into an app cache folder, naming each file by the MD5 of its URL,
 * and reports results on the main thread. fetch and fetchWithProgress answer at once from an
 * existing file or queue a task, and requests for a URL already queued merge into that task. A
 * single worker thread claims unclaimed tasks and downloads each to a temporary file under a wake
 * lock. It renames that file onto the target, removes the task, then posts onDownloaded or
 * onFailed to every registered callback. An idle worker exits after about a second without work,
 * and the next enqueue starts a fresh one.
 */
package tv.tok.sound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.net.HttpClient;
import tv.tok.progress.ProgressListener;
import tv.tok.util.IoUtils;
import tv.tok.util.Md5Utils;

public class SoundCache {

	public static interface Callback {
		void onFailed();
		void onDownloaded(File file);
	}
	
	private static class DownloadTask {
		public Context context;
		public String url;
		public File target;
		public Callback[] callbacks;
		public ProgressListener[] progressListeners;
		/**
		 * Set under the queue lock when a worker takes the task, so the task stays in the queue
		 * and keeps accepting merged callbacks without being picked twice.
		 */
		public volatile boolean claimed = false;
	}
	
	private static class DownloadWorker extends Thread {
		private int index;
		public DownloadWorker (int index) {
			super();
			this.index = index;
		}
		@SuppressLint("Wakelock")
		@Override
		public void run () {
			DownloadTask task = null;
			while (true) {
				task = null;
				synchronized (queue) {
					for (DownloadTask t : queue) {
						if (!t.claimed) {
							task = t;
							task.claimed = true;
							break;
						}
					}
					// Nothing pending: wait up to one second for enqueue's notifyAll, then scan
					// once more.
					if (task == null) {
						try {
							queue.wait(1000);
						} catch (InterruptedException ie) {
							// Clearing the slot under the queue lock lets enqueue start a
							// replacement worker.
							workers[index] = null;
							return;
						}
						for (DownloadTask t : queue) {
							if (!t.claimed) {
								task = t;
								task.claimed = true;
								break;
							}
						}
					}
					// Still nothing after the wait: free the slot and end the thread.
					if (task == null) {
						workers[index] = null;
						break;
					}
				}
				if (task != null) {
					PowerManager pm = (PowerManager) task.context.getSystemService(Context.POWER_SERVICE);
					// A partial wake lock keeps the CPU running for the download; the finally
					// below releases it even when the download throws.
					PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "toktv-soundcache");
					lock.acquire();
					boolean okDownloaded = false;
					try {
						File dir = task.target.getParentFile();
						if (!dir.exists()) {
							dir.mkdirs();
						}
						ProgressListener pl = ProgressListener.combine(task.progressListeners);
						// A temporary name from time and thread id keeps partial data off the
						// target path, so an existing target is replaced only after the whole body
						// was written.
						File tempFile = new File(dir, System.currentTimeMillis() + "-" + Thread.currentThread().getId());
						InputStream is = null;
						OutputStream os = null;
						try {
							// Network progress is mapped onto 0 to 99, and 100 is reported only
							// after the rename succeeds or fails.
							HttpClient.Request request = new HttpClient.Request();
							request.useCache = true;
							request.useNetwork = true;
							is = HttpClient.execute(task.context, task.url, request, pl.subRange(0, 99)).getStream();
							os = new FileOutputStream(tempFile);
							byte[] bytes = new byte[1024];
							int size;
							while ((size = is.read(bytes)) != -1) {
								os.write(bytes, 0, size);
							}
							if (task.target.exists()) {
								task.target.delete();
							}
							okDownloaded = tempFile.renameTo(task.target);
							pl.report(100);
						} catch (Throwable t) {
							Log.w(LOG_TAG, "unable to download sound at url: " + task.url, t);
						} finally {
							IoUtils.closeQuietly(os);
							IoUtils.closeQuietly(is);
							// Still present only if the rename failed or the download threw.
							if (tempFile.exists()) {
								tempFile.delete();
							}
						}
					} finally {
						lock.release();
					}
					// Removed only after the download, so until now enqueue for the same URL
					// appended to this task's callbacks, which are all read below.
					synchronized (queue) {
						queue.remove(task);
					}
					if (okDownloaded) {
						File file = task.target; // task is reassigned, so the runnables below capture a copy of the target
						for (Callback callback : task.callbacks) {
							mainHandler.post(new Runnable () {
								@Override
								public void run () {
									try {
										callback.onDownloaded(file);
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							});
						}
					} else {
						for (Callback callback : task.callbacks) {
							mainHandler.post(new Runnable () {
								@Override
								public void run () {
									try {
										callback.onFailed();
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							});
						}
					}
				}
			}
		}
	}

	private static final String LOG_TAG = AppConfig.logTag + ".SoundCache";
	
	private static final List<DownloadTask> queue = new ArrayList<DownloadTask>();
	/**
	 * One slot, so at most one download runs at a time.
	 */
	private static final Thread[] workers = new Thread[1];
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void fetch (Context context, String url, Callback callback) {
		fetchWithProgress(context, url, callback, null);
	}
	
	public static void fetchWithProgress (Context context, String url, Callback callback, ProgressListener progressListener) {
		String md5 = Md5Utils.md5(url);
		final File cached = new File(getSoundDir(context), md5);
		// With no callback the cached shortcut is skipped, so the URL is enqueued even when the
		// file already exists.
		if (cached.exists() && (callback != null)) {
			mainHandler.post(new Runnable () {
				@Override
				public void run () {
					try {
						callback.onDownloaded(cached);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		} else {
			enqueue(context, url, cached, callback, progressListener);
		}
	}
	
	public static void clearExpired (Context context) {
		long now = System.currentTimeMillis();
		// 60000 ms is one minute, so this is 120 * 60 minutes, 120 hours or five days; 432,000,000
		// fits in an int.
		long expiration = 120 * 60 * 60000; 
		File dir = getSoundDir(context);
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if ((files != null) && (files.length > 0)) {
			for (File file : files) {
				long diff = now - file.lastModified();
				if (diff > expiration) {
					file.delete();
				}
			}
		}
	}

	private static File getSoundDir (Context context) {
		return new File (context.getCacheDir() + "/toktv-sounds/");
	}

	/**
	 * Lookup, append and worker start share the queue lock, so a worker exiting at the same moment
	 * cannot leave a new task with no worker to run it.
	 */
	private static void enqueue (Context context, String url, File target, Callback callback, ProgressListener progressListener) {
		synchronized (queue) {
			DownloadTask task = null;
			for (DownloadTask t : queue) {
				if (url.equals(t.url)) {
					task = t;
					break;
				}
			}
			if (task == null) {
				task = new DownloadTask();
				task.context = context;
				task.url = url;
				task.target = target;
				if (callback != null) {
					task.callbacks = new Callback[] {callback};
				} else {
					task.callbacks = new Callback[0];
				}
				if (progressListener != null) {
					task.progressListeners = new ProgressListener[] {progressListener};
				} else {
					task.progressListeners = new ProgressListener[0];
				}
				queue.add(task);
				queue.notifyAll();
				// Start new worker, if possible
				for (int i = 0; i < workers.length; i++) {
					if (workers[i] == null) {
						workers[i] = new DownloadWorker(i);
						workers[i].start();
						break;
					}
				}
			} else {
				// Repeated callbacks for the same URL are all kept, and each is notified once the
				// download ends.
				if (callback != null) {
					Callback[] newCallbacks = new Callback[task.callbacks.length+1];
					System.arraycopy(task.callbacks, 0, newCallbacks, 0, task.callbacks.length);
					newCallbacks[task.callbacks.length] = callback;
					task.callbacks = newCallbacks;
				}
				if (progressListener != null) {
					ProgressListener[] newListeners = new ProgressListener[task.progressListeners.length+1];
					System.arraycopy(task.progressListeners, 0, newListeners, 0, task.progressListeners.length);
					newListeners[task.progressListeners.length] = progressListener;
					task.progressListeners = newListeners;
				}
			}
		}
	}
	
}
