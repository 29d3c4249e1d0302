/*
 * Runs chat send tasks one at a time on a single background worker thread that enqueue starts on
 * demand. All static state is guarded by the pendingTasks monitor, which also wakes the worker.
 * Cancelling the running task interrupts the worker, and the callbacks registered for it are
 * posted to the main thread once that task returns; cancelling a pending task removes it at once.
 */
package tv.tok.chat;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.util.WakeLockTask;

class ChatTaskQueue {

	private static class QueueWorker extends WakeLockTask {

		private QueueWorker() {
			super(AppConfig.appContext, "ExampleCo-ChatTaskQueue");
		}

		@Override
		public void doWork() {
			boolean shouldQuit = false;
			do {
				boolean interrupted = false; 
				synchronized (pendingTasks) {
					if (pendingTasks.size() == 0) {
						try {
							// Waits up to one second for enqueue to notify; if the list is still
							// empty, the worker clears workerThread while holding the lock and
							// exits, so the next enqueue starts a new thread.
							pendingTasks.wait(1000);
						} catch (InterruptedException e) {
							workerThread = null;
							return;
						}
					}
					if (pendingTasks.size() == 0) {
						workerThread = null;
						return;
					}
					currentTask = pendingTasks.remove(0);
				}
				try {
					currentTask.execute();
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (Throwable t) {
					Log.e(AppConfig.chatLogTag, "unexpected exception while executing chat send task", t);
				}
				synchronized (pendingTasks) {
					// Thread.interrupted also clears the flag, so an interrupt aimed at the
					// finished task does not carry over to the next one.
					interrupted |= Thread.interrupted();
					if (interrupted) {
						for (Runnable r : completionCallbacks) {
							mainHandler.post(r);
						}
						// After a cancellation the worker stops only when no tasks remain in
						// pendingTasks.
						shouldQuit = pendingTasks.isEmpty();
					}
					currentTask = null;
					completionCallbacks.clear();
					if (shouldQuit) {
						workerThread = null;
					}
				}
			} while (!shouldQuit);
		}
	}
	private final static Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void enqueue(ChatSendTask task)
	{
		synchronized(pendingTasks) {
			pendingTasks.add(task);
			if (workerThread == null) {
				workerThread = new Thread(new QueueWorker());
				workerThread.start();
			} else {
				pendingTasks.notify();
			}
		}
	}

	private static final List<ChatSendTask> pendingTasks = new ArrayList<ChatSendTask>();
	@SuppressLint("StaticFieldLeak")
    private static ChatSendTask currentTask = null;
	private static Thread workerThread = null;
	private static final List<Runnable> completionCallbacks = new ArrayList<Runnable>();
	
	public static boolean cancel(int mid, Runnable completion)
	{
		synchronized(pendingTasks) {
			boolean canceled = false;
			if (currentTask != null && currentTask.getMessageId() == mid) {
				canceled = true;
				if (completion != null) {
					completionCallbacks.add(completion);
				}
				workerThread.interrupt();
			} else {
				int idx = -1;
				for (int i=0;i<pendingTasks.size();i++) {
					if (pendingTasks.get(i).getMessageId() == mid) {
						idx = i;
						break;
					}
				}
				if (idx != -1) {
					canceled = true;
					// A pending task is removed without running, and its completion runs
					// synchronously on the caller's thread while the lock is held.
					pendingTasks.remove(idx);
					if (completion != null) {
						completion.run();
					}
				}
			}
						
			return canceled;
		}
	}
	
	public static boolean isQueued(int mid)
	{
		synchronized(pendingTasks) {
			// The task being executed also counts as queued.
			if (currentTask != null && currentTask.getMessageId() == mid) {
				return true;
			}
			
			for (int i=0;i<pendingTasks.size();i++) {
				if (pendingTasks.get(i).getMessageId() == mid) {
					return true;
				}
			}
		}
		return false;
	}
}
