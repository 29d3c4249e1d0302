/*
 * Plays a video ad inside a FrameLayout on a TextureView, starting muted, and can play a
 * separately cached sound file once the video frames appear. show() sets the ad data, starts
 * resolving the sound, and prepares a MediaPlayer. Playback begins only after three independent
 * events have all happened, in any order: the sound source is resolved, the player is both
 * prepared and sized, and the texture surface is available. While the video plays, a task on the
 * shared main-thread handler polls progress every 500 ms to log quartiles. Completion, error, a
 * click-through and release() each stop that polling and drive the listener callbacks, and shared
 * flags keep each event from repeating.
 */
package tv.tok.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.ads.AdLogger;
import tv.tok.ads.AdRequest;
import tv.tok.ads.Expirable.VideoAd;
import tv.tok.links.LinkProcessor;
import tv.tok.sound.SoundCache;
import tv.tok.sound.SoundPlayer;
import tv.tok.ui.web.WebActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

public class VideoAdView extends FrameLayout implements TextureView.SurfaceTextureListener {
    
    private static final String TAG = AppConfig.logTag + ".VideoAdView";
    
    /**
     * Static, so all instances share one main-looper handler; removeCallbacks matches the Runnable
     * instance, so one view cancelling its own tasks leaves other views' tasks alone.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * onReady fires when player and sound are both ready, onStarted when frames first render,
     * onEnded on error, click-through or 4 s after completion, and onDestroyed from release().
     */
    public interface VideoAdListener {
        public void onReady();
        public void onStarted();
        public void onEnded();
        public void onDestroyed();
    }
    
    private View unmuteButton;
    private View muteButton;
    private View launchButton;
    
    // ad related
    private AdRequest adData;
    private VideoAd videoAd;
    private VideoAdListener listener;

    // media related
    private boolean preparedReceived = false;
    /**
     * Paired with preparedReceived: whichever of the prepared and size callbacks arrives second
     * sets readyToPlay, which also unlocks the aspect-ratio sizing in onMeasure.
     */
    private boolean videoSizeReceived = false;
    private boolean readyToPlay = false;
    private boolean startedFlag = false;
    private boolean buffering = false;
    /**
     * Set once the sound lookup ends, whether it succeeded or failed, so a missing sound never
     * blocks the video.
     */
    private boolean sourceReady = false;
    /**
     * Lets tryStartPlayback skip requestLayout until a first layout pass has happened.
     */
    private boolean laidOut = false;
    private boolean surfaceReady = false;
    
    // logic related
    private boolean released = false;
    /**
     * Each quartile event is logged at most once per view, even though progressTask keeps polling.
     */
    private boolean quartile1Sent = false;
    private boolean midpointSent = false;
    private boolean quartile3Sent = false;
    /**
     * Never reset, so only the first click on the video or launch button does anything, even when
     * the destination URL is blank.
     */
    private boolean clicked = false;
    
    // audio
    private String videoPath;
    
    // player
    private MediaPlayer mediaPlayer;
    
    // textureview related
    private Surface surface;
    
