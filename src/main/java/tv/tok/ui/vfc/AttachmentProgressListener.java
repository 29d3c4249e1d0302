/*
 * Relays attachment transfer progress to the picture cell by posting a ProgressUpdater onto the
 * cell's view.
 */
package tv.tok.ui.vfc;

class AttachmentProgressListener extends tv.tok.progress.ProgressListener {
    final VFCChatCell_Picture picture;

    AttachmentProgressListener(VFCChatCell_Picture picture) {
        this.picture = picture;
    }

    @Override
    protected void onProgress(int progress) {
        picture.post(new ProgressUpdater(this, progress));
    }
}
