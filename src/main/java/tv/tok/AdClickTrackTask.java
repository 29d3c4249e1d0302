/*
 * Click action installed while a banner shows. It runs the impression's hide action, then records
 * a social-button tap with value 3.
 */
package tv.tok;

class AdClickTrackTask implements Runnable {
    final AdImpressionTask task;

    AdClickTrackTask(AdImpressionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.hideAction.run();
        TokTvAnalyticsHelper.trackEvent(task.overlay.activity, "User", "Social Button", "Tap", Long.valueOf(3));
    }
}
