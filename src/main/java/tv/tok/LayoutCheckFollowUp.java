/*
 * Second step of LayoutCheckTask. It recomputes the button bounds and applies them only when the
 * panel is closed, no banner is shown and no animation is running.
 */
package tv.tok;

class LayoutCheckFollowUp implements Runnable {
    final LayoutCheckTask task;

    LayoutCheckFollowUp(LayoutCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.overlay.computeButtonBounds();
        if (!task.overlay.panelOpen && !task.overlay.bannerShown && !task.overlay.animating) {
            task.overlay.applyBounds();
        }
    }
}
