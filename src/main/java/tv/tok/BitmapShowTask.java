/*
 * Runs on the overlay's queue after a banner image loads. It passes the callback's request and
 * banner, together with the loaded bitmap, to the overlay's showBanner.
 */
package tv.tok;

import android.graphics.Bitmap;

class BitmapShowTask implements Runnable {
    final BitmapLoadCallback callback;
    final Bitmap bitmap;

    BitmapShowTask(BitmapLoadCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        BitmapLoadCallback bitmapLoadCallback = this.callback;
        bitmapLoadCallback.overlay.showBanner(bitmapLoadCallback.request, bitmapLoadCallback.banner, this.bitmap);
    }
}
