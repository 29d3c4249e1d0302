/*
 * Handles the end of a group-photo background download. When the finished URL differs from the one
 * stored in user preferences, it records the new file path, URL and timestamp, deletes the
 * previously stored file and, if asked, reports the change to GroupPhotoManager. The report goes
 * either straight to setPendingResult or first through a SoundCache fetch, whose
 * GroupPhotoFileCallback then calls setPendingResult. Download failure and cancellation do
 * nothing.
 */
package tv.tok.groupphoto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import tv.tok.AppConfig;
import tv.tok.net.FileDownloader;
import tv.tok.sound.SoundCache;
import tv.tok.util.StringUtils;

final class GroupPhotoDownloadListener implements FileDownloader.DownloadListener {
    final Context context;
    final String url;
    /**
     * Time the download was requested in downloadBackground; it is stored as groupphotobg.ts once
     * the file is accepted.
     */
    final long timestamp;
    final boolean notifyOnChange;
    final boolean withSound;
    final String soundUrl;
    /**
     * Not used here except to pass it, unchanged, into the pending result.
     */
    final boolean fromCache;

    GroupPhotoDownloadListener(Context context, String url, long timestamp, boolean notifyOnChange,
            boolean notifySound, String soundUrl, boolean fromCache) {
        this.context = context;
        this.url = url;
        this.timestamp = timestamp;
        this.notifyOnChange = notifyOnChange;
        // The constructor parameter notifySound is kept under the name withSound.
        this.withSound = notifySound;
        this.soundUrl = soundUrl;
        this.fromCache = fromCache;
    }

    @Override
    public void onDownloaded(String downloadUrl, File file) {
        SharedPreferences prefs = AppConfig.getUserPreferences(context);

        // check the url of the currently downloaded background
        String currentBackgroundUrl = prefs.getString("groupphotobg.url", null);

        // downloadBackground already compared URLs, but the stored URL can change while the
        // download runs; on a match the new file is not recorded and nothing else happens.
        if (currentBackgroundUrl == null || !this.url.equals(currentBackgroundUrl)) {

            // save the reference to the background to be removed

            String previousBackgroundPath = prefs.getString("groupphotobg.file", null);

            // store new background
            SharedPreferences.Editor prefsEdit = prefs.edit();
            // The old path was read just above, before this overwrites it. All three keys go in
            // one apply, which writes to disk asynchronously.
            prefsEdit.putString("groupphotobg.file", file.getAbsolutePath());
            prefsEdit.putString("groupphotobg.url", this.url);
            prefsEdit.putLong("groupphotobg.ts", this.timestamp);
            prefsEdit.apply();

            // delete previous background
            if (previousBackgroundPath != null) {
                File previousBackgroundFile = new File(previousBackgroundPath);
                if (previousBackgroundFile.exists()) {
                    previousBackgroundFile.delete();
                }
            }

            // The first background ever stored has no previous URL, so it is never reported, even
            // when notifyOnChange is set.
            if (this.notifyOnChange && currentBackgroundUrl != null) {

                // notify if ask to
                if (this.withSound && !StringUtils.isEmpty(soundUrl)) {
                    // The result is reported later from GroupPhotoFileCallback, with the sound
                    // path on success.
                    SoundCache.fetch(context, this.soundUrl, new GroupPhotoFileCallback(
                            this));
                } else {
                    // Reports success with no sound path. withSound passes through, so it is true
                    // here when a sound was wanted but soundUrl was empty.
                    GroupPhotoManager.setPendingResult(this.withSound, null, fromCache);
                }
            }
        }
        // nothing to do if the new background url is the same as the
        // current one
    }

    /**
     * A failed download leaves the stored background untouched and notifies no one.
     */
    @Override
    public void onDownloadFailed(Exception e) {
    }

    @Override
    public void onDownloadCancelled() {
    }
}
