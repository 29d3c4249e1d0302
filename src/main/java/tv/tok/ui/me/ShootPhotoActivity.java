/*
 * Runs a full-screen photo capture on the first front-facing camera, or camera 0 if there is none.
 * It saves the JPEG bytes to a private file and returns the file's path and a rotation as the
 * activity result. The camera opens in dismissProgressDialog once the CAMERA permission is
 * present, and that method also builds the preview views. The SurfaceHolder callbacks start and
 * stop the preview, and onStop releases the camera. An orientation listener keeps displayRotation
 * and the camera's display orientation in step with the screen. The shutter only fires while a
 * camera is open and previewRunning is set.
 */
package tv.tok.ui.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.permission.PermissionHelper;
import tv.tok.util.IoUtils;

@SuppressWarnings("deprecation")
public class ShootPhotoActivity extends BaseActivity
        implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final String LOG_TAG = AppConfig.logTag + ".ShootPhotoActivity";


    private OrientationEventListener orientationListener;
    private PreviewLayout previewLayout;
    private PreviewOverlayView overlayView;
    private SurfaceHolder surfaceHolder;
    /**
     * True only after startPreview returns in surfaceChanged, until the next stopPreview; the
     * shutter and both teardown paths check it.
     */
    private boolean previewRunning;
    private Camera camera;
    private int cameraId;
    /**
     * Rotation in degrees (0, 90, 180 or 270) last given to setDisplayOrientation; it is negated
     * in the result.
     */
    private int displayRotation;


    public ShootPhotoActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Each lifecycle step here returns early when isRecreating() is true, leaving camera and
        // views untouched.
        if (isRecreating()) {
            return;
        }

        // A plain black view fills the window until the camera preview is added.
        final View contentView = new View(this);
        contentView.setBackgroundColor(Color.BLACK);
        setContentView(contentView);

        // Not enabled here: dismissProgressDialog enables it once a camera is open, and onStop
        // disables it.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (camera != null) {
                    final int rotation = getCameraDisplayRotation(
                        ShootPhotoActivity.this, cameraId);
                    // The camera is updated only when the computed rotation differs, because this
                    // callback fires on every change of the device angle.
                    if (rotation != displayRotation) {
                        displayRotation = rotation;
                        camera.setDisplayOrientation(rotation);
                    }
                }
            }
        };
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();
        if (isRecreating()) {
            return;
        }

        // The immediate path and the granted callback both lead to dismissProgressDialog, which
        // opens the camera; a denial closes the screen with a toast.
        if (PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
            dismissProgressDialog();
        } else {
            PermissionHelper.requestCameraWithRationale(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    dismissProgressDialog();
                }

                @Override
                public void onDenied() {
                    finish();
                    Toast.makeText(ShootPhotoActivity.this, R.string.toktv_permission_camera_missing,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isRecreating()) {
            return;
        }

        // Teardown runs in order: cancel autofocus, stop the preview, detach the surface, release.
        // Each step is wrapped so one failure does not skip the rest, and camera is nulled so the
        // next onStart opens it again.
        orientationListener.disable();
        if (camera != null) {
            try {
                camera.cancelAutoFocus();
            } catch (Throwable ignore) {
            }
            if (previewRunning) {
                try {
                    camera.stopPreview();
                } catch (Throwable ignore) {
                }
                previewRunning = false;
            }
            try {
                camera.setPreviewDisplay(null);
            } catch (Throwable ignore) {
            }
            try {
                camera.release();
            } catch (Throwable ignore) {
            }
            camera = null;
        }
    }


    //
    // SurfaceHolder.Callback
    //

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Exceptions are swallowed, so previewRunning is set only if startPreview returned.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewRunning = true;
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Mirrors onStop but keeps the camera open, so a new surface can restart the preview in
        // surfaceChanged.
        if (camera != null) {
            if (previewRunning) {
                try {
                    camera.stopPreview();
                } catch (Throwable ignore) {
                }
                previewRunning = false;
            }
            try {
                camera.setPreviewDisplay(null);
            } catch (Throwable ignore) {
            }
        }
    }


    //
    // Camera.PictureCallback
    //

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // A fixed name in the app's private files directory, overwritten by each capture.
        File file = new File(getFilesDir(), ".toktv_shootphotoactivity_result.bin");
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            // data holds the JPEG bytes, because this activity is passed as the JPEG callback to
            // takePicture.
            inStream = new ByteArrayInputStream(data);
            outStream = new FileOutputStream(file);
            IoUtils.copyStream(inStream, outStream);

        } catch (Exception e) {
            Log.e(LOG_TAG, "unable to save file " + file.getAbsolutePath(), e);
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            // On a write failure the activity ends without setting a result.
            finish();
            return;

        } finally {
            IoUtils.closeQuietly(outStream);
            IoUtils.closeQuietly(inStream);
        }

        Intent result = new Intent();
        result.putExtra("path", file.getAbsolutePath());
        // The receiver gets the negated display rotation, for example -90 for 90; the bytes
        // written above are not rotated here.
        result.putExtra("rotation", -displayRotation);
        setResult(Activity.RESULT_OK, result);
        finish();
    }


    //
    // Private stuff
    //

    private void dismissProgressDialog() {
        // With a camera already open, only the orientation listener is re-enabled and no views are
        // rebuilt.
        if(camera != null) {
            orientationListener.enable();
            return;
        }

        // open camera and get parameters
        cameraId = 0;
        try {
            // The loop picks the first front-facing camera; if none exists, cameraId stays 0.
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
            camera = Camera.open(cameraId);
            if (camera == null) {
                // A null from Camera.open goes into the same failure path as an exception.
                throw new Exception("camera is null");
            }

        } catch(Exception e) {
            Log.e(LOG_TAG, "unable to open camera", e);
            camera = null;
            Toast.makeText(this, "unable to open camera", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();

        // get preview size and current display rotation
        Camera.Size previewSize = parameters.getPreviewSize();
        // Computed once here; the orientation listener updates it later.
        displayRotation = getCameraDisplayRotation(this, cameraId);

        // set options
        if (containsOption(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // Each option is applied only if the camera lists it, and a null list counts as
        // unsupported.
        if (containsOption(parameters.getSupportedAntibanding(), Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }

        if (containsOption(parameters.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
// All three options go to the camera in one setParameters call, before the orientation is set.
camera.setParameters(parameters);
        camera.setDisplayOrientation(displayRotation);

        // preview size in display orientation and a square frame of 90% of its shorter side
        int previewWidth, previewHeight;
        int w, h;
        // Width and height are swapped for 90 and 270, so a 1280x720 preview at 90 becomes
        // 720x1280. Any other value falls through to the unswapped case.
        switch(displayRotation) {
            default:
            case 0:
            case 180:
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
                break;
            case 90:
            case 270:
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
                break;
        }
        // The frame side is 90% of the shorter side: for 720x1280 that is round(648.0) = 648, a
        // 648x648 square.
        if (previewWidth < previewHeight) {
            w = h = Math.round(previewWidth * 0.9f);
        } else {
            w = h = Math.round(previewHeight * 0.9f);
        }

        // add views, replacing any left from an earlier start
        if (previewLayout != null) {
            final View background = new View(this);
            background.setBackgroundColor(Color.BLACK);
            // setContentView drops the earlier preview, surface and overlay before the new ones
            // are added below.
            setContentView(background);
        }
        SurfaceView previewSurface = new SurfaceView(this);
        previewSurface.setKeepScreenOn(true);
        surfaceHolder = previewSurface.getHolder();
        // Registering this activity ties preview start and stop to the surface's lifecycle.
        surfaceHolder.addCallback(this);

        overlayView = new PreviewOverlayView(this);
        overlayView.setFrameSize(w, h);
        overlayView.setVideoSize(previewWidth, previewHeight);

        previewLayout = new PreviewLayout(this);
        previewLayout.setPreviewSize(previewWidth, previewHeight);
        // The surface is added first and the overlay second, so the overlay draws on top of the
        // preview.
        previewLayout.addView(previewSurface);
        previewLayout.addView(overlayView);
        addContentView(previewLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // add overlay with buttons, etc.
        final View contentView = getLayoutInflater().inflate(
                R.layout.toktv_activity_profile_shoot_photo_overlay, new FrameLayout(this));

        final ImageView shutter = (ImageView) contentView.findViewById(R.id.shutter);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the preview has started.
                if (camera != null && previewRunning) {
                    try {
                        // No raw data is requested; the JPEG arrives in onPictureTaken.
                        camera.takePicture(
                                new Camera.ShutterCallback() {
                                    @Override
                                    public void onShutter() {
                                    }
                                },
                                null,
                                ShootPhotoActivity.this
                        );
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "unable to take picture", t);
                        Toast.makeText(ShootPhotoActivity.this, R.string.toktv_toast_general_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        addContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Enabled last, once the camera and cameraId are set, because its callback uses both.
        orientationListener.enable();
    }

    /**
     * Combines the camera's mounting angle with the screen rotation into the value passed to
     * setDisplayOrientation.
     */
    private static int getCameraDisplayRotation(Activity activity, int cameraId) {
        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is reflected: orientation 270 with the screen
            // at 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera: orientation 90 with the screen at 270 gives (90 - 270 + 360) % 360 =
            // 180.
            return (info.orientation - degrees + 360) % 360;
        }
    }

    private static boolean containsOption(List<String> options, String value) {
        return options != null && options.contains(value);
    }


    //
    // Helper classes
    //

    private static class PreviewLayout extends ViewGroup {

        /**
         * Preview size in display orientation; only its aspect ratio is used to fit the children.
         */
        private int previewWidth;
        private int previewHeight;

        public PreviewLayout(Context context) {
            super(context);
        }

        public void setPreviewSize(int w, int h) {
            previewWidth = w;
            previewHeight = h;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Lays out only when the bounds change, and gives every child, surface and overlay
            // alike, the same centered letterboxed rectangle.
            if (changed && getChildCount() > 0) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);

                    // keep video size and make it fit into the layout
                    int width = r - l;
                    int height = b - t;
                    float scaleX = (float) width / previewWidth;
                    float scaleY = (float) height / previewHeight;
                    // For a 1080x1800 layout and a 720x1280 preview, scale = min(1.5, 1.40625) =
                    // 1.40625. That gives floor(1012.5) = 1012 by 1800, placed at left (1080 -
                    // 1012) / 2 = 34.
                    float scale = Math.min(scaleX, scaleY);
                    width = (int) Math.floor(previewWidth * scale);
                    height = (int) Math.floor(previewHeight * scale);

                    // center in the layout
                    int left = (r - l - width) / 2;
                    int top = (b - t - height) / 2;
                    child.layout(left, top, left + width, top + height);
                }
            }
        }
    }


    /**
     * Darkens the area outside a centered square frame and outlines the frame in translucent
     * white.
     */
    private static class PreviewOverlayView extends View {

        private int viewWidth;
        private int viewHeight;
        private int videoWidth;
        private int videoHeight;
        private int frameWidth;
        private int frameHeight;
        private Paint paint;

        public PreviewOverlayView(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public void setVideoSize(int w, int h) {
            videoWidth = w;
            videoHeight = h;
        }

        public void setFrameSize(int w, int h) {
            frameWidth = w;
            frameHeight = h;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (changed) {
                // The size is cached here because onDraw needs the view's own dimensions.
                viewWidth = r - l;
                viewHeight = b - t;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Scales the frame from preview pixels to view pixels: a 648 frame in a 720-wide
            // preview shown 1080 wide becomes 972 pixels, leaving 54 on each side.
            float scaleX = (float) viewWidth / videoWidth;
            float scaleY = (float) viewHeight / videoHeight;
            float scale = scaleX;
            int w = Math.round(frameWidth * scale);
            int h = Math.round(frameHeight * scaleY);
            int l = (viewWidth - w) / 2;
            int t = (viewHeight - h) / 2;
            int r = l + w;
            int b = t + h;

            // Four translucent rectangles cover the full-height strips left and right of the
            // frame, then the areas above and below it.
            paint.setColor(0x60000000);
            canvas.drawRect(0, 0, l, viewHeight, paint);
            canvas.drawRect(r, 0, viewWidth, viewHeight, paint);
            canvas.drawRect(l, 0, r, t, paint);
            canvas.drawRect(l, b, r, viewHeight, paint);

            // The border is about two pixels thick, with the right and bottom strips straddling
            // the frame edge.
            paint.setColor(0x88ffffff);
            canvas.drawRect(l, t, r + 1, t + 2, paint);
            canvas.drawRect(l, t + 2, l + 2, b - 1, paint);
            canvas.drawRect(r - 1, t, r + 1, b - 1, paint);
            canvas.drawRect(l, b - 1, r + 1, b + 1, paint);
        }
    }


}
