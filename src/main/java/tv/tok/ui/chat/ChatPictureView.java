/*
 * Shows a picture attachment: a placeholder icon, an optional preview decoded from raw bytes, and
 * then the full image decoded from a content Uri on a background thread. setPicture records the
 * Uri and the upright source size and requests layout. onMeasure fits that size's aspect ratio
 * within the min/max attributes and the parent's spec into displayWidth/displayHeight. onLayout
 * centres both children in that box and, once the box is non-empty, starts the load. The worker's
 * result is posted to the UI thread and shown only if pendingUri, loadingUri and loadThread still
 * match it, so reset or a newer setPicture silently discards stale results.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;

import tv.tok.R;
import tv.tok.util.BitmapUtils;
import tv.tok.util.IoUtils;
import tv.tok.view.RoundedDrawables;

public class ChatPictureView extends ViewGroup {
    private ImageView placeholderView;
    private ImageView pictureView;

    private int minHeight;
    private int minWidth;
    private int maxHeight;
    private int maxWidth;
    private float cornerRadius;

    /**
     * pendingUri is the Uri most recently passed to setPicture, loadingUri the one the current
     * worker decodes; a result is used only while the two are equal.
     */
    private Uri pendingUri;
    private Uri loadingUri;

    /**
     * Already swapped for 90/270 degree rotations, so these describe the upright image; 0 means no
     * picture is set.
     */
    private int sourceWidth;
    private int sourceHeight;
    private int rotation;
    /**
     * Computed in onMeasure and reused by onLayout and as the target size for decoding.
     */
    private int displayWidth;
    private int displayHeight;

    /**
     * Both bitmaps are recycled in reset, so the view must not share them with other code.
     */
    private Bitmap decodedBitmap;
    private Bitmap rawBitmap;
    private Thread loadThread;
    private Listener listener;

    public ChatPictureView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ChatPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ChatPictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // A max of 0 means no limit; the mins stay 0 unless the attributes set them.
        maxHeight = 0;
        maxWidth = 0;
        sourceWidth = 0;
        sourceHeight = 0;
        cornerRadius = context.getResources().getDimension(R.dimen.toktv_chat_picture_rounded_corners_radius);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvChatPicture);
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMinWidth)) {
                minWidth = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMinWidth, 0));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMinHeight)) {
                minHeight = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMinHeight, 0));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMaxWidth)) {
                maxWidth = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMaxWidth, 0));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMaxHeight)) {
                maxHeight = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMaxHeight, 0));
            }
            a.recycle();
        }

        // The placeholder is added first so the picture view, added later, draws above it in the
        // same bounds.
        placeholderView = new ImageView(context);
        placeholderView.setImageResource(R.drawable.toktv_chat_attachment_picture);
        placeholderView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(placeholderView);

        pictureView = new ImageView(context);
        pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
        pictureView.setVisibility(View.INVISIBLE);
        addView(pictureView);
    }

    private void startLoading() {
        // Hold onto this uri so we know that there isn't a newer uri pending as we're done.
        loadingUri = pendingUri;

        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadInBackground();
            }
        });
        loadThread.start();
    }

    private void loadInBackground() {
        // Captured so the UI-thread check can tell whether reset or a newer startLoading has
        // replaced loadThread since this worker began.
        final Thread worker = Thread.currentThread();
        final Bitmap decoded = loadBitmap(getContext(), loadingUri, displayWidth, displayHeight);

        // Thread.interrupted also clears the flag that reset sets through interrupt(); a
        // superseded result is recycled here instead of being posted.
        if (Thread.interrupted() || loadingUri == null || !loadingUri.equals(pendingUri)) {
            // This image has been superseded by another one, so we drop this one.
            if (decoded != null) {
                decoded.recycle();
            }
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because reset or setPicture can run between the
                // background check and this runnable.
                if (worker != loadThread || loadingUri == null || !loadingUri.equals(pendingUri)) {
                    if (decoded != null) {
                        decoded.recycle();
                    }
                    return;
                }

                if (decoded != null) {
                    decodedBitmap = rotateBitmap(decoded, rotation);
                    // rotateBitmap returns the same object when no rotation is needed, so the
                    // input is recycled only when a rotated copy was made.
                    if (decodedBitmap != decoded) {
                        decoded.recycle();
                    }

                    placeholderView.setVisibility(View.INVISIBLE);
                    pictureView.setImageDrawable(RoundedDrawables.fromBitmap(decodedBitmap).setCornerRadius(cornerRadius));
                    pictureView.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        listener.onLoaded();
                    }
                } else if (listener != null) {
                    // The load has failed.
                    listener.onFailed();
                }

                postInvalidate();
            }
        });
    }

    private Bitmap loadBitmap(Context context, Uri uri, int width, int height) {
        // With no target size the stream is decoded at full resolution; otherwise the sampled
        // loader is used. Any Throwable, including an out-of-memory error, yields null, which the
        // caller reports through onFailed.
        if (width <= 0 && height <= 0) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    return BitmapFactory.decodeStream(inputStream);
                }
            } catch (Throwable t) {
                return null;
            } finally {
                IoUtils.closeQuietly(inputStream);
            }

            return null;
        }

        try {
            return BitmapUtils.loadSampledBitmap(context, uri, width, height);
        } catch (Throwable t) {
            return null;
        }
    }

    private Bitmap rotateBitmap(Bitmap source, int angle) {
        // Only angles whose remainder modulo 180 is 90, such as 90 or 270, build a rotated copy; 0
        // and 180 return the source unchanged.
        if (angle % 180 == 90) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        // Nothing to rotate
        return source;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Cleared first so that with no source size both children are measured at 0x0.
        displayWidth = 0;
        displayHeight = 0;

        if (sourceWidth > 0 && sourceHeight > 0) {
            // Example: a 800x600 source gives aspect 1.333; with AT_MOST 500 and no max width,
            // displayWidth is 500 and calculatedHeight is round(500/1.333) = 375.
            float aspectRatio = (float) sourceWidth / sourceHeight;
            displayWidth = sourceWidth;
            if (displayWidth < minWidth) {
                displayWidth = minWidth;
            }
            if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
                displayWidth = Math.min(displayWidth, widthSize);
            }
            if (maxWidth > 0) {
                displayWidth = Math.min(displayWidth, maxWidth);
            }
            int calculatedHeight = Math.round(displayWidth / aspectRatio);
            displayHeight = calculatedHeight;
            // minHeight can raise the height above calculatedHeight, which the spare-height branch
            // below then tries to match by widening.
            if (displayHeight < minHeight) {
                displayHeight = minHeight;
            }
            if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
                displayHeight = Math.min(displayHeight, heightSize);
            }
            if (maxHeight > 0) {
                displayHeight = Math.min(displayHeight, maxHeight);
            }

            // Example: with maxHeight 300 the 375 above drops to 300, so displayWidth becomes
            // round(300*1.333) = 400 to keep the ratio.
            if (displayHeight < calculatedHeight) {
                // We are constrained by height.
                displayWidth = Math.round(displayHeight * aspectRatio);
            } else if (displayHeight > calculatedHeight) {
                // Spare height, is width being constrained?
                int recalculatedWidth = Math.round(displayHeight * aspectRatio);
                // The widened width must fit maxWidth and any width bound; with maxWidth left at 0
                // no positive width passes, so the width is kept and the FIT_XY picture stretches
                // to the taller box.
                if (recalculatedWidth <= maxWidth &&
                        (widthMode == MeasureSpec.UNSPECIFIED || recalculatedWidth <= widthSize)) {
                    displayWidth = recalculatedWidth;
                }
            }
        }

        // Unless the parent fixes a dimension exactly, the view wraps the display box; with
        // EXACTLY it keeps the full size and onLayout centres the box inside it.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthSize = displayWidth;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = displayHeight;
        }

        placeholderView.measure(
                MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(displayHeight, MeasureSpec.EXACTLY));
        pictureView.measure(
                MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(displayHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalWidth = r - l;
        int totalHeight = b - t;

        // Example: a 600 px wide view with a 400 px display box places the children at x = 100.
        int x = (totalWidth - displayWidth) / 2;
        int y = (totalHeight - displayHeight) / 2;
        int right = x + displayWidth;
        int bottom = y + displayHeight;

        placeholderView.layout(x, y, right, bottom);
        pictureView.layout(x, y, right, bottom);

        // The load waits for layout because it needs the display size; comparing with loadingUri
        // stops each later layout pass from restarting the same load, including one that failed.
        if (decodedBitmap == null &&
                pendingUri != null && !pendingUri.equals(loadingUri) &&
                displayWidth > 0 && displayHeight > 0) {
            // Bounds known and we don't have the current image loaded yet.
            startLoading();
        }
    }

    public void setPicture(Uri uri, int width, int height, int rotation) {
        setPicture(uri, width, height, rotation, null);
    }

    /**
     * A repeat call with the same Uri is ignored even if the size or rotation differ; a different
     * Uri first clears everything through reset.
     */
    public void setPicture(final Uri uri, int width, int height, int rotation, byte[] rawData) {
        if (pendingUri != null) {
            if (pendingUri.equals(uri)) {
                // Ignore calls to load the same uri multiple times.
                return;
            }
            reset();
        }

        // First decode the raw data if present and wire it to the rounded corner drawable.
        if (rawData != null && rawData.length > 0) {
            // The preview fills the picture view right away, while the placeholder is only made
            // visible when there is no usable preview.
            Bitmap bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
            if (bitmap != null) {
                rawBitmap = bitmap;
                pictureView.setImageDrawable(RoundedDrawables.fromBitmap(rawBitmap).setCornerRadius(cornerRadius));
                pictureView.setVisibility(VISIBLE);
            } else {
                placeholderView.setVisibility(VISIBLE);
            }
        } else {
            placeholderView.setVisibility(VISIBLE);
        }

        // Flip width/height if the image is rotated, this should make things easier later.
        if (rotation % 180 == 90) {
            int temp = width;
            width = height;
            height = temp;
        }

        pendingUri = uri;
        sourceWidth = width;
        sourceHeight = height;
        this.rotation = rotation;
        // The layout pass triggered here computes the display size and then calls startLoading
        // from onLayout.
        requestLayout();
        invalidate();
    }

    public void reset() {
        pendingUri = null;
        sourceWidth = 0;
        sourceHeight = 0;
        rotation = 0;

        if (loadThread != null) {
            // Interrupting makes the worker drop its result; clearing loadingUri lets the next
            // setPicture start a fresh load.
            loadThread.interrupt();
            loadThread = null;
            loadingUri = null;
        }

        // The drawable is detached before the bitmaps are recycled so the view never draws a
        // recycled bitmap.
        pictureView.setImageDrawable(null);
        pictureView.setVisibility(INVISIBLE);
        placeholderView.setVisibility(INVISIBLE);

        if (decodedBitmap != null) {
            decodedBitmap.recycle();
            decodedBitmap = null;
        }

        if (rawBitmap != null) {
            rawBitmap.recycle();
            rawBitmap = null;
        }

        requestLayout();
        invalidate();
    }

    /**
     * Both callbacks are invoked on the UI thread through post, and only for the Uri that is still
     * current.
     */
    public interface Listener {
        public void onLoaded();
        public void onFailed();
    }
}
