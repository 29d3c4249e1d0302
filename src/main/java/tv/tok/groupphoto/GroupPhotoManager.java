/*
 * Keeps a single pending group-photo result and hands it, on the main thread, to the most recently
 * added listener. setPendingResult overwrites any result not yet delivered. If no listener is
 * registered, the result waits until addListener supplies one. A result goes to one listener and
 * is then cleared. downloadBackground starts a download only for a URL that differs from the
 * stored one, and loadScaledBackground decodes the stored file at reduced size.
 */
package tv.tok.groupphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.net.FileDownloader;

public class GroupPhotoManager {

    private static final String TAG = AppConfig.logTag + ".GroupPhotoManager";

    /**
     * Moves delivery onto the main thread when the result arrives on another thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards the listener list and the four pending fields. The synchronized blocks are reentrant,
     * so dispatchPending can run while the lock is already held.
     */
    private static final Object lock = new Object();
    private static final List<GroupPhotoListener> listeners = new ArrayList<GroupPhotoListener>();

    /**
     * hasPending marks that the next three fields hold an undelivered result.
     */
    private static boolean hasPending = false;
    private static boolean pendingSuccess = false;
    private static String pendingPath = null;
    private static boolean pendingFromCache = false;

    public static void addListener(GroupPhotoListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                // New listeners go to the front because dispatch always targets index 0, the
                // newest. A listener already in the list is ignored.
                listeners.add(0, listener);
                // if this is only one listener, let's post it the pending
                if (listeners.size() == 1) {
                    // A result can only be pending while the list was empty, because
                    // setPendingResult dispatches at once otherwise. That is why only the first
                    // listener added has to collect it.
                    dispatchPending();
                }
            }
        }
    }

    public static void removeListener(GroupPhotoListener listener) {
        synchronized (lock) {
            // Removing the front listener makes the one before it the dispatch target again.
            listeners.remove(listener);
        }
    }

    static void setPendingResult(boolean success, String path, boolean fromCache) {
        synchronized (lock) {
            // Replaces any result not yet delivered.
            hasPending = true;
            pendingSuccess = success;
            pendingPath = path;
            pendingFromCache = fromCache;
            dispatchPending();
        }
    }

    private static void dispatchPending() {
        synchronized (lock) {
            // With no listener, the result stays stored for addListener.
            if (hasPending && listeners.size() != 0) {
                // retrieve the last added listener
                GroupPhotoListener listener = listeners.get(0);

                // safely retrieve values
                boolean success = pendingSuccess;
                String path = pendingPath;
                boolean fromCache = pendingFromCache;

                // clean before actually posting
                hasPending = false;
                pendingSuccess = false;
                pendingPath = null;
                pendingFromCache = false;

                // notify
                notifyListener(listener, success, path, fromCache);
            }
        }
    }

    private static void notifyListener(final GroupPhotoListener listener, final boolean success,
            final String path, final boolean fromCache) {
        // On the main thread the listener runs at once, still inside the lock. Otherwise it is
        // posted and runs after the lock is released.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            listener.onResult(success, path, fromCache);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(success, path, fromCache);
                }
            });
        }
    }

    public static void downloadBackground(Context context, String url, boolean notify,
            boolean downloadSound, String soundUrl, boolean fromCache) {
        SharedPreferences prefs = AppConfig.getUserPreferences(context);

        // check the url of the currently downloaded background
        String currentBackgroundUrl = prefs.getString("groupphotobg.url", null);
        // Stored with the file only after the download is accepted.
        long timestamp = System.currentTimeMillis();

        // download it only if is not current
        if (currentBackgroundUrl == null || !currentBackgroundUrl.equals(url)) {
            FileDownloader.download(context, url, new GroupPhotoDownloadListener(
                    context, url, timestamp, notify, downloadSound, soundUrl, fromCache));
        }
    }

    /**
     * Returns null when no background path is stored or when decoding fails.
     */
    public static Bitmap loadScaledBackground(Context context, int maxWidth) {
        Bitmap bgBitmap = null;
        SharedPreferences prefs = AppConfig.getUserPreferences(context);
        String backgroundPath = prefs.getString("groupphotobg.file", null);

        if (backgroundPath == null)
            return bgBitmap;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(backgroundPath, bmOptions);
        // Example: a 1080 px wide image with maxWidth 360 gives a ratio of 3.0 and so an
        // inSampleSize of 3, which the decoder may round down to a power of two.
        float ratio = ((float) bmOptions.outWidth) / maxWidth;

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // Images no wider than maxWidth decode at full size, so sampling only ever shrinks.
        if (ratio > 1)
            bmOptions.inSampleSize = Math.round(ratio);
        try {
            bgBitmap = BitmapFactory.decodeFile(backgroundPath, bmOptions);
        } catch (Throwable e) {
            Log.e(TAG, "error while loading group photo background", e);
        }

        return bgBitmap;
    }

    /**
     * Receives success, the sound file path (null when there is none) and the fromCache flag given
     * to downloadBackground.
     */
    public interface GroupPhotoListener {
        void onResult(boolean success, String path, boolean fromCache);
    }

}
