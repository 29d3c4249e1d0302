/*
 * Lets the user frame a picture inside a centered square and returns that square as JPEG bytes.
 * onCreate decodes the picture from a file path or content Uri given in the intent extras,
 * downsampled so neither side exceeds the longer screen side and rotated by the given degrees,
 * then stacks a SurfaceView, a CropView that dims everything outside the square, and an inflated
 * button overlay. surfaceChanged sizes the square and rebuilds the base fit and center matrices,
 * while pan and pinch gestures accumulate into panMatrix and zoomMatrix. updateOrientation redraws
 * the surface with the four matrices concatenated, and dismissProgressDialog reuses the same chain
 * to render the result.
 */
package tv.tok.ui.me;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import tv.tok.R;
import tv.tok.util.IoUtils;
import tv.tok.BaseActivity;

public class EditPhotoActivity extends BaseActivity implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;
    private CropView preview;
    private Bitmap sourceBitmap;
    private Paint backgroundPaint;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Side of the crop square in surface pixels; surfaceChanged always sets cropWidth and
     * cropHeight to the same value.
     */
    private int cropWidth;
    private int cropHeight;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Concatenated in declaration order (fit, center, zoom, pan). Fit and center are rebuilt on
     * each surfaceChanged, while zoom and pan are created once here and keep accumulating gesture
     * deltas.
     */
    private Matrix fitMatrix;
    private Matrix centerMatrix;
    private Matrix zoomMatrix;
    private Matrix panMatrix;

    public EditPhotoActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // When isRecreating() is true the method returns before any field is set, so none of the
        // setup below runs.
        if (isRecreating()) return;

        fitMatrix = new Matrix();
        centerMatrix = new Matrix();
        zoomMatrix = new Matrix();
        panMatrix = new Matrix();

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // The longer screen side bounds both bitmap sides. For example, on a 1080x1920 screen a
        // 4000x3000 photo halves to 2000x1500 and then to 1000x750, so it decodes with sample size
        // 4.
        int maxSize = Math.max(screenSize.x, screenSize.y);

        sourceBitmap = null;

        Intent intent = getIntent();
        String sourceType = intent.getStringExtra("picture.source");
        String sourcePath = intent.getStringExtra("picture.path");
        Uri sourceUri = intent.getParcelableExtra("picture.uri");
        int rotation = intent.getIntExtra("picture.rotation", 0);
        // A file path wins over a Uri when both extras are present; with neither, sourceBitmap
        // stays null and the activity finishes below.
        if (sourcePath != null) {
            sourceBitmap = loadFileBitmap(sourcePath, rotation, maxSize);
        } else if (sourceUri != null) {
            sourceBitmap = loadUriBitmap(sourceUri, rotation, maxSize);
        }

        if (sourceBitmap == null) {
            Toast.makeText(this, "invalid image", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xff000000);

        SurfaceView surfaceView = new SurfaceView(this);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        surfaceHolder.addCallback(this);
        // The SurfaceView is the base layer. The CropView and then the button overlay are added on
        // top with match-parent (-1) params, so each later view sits above the earlier ones.
        setContentView(surfaceView);

        preview = new CropView(this);
        addContentView(preview, new ViewGroup.LayoutParams(-1, -1));

        LayoutInflater inflater = getLayoutInflater();
        View overlay = inflater.inflate(R.layout.toktv_activity_profile_edit_photo_overlay, new FrameLayout(this));
        View cancel = overlay.findViewById(R.id.toktv_cancel);
        View retake = overlay.findViewById(R.id.toktv_retake);
        View use = overlay.findViewById(R.id.toktv_use);
        View choose = overlay.findViewById(R.id.toktv_choose);

        // For a "shoot" source only retake and use stay visible; for any other value, including a
        // missing extra, only cancel and choose stay visible.
        if ("shoot".equals(sourceType)) {
            cancel.setVisibility(View.GONE);
            choose.setVisibility(View.GONE);
        } else {
            retake.setVisibility(View.GONE);
            use.setVisibility(View.GONE);
        }
        // Cancel and retake both finish with RESULT_CANCELED, carrying repeat=true and the
        // original source type back to the caller.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("repeat", true);
                resultIntent.putExtra("source", sourceType);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });
        retake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("repeat", true);
                resultIntent.putExtra("source", sourceType);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });
        // Use and choose both go through dismissProgressDialog, which renders the crop square and
        // finishes with RESULT_OK.
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissProgressDialog();
            }
        });
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissProgressDialog();
            }
        });

        addContentView(overlay, new ViewGroup.LayoutParams(-1, -1));

        // The detectors are created last, so on the early finish for an invalid image they stay
        // null, and onTouchEvent checks for that.
        gestureDetector = new GestureDetector(this, new GestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector runs first. The scale detector sees every event as well.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) | (scaleDetector != null && scaleDetector.onTouchEvent(event));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The bitmap is recycled only on a real destroy, not when isRecreating() reports a
        // recreation.
        if (isRecreating()) return;

        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;

        // the crop square covers 90% of the shorter side
        if (surfaceWidth < surfaceHeight) {
            // For example, a 1080x1920 surface gives round(1080 * 0.9) = 972 for both sides.
            cropWidth = Math.round(surfaceWidth * 0.9f);
            cropHeight = cropWidth;
        } else {
            cropHeight = Math.round(surfaceHeight * 0.9f);
            cropWidth = cropHeight;
        }

        // The CropView gets the surface size as its reference size, so it can rescale the square
        // to its own layout size.
        preview.setImageSize(surfaceWidth, surfaceHeight);
        preview.setCropSize(cropWidth, cropHeight);

        if (sourceBitmap != null) {
            float iw = sourceBitmap.getWidth();
            float ih = sourceBitmap.getHeight();
            {
                // The scale comes from the width alone. A 1000x750 bitmap on a 1080x1920 surface
                // scales by 1.08 to 1080x810, and the center translation becomes (0, (1920 - 810)
                // / 2) = (0, 555).
                float scale = surfaceWidth / iw;
                fitMatrix.setScale(scale, scale);
                centerMatrix.setTranslate((surfaceWidth - scale * iw) / 2.0f, (surfaceHeight - scale * ih) / 2.0f);
            }
        }

        // Draws the first frame now that the surface size and the base matrices are known.
        updateOrientation();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Decodes downsampled by powers of two, then rotates. On OutOfMemoryError it calls System.gc()
     * and retries with maxSize cut to 75%, for ten attempts in all, and rethrows after the tenth
     * failure. It returns null when the file's bounds cannot be read.
     */
    private Bitmap loadFileBitmap(String sourcePath, int rotation, int maxSize) {
        int trial = 0;
        while (true) {
            try {
                Point imageSize = getFileImageSize(sourcePath);
                if (imageSize == null) {
                    return null;
                }
                int sampleSize = 1;
                // Each pass doubles inSampleSize and halves the expected size until both sides fit
                // within maxSize.
                while (imageSize.x > maxSize || imageSize.y > maxSize) {
                    sampleSize *= 2;
                    imageSize.x /= 2;
                    imageSize.y /= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = true;
                options.inSampleSize = sampleSize;
                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
                if (bitmap != null && rotation != 0) {
                    Bitmap rotatedBitmap = rotateBitmap(bitmap, rotation);
                    // createBitmap can return its source unchanged; recycling in that case would
                    // destroy the bitmap being returned.
                    if (rotatedBitmap != bitmap) {
                        bitmap.recycle();
                        bitmap = rotatedBitmap;
                    }
                }
                return bitmap;
            } catch (OutOfMemoryError error) {
                // retry with a smaller size limit
                System.gc();
                if (++trial < 10) {
                    maxSize = Math.round(maxSize * 0.75f);
                } else {
                    throw error;
                }
            }
        }
    }

    /**
     * Same sampling as loadFileBitmap, but the image is read through a content-resolver file
     * descriptor and there is no out-of-memory retry. Any Throwable while opening or decoding is
     * printed and leaves the result null.
     */
    private Bitmap loadUriBitmap(Uri content, int rotation, int maxSize) {
        Point imageSize = getUriImageSize(content);
        if (imageSize == null) {
            return null;
        }
        int sampleSize = 1;
        while (imageSize.x > maxSize || imageSize.y > maxSize) {
            sampleSize *= 2;
            imageSize.x /= 2;
            imageSize.y /= 2;
        }
        Bitmap bitmap = null;
        ContentResolver cr = getContentResolver();
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inSampleSize = sampleSize;
            ParcelFileDescriptor fd = cr.openFileDescriptor(content, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
            fd.close();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
        }
        if (bitmap != null && rotation != 0) {
            bitmap = rotateBitmap(bitmap, rotation);
        }
        return bitmap;
    }

    /**
     * Rotates about the bitmap center with filtering. createBitmap sizes the output to the rotated
     * bounds, so turning a 1000x750 bitmap by 90 degrees yields 750x1000.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation, w / 2.0f, h / 2.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * inJustDecodeBounds reads only the header and allocates no pixels. outWidth and outHeight
     * stay -1 when the file cannot be decoded, which maps to null.
     */
    private Point getFileImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth != -1 && options.outHeight != -1) {
            return new Point(options.outWidth, options.outHeight);
        }
        return null;
    }

    /**
     * Same header-only probe as getFileImageSize. A failure to open the descriptor is caught,
     * leaves the outputs at -1, and so also yields null.
     */
    private Point getUriImageSize(Uri content) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        ContentResolver cr = getContentResolver();
        InputStream in = null;
        try {
            ParcelFileDescriptor fd = cr.openFileDescriptor(content, "r");
            BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
            fd.close();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
        }

        if (options.outWidth != -1 && options.outHeight != -1) {
            return new Point(options.outWidth, options.outHeight);
        }
        return null;
    }

    /**
     * Repaints the whole surface black, then draws the bitmap through fit, center, zoom and pan,
     * so zoom focus points and pan offsets act in screen coordinates after fitting. When
     * lockCanvas returns null because no surface is available, the frame is skipped.
     */
    private void updateOrientation() {
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawRect(0, 0, surfaceWidth, surfaceHeight, backgroundPaint);
            if (sourceBitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postConcat(fitMatrix);
                matrix.postConcat(centerMatrix);
                matrix.postConcat(zoomMatrix);
                matrix.postConcat(panMatrix);
                canvas.drawBitmap(sourceBitmap, matrix, null);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Renders the crop square into a cropWidth x cropHeight bitmap by reusing the on-screen chain,
     * shifted so the square's corner becomes the origin. On a 1080x1920 surface with a 972 square
     * the shift is (-54, -474). The result is scaled to the profile picture side resource,
     * compressed as JPEG at quality 100 and returned as picture.data.
     */
    private void dismissProgressDialog() {
        Resources res = getResources();
        int profilePictureSide = res.getInteger(R.integer.toktv_profile_picture_side);
        Matrix matrix = new Matrix();
        matrix.postConcat(fitMatrix);
        matrix.postConcat(centerMatrix);
        matrix.postConcat(zoomMatrix);
        matrix.postConcat(panMatrix);
        matrix.postTranslate(-(surfaceWidth - cropWidth) / 2.0f, -(surfaceHeight - cropHeight) / 2.0f);
        Bitmap bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The black fill makes any part of the square the picture does not cover come out black
        // rather than transparent; the oversized rectangle is clipped to the bitmap.
        canvas.drawRect(0, 0, surfaceWidth, surfaceHeight, backgroundPaint);
        canvas.drawBitmap(sourceBitmap, matrix, null);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, profilePictureSide, profilePictureSide, true);
        bitmap.recycle();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        IoUtils.closeQuietly(out);
        scaledBitmap.recycle();
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
        byte[] data = out.toByteArray();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("picture.data", data);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Draws the dimmed margin and a white frame around the crop square. Sizes arrive in surface
     * pixels and are rescaled per axis by the view's layout size over the surface size, so the
     * square lines up with the SurfaceView beneath it.
     */
    private static class CropView extends View {
        public CropView(Context context) {
            super(context);
        }

        private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int viewWidth;
        private int viewHeight;
        private int imageWidth;
        private int imageHeight;
        private int cropWidth;
        private int cropHeight;

        public void setImageSize(int imageWidth, int imageHeight) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }

        public void setCropSize(int cropWidth, int cropHeight) {
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed) {
                viewWidth = right - left;
                viewHeight = bottom - top;
            }
        }

        @Override
        public void onDraw(Canvas c) {
            // Nothing is drawn until surfaceChanged has supplied both sizes.
            if (imageWidth == 0 || imageHeight == 0 || cropWidth == 0 || cropHeight == 0) {
                return;
            }
            // With the view and the surface both 1080x1920, both factors are 1, and the 972 square
            // gets left 54, top 474, right 1026, bottom 1446.
            int cw = Math.round(cropWidth * ((float) viewWidth / imageWidth));
            int ch = Math.round(cropHeight * ((float) viewHeight / imageHeight));
            int left = (viewWidth - cw) / 2;
            int top = (viewHeight - ch) / 2;
            int right = left + cw;
            int bottom = top + ch;
            // dim everything outside the crop area
            borderPaint.setColor(0x60000000);
            // Full-height left and right strips plus top and bottom strips between them tile the
            // margin, so no area is darkened twice.
            c.drawRect(0, 0, left, viewHeight, borderPaint);
            c.drawRect(right, 0, viewWidth, viewHeight, borderPaint);
            c.drawRect(left, 0, right, top, borderPaint);
            c.drawRect(left, bottom, right, viewHeight, borderPaint);
            // frame around the crop area
            borderPaint.setColor(0x88ffffff);
            // Each frame edge is 2 pixels thick; the right and bottom edges reach one pixel past
            // right and bottom.
            c.drawRect(left, top, right + 1, top + 2, borderPaint);
            c.drawRect(left, top + 2, left + 2, bottom - 1, borderPaint);
            c.drawRect(right - 1, top, right + 1, bottom - 1, borderPaint);
            c.drawRect(left, bottom - 1, right + 1, bottom + 1, borderPaint);
        }
    }

    /**
     * Each pinch step post-multiplies zoomMatrix by the incremental scale factor around the
     * current focus point, then redraws.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final EditPhotoActivity activity;

        private ScaleListener() {
            super();
            activity = EditPhotoActivity.this;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            activity.zoomMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
            activity.updateOrientation();
            return true;
        }
    }

    /**
     * Only scrolling moves the picture. Each scroll event's distances are the previous position
     * minus the current one, so they are negated to make the picture follow the finger.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        final EditPhotoActivity activity;

        private GestureListener() {
            activity = EditPhotoActivity.this;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            activity.panMatrix.postTranslate(-distanceX, -distanceY);
            activity.updateOrientation();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

}
