/*
 * Carries one progress value from PictureProgressListener and applies it to the cell's progress
 * bar when it is run from the view's message queue.
 */
package tv.tok.ui.chat;

class ProgressRunnable implements Runnable {

    final PictureProgressListener listener;
    final int progress;

    ProgressRunnable(PictureProgressListener listener, int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        listener.cell.progressBar.setProgress(progress);
    }
}
