/*
 * Queues reset, sync and value requests in one FIFO list and hands them to a listener one at a
 * time, always on the main thread. All state is static and guarded by `lock`. Each enqueue appends
 * a request and starts a dispatch only if a listener exists and no request is in flight. The
 * listener at index 0, which is the newest one, receives the request and must call the `Callback`;
 * only then is the next request taken. If no listener is left at that point, `busy` clears and the
 * queue waits until `addListener` adds a first listener.
 */
package tv.tok.dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import tv.tok.util.Md5Utils;
import tv.tok.util.StringUtils;

public class RequestQueue
{
  public interface TaskListener
  {
    /**
     * Calling `onComplete` is the only way the chain advances; until it runs, `busy` stays true
     * and later enqueues only append.
     */
    public interface Callback
    {
      public void onComplete();
    }

    public void onValue(String value, Callback callback);
    public void onSync(Callback callback);
    public void onReset(Callback callback);
  }

  private static abstract class Request
  {
  }

  private static class ResetRequest extends Request
  {
    private ResetRequest()
    {
    }
  }

  private static class SyncRequest extends Request
  {
    private SyncRequest()
    {
    }
  }

  private static class ValueRequest extends Request
  {
    /**
     * Set only by `enqueueValue`, after its empty check.
     */
    public String value;

    private ValueRequest()
    {
    }
  }

  /**
   * Bound to the main `Looper`; used to move listener calls there when a dispatch starts on
   * another thread.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  private static final Object lock = new Object();
  /**
   * Ordered newest first, because `addListener` inserts at index 0; only index 0 receives
   * requests.
   */
  private static final List<TaskListener> listeners = new ArrayList<>();
  private static final List<Request> requests = new ArrayList<>();
  /**
   * Reset and sync leave this alone. So for "a", reset, "a", the second "a" is still dropped.
   */
  private static String lastValue;
  /**
   * True from the moment a request is taken until a completion finds the queue empty or no
   * listener registered.
   */
  private static boolean busy;

  public static void addListener(TaskListener listener)
  {
    synchronized (lock)
    {
      // A listener already in the list is ignored and keeps its position.
      if (!listeners.contains(listener))
      {
        listeners.add(0, listener);
        // The list was empty before this add, so a request queued while no one listened is started
        // now, even if a request shown on the last screen never completed.
        if (listeners.size() == 1)
        {
          dispatchNext(listener);
        }
      }
    }
  }

  public static void removeListener(TaskListener listener)
  {
    synchronized (lock)
    {
      // A request already handed to this listener is not cancelled; its completion dispatches to
      // whatever listener is then at index 0.
      listeners.remove(listener);
    }
  }

  /**
   * Resets and syncs are never de-duplicated, so each call adds one entry.
   */
  public static void enqueueReset()
  {
    synchronized (lock)
    {
      requests.add(new ResetRequest());
      // Skipping dispatch while busy keeps at most one request in flight; the pending completion
      // picks this one up later.
      if (listeners.size() > 0 && !busy)
      {
        dispatchNext(listeners.get(0));
      }
    }
  }

  public static void enqueueSync()
  {
    synchronized (lock)
    {
      requests.add(new SyncRequest());
      if (listeners.size() > 0 && !busy)
      {
        dispatchNext(listeners.get(0));
      }
    }
  }

  public static void enqueueValue(String value)
  {
    synchronized (lock)
    {
      if (StringUtils.isEmpty(value))
      {
        return;
      }

      // only the hash of the last queued value is kept, to skip repeats
      String hash = Md5Utils.md5(value);
      // "x","x" queues one request; "x","y","x" queues three, because only the last hash is
      // compared.
      if (!hash.equals(lastValue))
      {
        lastValue = hash;
        ValueRequest request = new ValueRequest();
        request.value = value;
        requests.add(request);

        if (listeners.size() > 0 && !busy)
        {
          dispatchNext(listeners.get(0));
        }
      }
    }
  }

  /**
   * Empty queue returns and the chain stops until the next enqueue. The callback fetches the next
   * request for the newest listener, or waits for addListener if there is none.
   */
  private static void dispatchNext(TaskListener listener)
  {
    synchronized (lock)
    {
      if (requests.size() == 0)
      {
        busy = false;
        return;
      }

      // Set before the listener is called, so enqueues made from inside the listener only append.
      busy = true;
      Request request = requests.remove(0);
      final Request backup = request;
      final TaskListener queue = listener;
      TaskListener.Callback callback = new TaskListener.Callback()
      {
        @Override
        public void onComplete()
        {
          synchronized (lock)
          {
            // Reads index 0 at completion time rather than reusing the listener that ran the
            // request, so a listener added meanwhile gets the next one.
            if (listeners.size() > 0)
            {
              RequestQueue.dispatchNext(listeners.get(0));
            }
            else
            {
              busy = false;
            }
          }
        }
      };

      // The run methods are entered with `lock` held. On the main thread the listener runs
      // synchronously inside it.
      if (request instanceof ResetRequest)
      {
        runReset(listener, callback);
        return;
      }

      if (request instanceof SyncRequest)
      {
        runSync(listener, callback);
        return;
      }

      if (request instanceof ValueRequest)
      {
        runValue(((ValueRequest)backup).value, listener, callback);
      }
    }
  }

  /**
   * Calls the listener directly when already on the main thread, otherwise posts the call to
   * `mainHandler`.
   */
  private static void runReset(final TaskListener listener, final TaskListener.Callback callback)
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
    {
      listener.onReset(callback);
    }
    else
    {
      mainHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onReset(callback);
        }
      });
    }
  }

  /**
   * Same thread hand-off as `runReset`, for `onSync`.
   */
  private static void runSync(final TaskListener listener, final TaskListener.Callback callback)
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
    {
      listener.onSync(callback);
    }
    else
    {
      mainHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onSync(callback);
        }
      });
    }
  }

  /**
   * Same thread hand-off as `runReset`; the value is captured as final for the posted `Runnable`.
   */
  private static void runValue(final String value, final TaskListener listener, final TaskListener.Callback callback)
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
    {
      listener.onValue(value, callback);
    }
    else
    {
      mainHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onValue(value, callback);
        }
      });
    }
  }
}
