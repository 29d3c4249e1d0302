/*
 * Posted when a banner image fails to load. It only advances the overlay's ad queue, so nothing is
 * shown for that banner.
 */
package tv.tok;

class BitmapErrorTask implements Runnable {
    final BitmapLoadCallback callback;

    BitmapErrorTask(BitmapLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.overlay.processAdQueue();
    }
}
