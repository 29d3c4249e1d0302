/*
 * Forwards transfer-progress percentages for an audio cell by posting a ProgressUpdate to run on
 * the cell's UI thread.
 */
package tv.tok.ui.chat;

class CellProgressListener extends tv.tok.progress.ProgressListener {

    final ChatCell_Audio cell;

    CellProgressListener(final ChatCell_Audio cell) {
        this.cell = cell;
    }

    @Override
    protected void onProgress(final int percent) {
        cell.post(new ProgressUpdate(this, percent));
    }

}
