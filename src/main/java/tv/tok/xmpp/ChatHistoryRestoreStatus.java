/*
 * Holds a process-wide restore state: a volatile running flag that is read without locking, and a
 * listener list guarded by its own monitor. Every notification is posted to the main looper and
 * walks a copy of the list, so a listener may add or remove listeners inside its own callback.
 */
package tv.tok.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the archive (MAM) history restore that TokTvClient runs after login: it calls start,
 * then setProgress as pages arrive, then complete. Listeners are called on the main thread and
 * read the listener list when the call runs, so a listener added on the main thread right after
 * isRunning returned true still gets onCompleted.
 */
public final class ChatHistoryRestoreStatus {
	public interface ProgressListener {
		/**
		 * progress runs from 0 to 1.
		 */
		void onProgress(float progress);

		void onCompleted();
	}

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final List<ProgressListener> listeners = new ArrayList<>();
	/**
	 * Set before the first progress post and cleared before the completion post. isRunning can
	 * therefore read false while onCompleted is still waiting in the main queue.
	 */
	private static volatile boolean running = false;

	private ChatHistoryRestoreStatus() {
	}

	public static void addListener(ProgressListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void removeListener(ProgressListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public static boolean isRunning(Context context) {
		return running;
	}

	public static void start() {
		running = true;
		setProgress(0f);
	}

	/**
	 * Posts are never merged: each call reaches every listener, in call order, because the main
	 * Handler runs posts first in, first out.
	 */
	public static void setProgress(final float progress) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ProgressListener listener : snapshot()) {
					listener.onProgress(progress);
				}
			}
		});
	}

	/**
	 * Also called when the restore fails, so that nothing waits for it forever.
	 */
	public static void complete() {
		running = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ProgressListener listener : snapshot()) {
					listener.onCompleted();
				}
			}
		});
	}

	/**
	 * The list is copied under the lock and walked outside it, so a callback that calls
	 * addListener or removeListener doesn't change the list being iterated.
	 */
	private static List<ProgressListener> snapshot() {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}
}
