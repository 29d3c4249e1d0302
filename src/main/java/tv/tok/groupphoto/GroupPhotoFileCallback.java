/*
 * Turns a SoundCache fetch into a GroupPhotoManager result: a fetched sound gives success with its
 * absolute path, and a failed fetch gives failure. Both keep the download's fromCache flag.
 */
package tv.tok.groupphoto;

import java.io.File;

import tv.tok.sound.SoundCache;

class GroupPhotoFileCallback implements SoundCache.Callback {
    final GroupPhotoDownloadListener downloadListener;

    GroupPhotoFileCallback(GroupPhotoDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }
    @Override
    public void onDownloaded(File file) {
        GroupPhotoManager.setPendingResult(true, file.getAbsolutePath(),
                downloadListener.fromCache);
    }

    @Override
    public void onFailed() {
        GroupPhotoManager.setPendingResult(false, null, downloadListener.fromCache);
    }
}