    public VideoAdView(Context context) {
        super(context);
        // h/w resources
        setKeepScreenOn(true);
        // view
        LayoutInflater.from(context).inflate(R.layout.toktv_view_videoad, this, true);
        // views elements
        final TextureView textureView = (TextureView) findViewById(R.id.toktv_video);
        // The surface callbacks below set surfaceReady and create the Surface the player renders
        // into.
        textureView.setSurfaceTextureListener(this);
        unmuteButton = findViewById(R.id.toktv_unmute);
        muteButton = findViewById(R.id.toktv_mute);
        launchButton = findViewById(R.id.toktv_launch);
        // Unmute starts visible because setupPlayer sets the player volume to zero.
        unmuteButton.setVisibility(VISIBLE);
        muteButton.setVisibility(INVISIBLE);
        launchButton.setVisibility(INVISIBLE);
        // listeners
        textureView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleClick();
            }
        });
        unmuteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Before show() there is no player, so mute taps are ignored until then.
                if (mediaPlayer != null) {
                    try {
                        // setVolume can throw once the player is released; the error is swallowed
                        // and the buttons still swap.
                        mediaPlayer.setVolume(1f, 1f);
                    } catch (Throwable ignore) {}
                    FadeOut.create(unmuteButton).start();
                    FadeIn.create(muteButton).start();
                    TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoUnmute", adData.getId(), false);
                }
            }
        });
        muteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.setVolume(0f, 0f);
                    } catch (Throwable ignore) {}
                    FadeIn.create(unmuteButton).start();
                    FadeOut.create(muteButton).start();
                    TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoMute", adData.getId(), false);
                }
            }
        });
        launchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                handleClick();
            }
        });
    }
    
    /**
     * Every branch sets sourceReady and then calls tryStartPlayback, so playback waits for this
     * lookup but not for its success.
     */
    private void loadVideo() {
        // if we have a sound here, fetch from cache.
        // if loading fails we ignore and carry on.
        String soundPath = StringUtils.nullToEmpty(videoAd.getSoundUrl());
        if (StringUtils.isBlank(soundPath)) {
            videoPath = null;
            sourceReady = true;
            tryStartPlayback();
        } else {
            // On success videoPath points at the cached file, which SoundPlayer plays when
            // rendering starts; on failure the video runs without it.
            SoundCache.fetch(getContext(), soundPath, new SoundCache.Callback() {
                public void onDownloaded(File file) {
                    videoPath = file.getAbsolutePath();
                    sourceReady = true;
                    tryStartPlayback();
                }
                public void onFailed() {
                    videoPath = null;
                    sourceReady = true;
                    tryStartPlayback();
                }
            });
        }
    }
    
    private void setupPlayer() {
        // player and element
        mediaPlayer = new MediaPlayer();
        // Starts silent; the unmute button raises the volume to 1.
        mediaPlayer.setVolume(0f, 0f);
        // listeners
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Only the first prepared callback counts; if the size is already known, the
                // player is ready to play.
                if (!preparedReceived) {
                    preparedReceived = true;
                    if (videoSizeReceived) {
                        readyToPlay = true;
                        tryStartPlayback();
                    }
                }
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                // Later size changes are ignored, so readyToPlay and tryStartPlayback are
                // triggered once from here at most.
                if (!videoSizeReceived) {
                    videoSizeReceived = true;
                    if (preparedReceived) {
                        readyToPlay = true;
                        tryStartPlayback();
                    }
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer player, int what, int extra) {
                // The ad counts as started on the first rendered frame unless the player is
                // buffering; in that case BUFFERING_END starts it instead. startedFlag makes the
                // two paths mutually exclusive, so the start event, the sound and the polling
                // happen once.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (!released && !buffering && !startedFlag) {
                        startedFlag = true;
                        if (videoPath != null) {
                            SoundPlayer.playFile(getContext(), 1, videoPath);
                        }
                        notifyStarted();
                        AdLogger.log(getContext(), LogAdvertisingEvent.VIDEO_START, adData.getId());
                        TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoStart", adData.getId(), false);
                        // First progress check comes 500 ms after start; progressTask then
                        // re-posts itself.
                        mainHandler.postDelayed(progressTask, 500);
                    }
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    buffering = true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    buffering = false;
                    if (!released && !startedFlag) {
                        startedFlag = true;
                        if (videoPath != null) {
                            SoundPlayer.playFile(getContext(), 1, videoPath);
                        }
                        notifyStarted();
                        AdLogger.log(getContext(), LogAdvertisingEvent.VIDEO_START, adData.getId());
                        TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoStart", adData.getId(), false);
                        mainHandler.postDelayed(progressTask, 500);
                    }
                }
                // Returning false leaves the info event marked as not handled.
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Replaces the volume buttons with the launch button and waits 4000 ms before
                // ending, giving the viewer time to click through.
                if (!released) {
                    if (unmuteButton.getVisibility() == VISIBLE) {
                        FadeOut.create(unmuteButton).start();
                    }
                    if (muteButton.getVisibility() == VISIBLE) {
                        FadeOut.create(muteButton).start();
                    }
                    FadeIn.create(launchButton).start();
                    mainHandler.removeCallbacks(progressTask);
                    mainHandler.postDelayed(endTask, 4000);
                    AdLogger.log(getContext(), LogAdvertisingEvent.VIDEO_COMPLETE, adData.getId());
                    TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoComplete", adData.getId(), false);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                mainHandler.removeCallbacks(progressTask);
                if (!released) {
                    notifyEnded();
                }
                return true;
            }
        });
        // set the url and prepare
        try {
            // If setting the source or preparing throws, no player callback will ever arrive, so
            // the ad is ended right away.
            mediaPlayer.setDataSource(videoAd.getVideoUrl());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "unable to prepare media player for video: " + videoAd.getVideoUrl());
            if (!released) {
                notifyEnded();
            }
        }        
    }
    
    /**
     * Called after the sound lookup and after the player becomes ready; only the later of the two
     * passes the check. The readyToPlay check also guards the mediaPlayer use, since the
     * blank-sound path calls this before setupPlayer has created the player.
     */
    private void tryStartPlayback() {
        if (!released && sourceReady && readyToPlay) {
            // lay out again now that the video size is known
            if (laidOut) {
                // Forces onMeasure to run again with the video's aspect ratio.
                requestLayout();
            }
            // notify
            notifyReady();
            // setup surface and start
            if (surfaceReady) {
                mediaPlayer.setSurface(surface);
                mediaPlayer.start();
            }
        }
    }
    
    /**
     * Integer quartiles: for a duration of 20000 ms the quartile is 5000, so the events fire at
     * 5000, 10000 and 15000 ms. If one poll jumps from 4900 to 10200, the first quartile and the
     * midpoint are both sent in that poll.
     */
    private final Runnable progressTask = new Runnable() {
        public void run() {
            final int duration = mediaPlayer.getDuration();
            final int quartile = duration / 4;
            final int progress = mediaPlayer.getCurrentPosition();
            if (!quartile1Sent && progress >= quartile) {
                quartile1Sent = true;
                AdLogger.log(getContext(), LogAdvertisingEvent.VIDEO_FIRST_QUARTILE, adData.getId());
                TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoFirstQuartile", adData.getId(), false);
            }
            if (!midpointSent && progress >= quartile * 2) {
                midpointSent = true;
                AdLogger.log(getContext(), LogAdvertisingEvent.VIDEO_MIDPOINT, adData.getId());
                TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoMidpoint", adData.getId(), false);
            }
            if (!quartile3Sent && progress >= quartile * 3) {
                quartile3Sent = true;
                AdLogger.log(getContext(), LogAdvertisingEvent.VIDEO_THIRD_QUARTILE, adData.getId());
                TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoThirdQuartile", adData.getId(), false);
            }
            // Stops polling once the position reaches the duration; completion, error, click and
            // release also remove it.
            if (progress < duration) {
                mainHandler.postDelayed(this, 500);
            }
        }
    }; 
    
    private void handleClick() {
        // Ignored before show() and after the first click.
        if (videoAd == null || clicked) {
            return;
        }
        clicked = true;
        final String destUrl = StringUtils.nullToEmpty(videoAd.getDestinationUrl());
        if (!StringUtils.isBlank(destUrl)) {
            
            // remove progress and completion callbacks
            mainHandler.removeCallbacks(progressTask);
            // Cancelling endTask keeps a completed ad from sending onEnded again after the click
            // has already ended it.
            mainHandler.removeCallbacks(endTask);
            // pause the media
            try {
                // isPlaying throws IllegalStateException on a released player; that case is
                // skipped.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException ignore) {}
            
            // open url
            if (!LinkProcessor.getInstance().handle(getContext(), destUrl)) {
                // The link processor did not handle the URL, so it opens in WebActivity with
                // analytics extras tagged with the ad id.
                final Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", destUrl);
                // analytics related data here
                intent.putExtra("analytics_category", "Advertising");
                intent.putExtra("analytics_action_loaded", "PageLoaded");
                intent.putExtra("analytics_action_failed", "PageFailed");
                intent.putExtra("analytics_label", adData.getId());
                // start activity now
                IntentLauncher.startActivityWithOrientation(getContext(), intent);
            }
            
            // end the ad now
            if (!released) {
                // Ends the ad right after opening the destination, and logs the click afterwards.
                notifyEnded();
            }
            
            // send click
            AdLogger.log(getContext(), LogAdvertisingEvent.VIDEO_CLICK, adData.getId());
            TokTvAnalyticsHelper.trackEvent(getContext(), "Advertising", "AdVideoClickThru", adData.getId(), false);
        }
    }
    
    private final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            // Posted 4000 ms after completion; release() and handleClick remove it beforehand.
            notifyEnded();
        }
    };
    
    // listener notifications
    
    private void notifyReady() {
        if (listener != null) {
            listener.onReady();
        }
    }
    
    private void notifyStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }
    
    private void notifyEnded() {
        if (listener != null) {
            listener.onEnded();
        }
    }

    private void notifyDestroyed() {
        if (listener != null) {
            listener.onDestroyed();
        }
    }
    
    /** Public API */
    
    /** Starts the ad. */
    public void show(AdRequest adData, VideoAd videoAd, VideoAdListener listener) {
        // Must be called once before playback. Sound loading is started before the player is
        // created; this is safe because tryStartPlayback touches the player only after player
        // callbacks have set readyToPlay.
        this.adData = adData;
        this.videoAd = videoAd;
        this.listener = listener;
        // load the sound and prepare the player
        loadVideo();
        setupPlayer();
    }
    
    /** Release video adview. */
    public void release() {
        // Idempotent. The flag also silences player callbacks and surface events that arrive after
        // release.
        if (released) {
            return;
        }
        released = true;
        // cancel timeouts
        mainHandler.removeCallbacks(progressTask);
        mainHandler.removeCallbacks(endTask);
        // release player
        if (mediaPlayer != null) {
            // stop() is called only while playing; release() runs in either case, and errors from
            // both are swallowed.
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.stop();
                } catch (Throwable ignore) {}
            }
            try {
                mediaPlayer.release();
            } catch (Throwable ignore) {}
        }
        // notify
        notifyDestroyed();
    }
    
    /**
     * Before the player is ready, the view takes the spec sizes as given. Afterwards the height
     * follows the video: width 960 with a 1280x720 video gives 960 / 1.7778 = 540.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
    	if (readyToPlay && !released) {
	    	// when ready to play, follow the video aspect ratio
	        float vwidth = (float) mediaPlayer.getVideoWidth();
	        float vheight = (float) mediaPlayer.getVideoHeight();
	        height = Math.round(width / (vwidth / vheight));
    	}
    	// process measure manually with exact specs for all children
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // Every child gets the same exact size, so the texture and the overlay buttons cover the
        // whole view.
        for (int i = 0; i < getChildCount(); i++) {
        	getChildAt(i).measure(widthSpec, heightSpec);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Records that a layout has happened so later size changes can request a new one.
        laidOut = true;
    }
    
    /** Called back by the TextureView. */
    
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A zero-width surface is ignored, and the surfaceReady check keeps a second Surface from
        // being created while one is in use.
        if (!released && !surfaceReady && width > 0) {
            surfaceReady = true;
            surface = new Surface(surfaceTexture);
            // Starts here only when the player and sound were already ready; otherwise
            // tryStartPlayback starts it.
            if (sourceReady && readyToPlay) {
                mediaPlayer.setSurface(surface);
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release its SurfaceTexture; the Surface built on it
        // is released here, and a new texture creates a fresh one.
        surfaceReady = false;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
}
