/*
 * Posted after a layout change. Under the pendingActions lock, it recomputes and applies the
 * bounds, skipping both while an animation is running.
 */
package tv.tok;

class LayoutSyncTask implements Runnable {
    final LayoutChangeListener listener;

    LayoutSyncTask(LayoutChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        synchronized (listener.overlay.pendingActions) {
            if (!listener.overlay.animating) {
                listener.overlay.updateBounds();
                listener.overlay.applyBounds();
            }
        }
    }
}
