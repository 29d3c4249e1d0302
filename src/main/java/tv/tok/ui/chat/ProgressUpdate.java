/*
 * Runnable posted by CellProgressListener; when run on the UI thread, it writes the captured
 * percentage into the cell's transfer progress bar.
 */
package tv.tok.ui.chat;

class ProgressUpdate implements Runnable {

    final CellProgressListener listener;
    final int progress;

    ProgressUpdate(final CellProgressListener listener, final int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        listener.cell.transferProgress.setProgress((float)progress);
    }
}
