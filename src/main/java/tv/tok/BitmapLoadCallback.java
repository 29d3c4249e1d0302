/*
 * Receives a banner image load result and posts the follow-up onto the overlay rather than acting
 * inside the callback. On success that is BitmapShowTask with the bitmap. On error it logs the URL
 * first and posts BitmapErrorTask.
 */
package tv.tok;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.FrameLayout;

import tv.tok.ads.AdRequest;
import tv.tok.ads.Expirable.BannerAd;
import tv.tok.net.ImageLoader;

class BitmapLoadCallback implements ImageLoader.ImageLoadCallback {
    final TokTvOverlay overlay;
    final AdRequest request;
    final BannerAd banner;

    BitmapLoadCallback(TokTvOverlay activity, AdRequest request, BannerAd banner) {
        this.overlay = activity;
        this.request = request;
        this.banner = banner;
    }

    @Override
    public void onLoaded(String url, Bitmap bitmap) {
        ((FrameLayout) this.overlay).post(new BitmapShowTask(this, bitmap));
    }

    @Override
    public void onError(String str) {
        Log.e("View", "unable to load bitmap at URL: " + str);
        ((FrameLayout) this.overlay).post(new BitmapErrorTask(this));
    }
}
