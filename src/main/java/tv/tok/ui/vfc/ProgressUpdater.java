/*
 * Applies one captured progress value to the cell's circular progress bar when posted to the
 * view's message queue.
 */
package tv.tok.ui.vfc;

class ProgressUpdater implements Runnable {
    final int progress;
    final AttachmentProgressListener listener;

    ProgressUpdater(AttachmentProgressListener listener, int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        listener.picture.progressBar.setProgress(progress);
    }
}
