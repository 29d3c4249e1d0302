/*
 * Background worker started by SummaryActivity.onCreate. It fetches activity.imageUrl over HTTP,
 * copies the body into activity.tempFile and decodes that file into activity.bitmap. It then
 * always posts an ImageDisplayTask to the UI thread, which checks bitmap to pick success or error.
 */
package tv.tok.ui.groupphoto;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

import tv.tok.net.HttpClient;
import tv.tok.util.IoUtils;

class ImageDownloader implements Runnable {
    ImageDownloader(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = HttpClient.get(activity, activity.imageUrl).getStream();
            fileOutputStream = new FileOutputStream(activity.tempFile);
            IoUtils.copyStream(inputStream, fileOutputStream);
            // Decoding from the temp file keeps that file as the copy later used for sharing and
            // gallery saves.
            activity.bitmap = BitmapFactory.decodeFile(activity.tempFile.getAbsolutePath());
        } catch(Throwable tr) {
            // Network, file and decode failures are only logged; bitmap stays null.
            Log.e(SummaryActivity.TAG, "unable to download social photo", tr);
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(fileOutputStream);
        }
        // Posted outside the try so the loader is dismissed even after a failure.
        activity.runOnUiThread(new ImageDisplayTask(this));
    }

    final SummaryActivity activity;
}
