/*
 * Runs after the ad area hides. It updates the overlay's visibility, detaches the banner view and
 * clears popupPending. It then recycles the bitmap itself and hides the button.
 */
package tv.tok;

class BitmapRecycleCleanup implements Runnable {
    final BitmapRecycleTask task;

    BitmapRecycleCleanup(BitmapRecycleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.overlay.updateVisibility();
        task.overlay.adArea.removeView(task.view);
        task.overlay.popupPending = false;
        task.bitmap.recycle();
        task.overlay.setButtonVisible(false);
    }
}
