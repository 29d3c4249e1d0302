/*
 * A TextureView that shows WebRTC video frames by handing them to an EglRenderer, which draws onto
 * the view's SurfaceTexture. The texture lifecycle callbacks create and release the EGL surface on
 * the main thread. renderFrame records each frame's size and rotation under frameLock, and when
 * these change it posts a task that recomputes the surface size and requests layout. onMeasure
 * then sizes the view from the frame dimensions using the configured scaling type, and init
 * supplies the EGL context, config and drawer to the EglRenderer.
 */
package tv.tok.conference.janus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoRenderer;

import tv.tok.AppConfig;

public class TextureViewRenderer
        extends TextureView
        implements TextureView.SurfaceTextureListener, VideoRenderer.Callbacks {

    /**
     * Caller-supplied id, used only to tag log lines.
     */
    private String rendererId;

    /**
     * The texture last handed to onSurfaceTextureAvailable.
     */
    SurfaceTexture surfaceTexture;

    // Cached resource name.
    private final String resourceName;
    /**
     * Turns the frame size and scaling type into the view's measured size in onMeasure.
     */
    private final RendererCommon.VideoLayoutMeasure layoutMeasure =
            new RendererCommon.VideoLayoutMeasure();
    private final EglRenderer eglRenderer;
    private RendererCommon.RendererEvents rendererEvents;
    /**
     * Guards firstFrameRendered and the frame size and rotation, which renderFrame writes and
     * main-thread code reads.
     */
    private final Object frameLock = new Object();
    private int frameRotation;
    private boolean firstFrameRendered;
    /**
     * Rotated dimensions of the last frame, so a 640x480 frame with rotation 90 is stored as
     * 480x640; both stay 0 until the first frame.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Size reported for the texture or computed by updateSurfaceSize; 0 when the hardware scaler
     * is off or a size is still unknown.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Off by default; only while it is on does updateSurfaceSize compute a reduced size.
     */
    private boolean hardwareScalerEnabled = false;

    public TextureViewRenderer(Context context, String rendererId) {
        super(context);
        this.rendererId = rendererId;
        // Resolved once here and reused as the EglRenderer's name and as the prefix of every log
        // line.
        this.resourceName = getResourceName();
        this.eglRenderer = new EglRenderer(resourceName);
        // Registering itself means creating, resizing and destroying the texture drives the EGL
        // surface.
        this.setSurfaceTextureListener(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // Convenience overload that uses a plain EGL config and a GlRectDrawer.
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    /**
     * Must run on the main thread; clears the first-frame flag and stored frame size so a
     * re-initialized view reports its first frame and resolution again.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
             int[] configAttributes, RendererCommon.GlDrawer drawer) {
        ThreadUtils.checkIsOnMainThread();
        this.rendererEvents = rendererEvents;
        synchronized (this.frameLock) {
            this.firstFrameRendered = false;
            this.frameRotation = 0;
            this.frameWidth = 0;
            this.frameHeight = 0;
        }

        this.eglRenderer.init(sharedContext, configAttributes, drawer);
    }

    public void release() {
        this.eglRenderer.release();
    }




    /*
    CALLBACKS
     */

    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, int height) {
        // The EGL surface is created on this texture; the width and height stored next are then
        // overwritten by updateSurfaceSize, which zeroes them unless the hardware scaler applies.
        surfaceTexture = surface;
        ThreadUtils.checkIsOnMainThread();
        this.eglRenderer.createEglSurface(surfaceTexture);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.updateSurfaceSize();
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only records the new size; nothing is recomputed here.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        ThreadUtils.checkIsOnMainThread();
        log("onSurfaceTextureSizeChanged: size: " + width + " x " + height);
    }

    /**
     * Blocks the main thread until the EglRenderer has released its surface, so the texture is not
     * torn down while still in use; returning false tells TextureView not to release the
     * SurfaceTexture itself.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ThreadUtils.checkIsOnMainThread();
        final CountDownLatch completionLatch = new CountDownLatch(1);
        this.eglRenderer.releaseEglSurface(new Runnable() {
            public void run() {
                completionLatch.countDown();
            }
        });
        ThreadUtils.awaitUninterruptibly(completionLatch);
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }



    public void setMirror(boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }


    public void setEnableHardwareScaler(boolean enabled) {
        ThreadUtils.checkIsOnMainThread();
        this.hardwareScalerEnabled = enabled;
        // Recomputes the surface size at once under the new setting.
        this.updateSurfaceSize();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        ThreadUtils.checkIsOnMainThread();
        // Takes effect at the next measure pass, since no layout is requested here.
        this.layoutMeasure.setScalingType(scalingType);
    }

    public void setFpsReduction(float fps) {
        // Passed straight to the EglRenderer, which caps how often frames are drawn.
        this.eglRenderer.setFpsReduction(fps);
    }

    /**
     * With the scaler on and every size known, crops the frame to the view's aspect ratio and caps
     * it at the view size. Example: a 1280x720 frame in a 400x400 view has a frame ratio of 1.78,
     * above the layout ratio of 1.0, so the drawn size is 720x720 and the result is 400x400.
     * Otherwise both surface sizes are set to 0.
     */
    private void updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread();
        synchronized (this.frameLock) {
            if (this.hardwareScalerEnabled && this.frameWidth != 0 && this.frameHeight != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
                float layoutAspectRatio = (float)this.getWidth() / (float)this.getHeight();
                float frameAspectRatio = (float)this.frameWidth / (float)this.frameHeight;
                int drawnFrameWidth;
                int drawnFrameHeight;
                // A wider frame keeps its height and trims its width; a taller or equally shaped
                // frame keeps its width and trims its height.
                if (frameAspectRatio > layoutAspectRatio) {
                    drawnFrameWidth = (int)((float)this.frameHeight * layoutAspectRatio);
                    drawnFrameHeight = this.frameHeight;
                } else {
                    drawnFrameWidth = this.frameWidth;
                    drawnFrameHeight = (int)((float)this.frameWidth / layoutAspectRatio);
                }

                int width = Math.min(this.getWidth(), drawnFrameWidth);
                int height = Math.min(this.getHeight(), drawnFrameHeight);

                log("updateSurfaceSize. Layout size: " + this.getWidth() + "x" + this.getHeight() + ", frame size: " + this.frameWidth + "x" + this.frameHeight + ", requested surface size: " + width + "x" + height + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
                if (width != this.surfaceWidth || height != this.surfaceHeight) {
                    this.surfaceWidth = width;
                    this.surfaceHeight = height;
                }
            } else {
                this.surfaceHeight = this.surfaceWidth = 0;

            }
        }
    }

    private String getResourceName() {
        try {
            // getResourceEntryName throws NotFoundException when the view's id has no resource
            // entry, and the prefix is then empty.
            return this.getResources().getResourceEntryName(this.getId()) + ": ";
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * Frame bookkeeping runs before the frame is passed on, so listeners hear about the first
     * frame and any resolution change first.
     */
    public void renderFrame(VideoRenderer.I420Frame frame) {

        // Update rotation and dimension of the frame.
        this.onFrame(frame);
        // Forward frame to EglRenderer.
        this.eglRenderer.renderFrame(frame);
    }

    /**
     * Reports the first frame once per init, and a resolution change whenever the rotated size or
     * the rotation differs from the stored values. The listener receives the unrotated width and
     * height plus the rotation, while the stored values are rotated. The layout update is posted
     * because updateSurfaceSize and requestLayout must run on the main thread.
     */
    private void onFrame(VideoRenderer.I420Frame frame) {
        synchronized (this.frameLock) {
            if (!this.firstFrameRendered) {
                this.firstFrameRendered = true;
                this.log("Reporting first rendered frame.");
                if (this.rendererEvents != null) {
                    this.rendererEvents.onFirstFrameRendered();
                }
            }

            if (this.frameWidth != frame.rotatedWidth() || this.frameHeight != frame.rotatedHeight() || this.frameRotation != frame.rotationDegree) {
                this.log("Reporting frame resolution changed size:" + frame.width+ "x" + frame.height + " with rotation " + frame.rotationDegree);
                if (this.rendererEvents != null) {
                    this.rendererEvents.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
                }



                this.frameWidth = frame.rotatedWidth();
                this.frameHeight = frame.rotatedHeight();
                this.frameRotation = frame.rotationDegree;
                this.post(new Runnable() {
                    public void run() {
                        TextureViewRenderer.this.updateSurfaceSize();
                        TextureViewRenderer.this.requestLayout();
                    }
                });


            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ThreadUtils.checkIsOnMainThread();
        Point size;
        synchronized (this.frameLock) {
            // Frame size is read under the lock; before the first frame both values are 0 and are
            // passed to the measure unchanged.
            size = this.layoutMeasure.measure(widthMeasureSpec, heightMeasureSpec, this.frameWidth, this.frameHeight);
        }

        this.setMeasuredDimension(size.x, size.y);
        this.log("onMeasure(). New size: " + size.x + "x" + size.y);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnMainThread();
        // Gives the EglRenderer the laid-out aspect ratio, which it uses to fit frames to the
        // view.
        this.eglRenderer.setLayoutAspectRatio((float)(right - left) / (float)(bottom - top));
        this.updateSurfaceSize();
    }





    /**
     * Debug output prefixed with the resource name and renderer id.
     */
    private void log(String logMessage) {
        AppConfig.logDebug(".TextureViewRenderer", this.resourceName + " ID: " + this.rendererId + ". " + logMessage);
    }
}
