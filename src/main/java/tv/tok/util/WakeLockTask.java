/*
 * Runs a subclass's doWork while holding a partial wake lock with the given tag. The lock is
 * created anew on each run and released in finally, even when doWork throws.
 */
package tv.tok.util;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockTask implements Runnable {

  private Context context;
  private String tag;

  public WakeLockTask(Context context, String wakeLockTag) {
    this.context = context;
    tag = wakeLockTag;
  }

  @Override
  public void run() {
    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);
    lock.acquire();
    try {
      doWork();
    }
    finally {
      lock.release();
    }
  }

  protected abstract void doWork();

}
