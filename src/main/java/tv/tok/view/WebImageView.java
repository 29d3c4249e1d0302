package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;

import tv.tok.net.ImageLoader;

/**
 * Image view that asynchronously loads an image from an HTTP(S) URL.
 * 
 * At the end of loading, either {@link ImageLoadListener#onLoaded()}
 * or {@link ImageLoadListener#onLoadFailed()} is called on the listener
 * if such is set with setListener().
 */
public class WebImageView extends ImageView {
    /**
     * Used for {@link #setListener} to get notified on load.
     * 
     * onLoaded() is called when successfully finished.
     * onLoadFailed() is called when loading failed.
     */
    public interface ImageLoadListener {
        public void onLoaded();
        public void onLoadFailed();
    }
    
	/**
	 * If not null, this URL will be loaded asynchronously into this image view.
	 */
	private String imageUrl = null;
	private ImageLoader.ImageRequest loadTask;
	private int width, height;
	private Bitmap sourceBitmap;
	private Bitmap displayBitmap;
	private boolean attached = false;
	private ImageLoadListener listener = null;

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WebImageView(Context context) {
		super(context);
	}

	/**
	 * Starts a load only when attached, with a URL and no bitmap yet. Once detached, a held bitmap
	 * is released, and reattaching loads it again.
	 */
	private void refreshImage() {
	    if (sourceBitmap == null && attached) {
	        if (imageUrl != null) {
	            startLoad();
	        }
	    } else {
	        if (!attached) {
	            cancelLoad();
	        }
	    }
	}

	private void startLoad() {
	    if (loadTask != null) {
	        loadTask.cancel();
	    }
	    Point size = new Point();
	    WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // The requested size is the larger of 1.5 times the view size and half the screen. For
        // example, a 200x100 view on a 1080x1920 screen asks for 540x960. Before the first layout,
        // width and height are 0, so only the half-screen size applies.
        final int targetWidth = screenWidth / 2;
        final int targetHeight = screenHeight / 2;

        loadTask = ImageLoader.load(this.getContext(),
                imageUrl, Math.max(Math.round(width * 1.5f), targetWidth),
                Math.max(Math.round(height * 1.5f), targetHeight), new ImageLoader.ImageLoadCallback() {

                    @Override
                    public void onImageLoaded(final String uri, final Bitmap bitmap) {
                        // The request has finished either way, so it must not be cancelled later.
                        loadTask = null;
                        
                        if (bitmap != null) {
                            // setImageUrl may have changed the URL while this request ran; only a
                            // result for the current URL is kept.
                            if (uri.equals(imageUrl)) {
                                sourceBitmap = bitmap;
                                displayBitmap = transformBitmap(sourceBitmap);
                                setImageBitmap(displayBitmap);
                                if (listener != null) {
                                    listener.onLoaded();
                                }
                            } else {
                                // The URL changed while loading, so the
                                // bitmap is not needed anymore
                                ImageLoader.recycle(bitmap);
                            }
                            // postInvalidate may be called from any thread.
                            postInvalidate();
                        } else {
                            // A null bitmap counts as a failure.
                            onError(uri);
                        }
                    }

                    @Override
                    public void onError(final String uri) {
                        loadTask = null;
                        
                        // Failures for a URL that is no longer current are not reported.
                        if (uri.equals(imageUrl)) {
                            if (listener != null) {
                                listener.onLoadFailed();
                            }
                        }
                    }
                });
    }

    private void cancelLoad() {
        // Clears the image first so the view never draws a bitmap that is about to be recycled.
        WebImageView.this.setImageBitmap(null);
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        if (sourceBitmap != null) {
            ImageLoader.recycle(sourceBitmap);
            // The source goes back to ImageLoader; a distinct transformed copy is handed to
            // onBitmapReleased instead.
            if (displayBitmap != null && displayBitmap != sourceBitmap) {
                WebImageView.this.onBitmapReleased(displayBitmap);
            }
            sourceBitmap = null;
            displayBitmap = null;
        }
    }

    @Override
	protected void onLayout(final boolean changed, final int left, final int top,
			final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		final int newWidth = right - left;
		final int newHeight = bottom - top;
		// The size is recorded only at the first non-empty layout, so later size changes do not
		// affect the requested load size.
		if (width == 0 && height == 0 && newWidth > 0 && newHeight > 0) {
			width = newWidth;
			height = newHeight;
			
			refreshImage();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		attached = false;
		
		refreshImage();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		attached = true;
		
		refreshImage();
	}

	/**
     * Sets a listener to be called when the image is finished loading.
     */
	public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

	/**
	 * Changes the URL of the image to be asynchronously loaded into this image
	 * view. All currently loading or loaded images will be purged, unless the
	 * URL is the same. URLs other than HTTP or HTTPS are treated as null.
	 * 
	 * @param imageUrl	The URL of the image to load, or null to stop loading
	 * the currently specified image.
     */
	public void setImageUrl(String imageUrl) {
	    if (imageUrl != null) {
	        // Non-HTTP(S) URLs count as null, so they release the current image and load nothing.
	        if (!URLUtil.isHttpUrl(imageUrl) && !URLUtil.isHttpsUrl(imageUrl)) {
	            imageUrl = null;
	        }
	    }
	    // Setting the same URL again keeps the loaded image; any other value releases it first.
	    if (this.imageUrl != null) {
	        if (this.imageUrl.equals(imageUrl)) {
	            return;
	        }
	        cancelLoad();
	    }
	    
	    this.imageUrl = imageUrl;

	    refreshImage();
	}
	
	public String getImageUrl() {
	    return imageUrl;
	}
	
	/**
	 * This method can be overridden to transform the displayed bitmap. The
	 * default implementation just returns the bitmap itself.
	 * 
	 * @param bitmap	The bitmap loaded by the ImageLoader, which should be
	 * 					displayed.
	 * @return			The bitmap to be displayed in this WebImageView, this
	 * 					can be the same as the bitmap given.
	 */
	protected Bitmap transformBitmap(Bitmap bitmap) {
		return bitmap;
	}

    /**
     * Called when a transformed bitmap, which differs from the loaded one,
     * is no longer needed by this WebImageView.
     * 
     * The default implementation does nothing.
     * 
     * @param bitmap    To be released bitmap.
     */
	protected void onBitmapReleased(Bitmap bitmap) {
	    /*
	     * Do nothing.
	     */
	}
}
