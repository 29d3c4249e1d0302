/*
 * Receives transfer progress for one picture cell and posts each value as a ProgressRunnable, so
 * the progress bar is set on the UI thread.
 */
package tv.tok.ui.chat;

class PictureProgressListener extends tv.tok.progress.ProgressListener {

    final ChatCell_Picture cell;

    PictureProgressListener(ChatCell_Picture cell) {
        this.cell = cell;
    }

    @Override
    protected void onProgress(int progress) {
        cell.post(new ProgressRunnable(this, progress));
    }
}
