/*
 * Shows the conference overlay: square video tiles for the user's own camera and for remote
 * participants, stacked in a zigzag column, with floating sound buttons scattered in the free
 * space around them. ConferenceManager callbacks reach the inner listener, which moves tile
 * additions and removals onto the UI thread. Each change edits the ordered tile list and then
 * calls layoutVideoViews and layoutSoundViews, which compute target slots, animate views toward
 * them and fade out any container child no longer tracked. Publishing the user's own video runs in
 * a fixed order: camera permission, startTalking, then a countdown once the published video is
 * confirmed, ending in stopTalking unless a tap resets it. onStart builds this state and starts
 * sound spawning; onStop cancels every posted runnable and animator, detaches all views and
 * finishes the screen.
 */
package tv.tok.ui.conference;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.ads.AdLogger;
import tv.tok.conference.ConferenceManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.sound.SoundManager;
import tv.tok.sound.SoundPlayer;
import tv.tok.user.User;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

/** Video conference screen. */
public class VideoConferenceActivity extends BaseActivity {
    /**
     * Static count of started instances, shared by all instances: incremented in onStart only
     * after the conference check passes, and decremented in onStop only when running was set, so
     * an instance that closed early in onStart is never counted.
     */
    private static int activeCount = 0;

    public static int getActiveCount() {
        return activeCount;
    }

    /**
     * Queue of sounds not currently on screen. spawnSound always takes index 0; a recycled default
     * sound goes back to the front and any other sound to the back.
     */
    private final List<SoundManager.SoundInfo> pendingSounds = new ArrayList<SoundManager.SoundInfo>();
    /**
     * Maps each remote participant's raw video view to the tile wrapping it, so a repeated
     * onVideoStarted for the same raw view reuses the tile instead of adding a second one.
     */
    private final Map<View, VideoView> videoViews = new HashMap<View, VideoView>();
    /**
     * Tiles to lay out, in display order; the tile at index i receives slot i from
     * computeVideoTargets. Membership decides whether a VideoView child of the container stays or
     * is faded out, and selfView is normally in this list too.
     */
    final List<VideoView> videoViewOrder = new ArrayList<VideoView>();
    /**
     * Last slot given to each tile; computeVideoTargets compares it with the new slot to decide
     * whether the tile must animate.
     */
    private final Map<VideoView, Slot> videoTargets = new HashMap<VideoView, Slot>();
    /**
     * Rewritten on every computeVideoTargets pass: true means the tile needs a new move animation.
     * Tiles beyond the fourth never get an entry here.
     */
    private final Map<VideoView, Boolean> videoMoved = new HashMap<VideoView, Boolean>();
    /**
     * Running animator per tile. It is cancelled before a new one starts, so two animators never
     * write to the same layout params at once.
     */
    final Map<VideoView, Animator> videoAnimators = new HashMap<VideoView, Animator>();
    /**
     * Sound views currently shown or being placed. Views dropped from this list are faded out by
     * the next layoutSoundViews pass.
     */
    private final List<SoundView> soundViews = new ArrayList<SoundView>();
    /**
     * Last placed slot per sound view, in raw container coordinates. Unlike video slots, these are
     * never swapped for landscape.
     */
    private final Map<SoundView, Slot> soundTargets = new HashMap<SoundView, Slot>();
    /**
     * Set for every entry of soundViews by computeSoundTargets; true means the view needs a move
     * or fade-in animation.
     */
    private final Map<SoundView, Boolean> soundMoved = new HashMap<SoundView, Boolean>();
    private final Map<SoundView, Animator> soundAnimators = new HashMap<SoundView, Animator>();
    /**
     * Auto-recycle runnable posted for each shown sound. It is removed whenever the sound is
     * recycled, dropped or torn down, so it cannot fire on a view that has already left.
     */
    private final Map<SoundView, Runnable> soundTimers = new HashMap<SoundView, Runnable>();
    private final ConferenceManager.ConferenceListener listener = new ConferenceListener();
    /**
     * Set in onCreate to the second sound returned by SoundManager, or to the only one if there is
     * just one. recycleSound and computeSoundTargets put it back at the head of the queue so it is
     * shown again first.
     */
    private SoundManager.SoundInfo defaultSound;

    RelativeLayout container;
    /**
     * The user's own tile. It is replaced by a fresh instance once its fade-out animation ends, so
     * other code must read this field anew instead of keeping a reference.
     */
    VideoView selfView;
    /**
     * Placeholder content, inflated in onCreate, that the own tile shows whenever the user is not
     * publishing.
     */
    View shakeView;

    /**
     * True between a successful onStart and onStop; the layout methods, the spawn loop and
     * onPublishedVideoReceived all check it.
     */
    boolean running = false;
    /**
     * True from a camera permission grant, or from onStart when ConferenceManager already reports
     * talking, until stopPublishing.
     */
    boolean joined = false;
    /**
     * Ensures the Start/Join analytics event is sent at most once per instance, even when the user
     * joins again after stopping.
     */
    private boolean analyticsSent = false;
    /**
     * True once the user's own published video is confirmed; it gates starting the countdown and
     * lets a tap reset it.
     */
    private boolean publishedReceived = false;

    /**
     * elapsedRealtime base of the publish countdown, moved forward by every reset.
     */
    private long progressStart = 0;

    private long startTime;
    /**
     * Net count of started minus stopped videos. It is updated on the calling thread before the
     * UI-thread hop, and maxVideoCount keeps its peak for the End event.
     */
    private int videoCount;
    private int maxVideoCount;

    /**
     * Durations loaded from integer resources in onCreate. timeoutMs bounds the wait for published
     * video, publishDurationMs is the countdown length, novideoDurationMs is the delay before
     * closing when no other video remains, and soundIntervalMs is how long each sound stays on
     * screen.
     */
    private long timeoutMs;
    private long publishDurationMs;
    long novideoDurationMs;
    private long soundIntervalMs;

    /**
     * Posted when the last tile other than the user's own has faded out while not publishing. It
     * is removed again when any video starts or publishing is scheduled, which keeps the screen
     * open.
     */
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            finishWithFade();
        }
    };

    /**
     * Reposts itself every 50 ms until stopTimers or onStop removes it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mainHandler.postDelayed(this, 50);
        }
    };

    /**
     * Ends publishing when the countdown or the wait for published video runs out. The joined
     * check makes it do nothing if publishing already stopped.
     */
    private final Runnable publishTimeout = new Runnable() {
        @Override
        public void run() {
            if (joined) stopPublishing();
        }
    };

    /**
     * Passes the layout to BaseActivity and sets that base class's doNotForceOrientation flag.
     * computeVideoTargets handles both portrait and landscape.
     */
    public VideoConferenceActivity() {
        super(R.layout.toktv_activity_videoconference);
        doNotForceOrientation = true;
    }

    /**
     * Calling overridePendingTransition right after finish replaces the default exit animation
     * with a fade-out and no enter animation.
     */
    private void finishWithFade() {
        finish();
        overridePendingTransition(0, R.anim.toktv_view_fade_out);
    }

    /**
     * A missing extra counts as false, so a plain launch only shows the overlay without
     * publishing.
     */
    private boolean shouldPublishVideo(Intent intent) {
        return intent.getBooleanExtra("publishVideo", false);
    }

    private boolean isShakeOrTap(Intent intent) {
        return intent.getBooleanExtra("shakeOrTap", false);
    }

    /**
     * start tells whether the screen was launched to publish (Start) or joined later by a tap
     * (Join); shake picks the analytics value. On grant, the publish timeout is scheduled before
     * startTalking, so a publish that never confirms still ends after timeoutMs.
     */
    private void requestCameraPermission(final boolean start, final boolean shake) {
        PermissionHelper.requestCameraWithRationale(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // A second grant while already publishing, for example from quick repeated taps,
                // is ignored.
                if (joined) return;
                joined = true;
                publishedReceived = false;
                if (!analyticsSent) {
                    analyticsSent = true;
                    // Value 1 when the action came from a shake-or-tap intent flag, 2 otherwise;
                    // for example, a launch with publishVideo and shakeOrTap true logs Start with
                    // value 1.
                    TokTvAnalyticsHelper.trackEvent(VideoConferenceActivity.this, "Social", "S2V", start ? "Start" : "Join", Long.valueOf(shake ? 1L : 2L));
                }
                schedulePublishTimeout();
                ConferenceManager.startTalking();
            }

            @Override
            public void onDenied() {
                // Denial closes the overlay and then shows a long toast that outlives it.
                finishWithFade();
                Toast.makeText(VideoConferenceActivity.this, R.string.toktv_permission_camera_missing, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Safe to call more than once because of the joined guard. It clears both flags and stops the
     * countdown timers before telling ConferenceManager to stop talking.
     */
    private void stopPublishing() {
        if (!joined) return;
        joined = false;
        publishedReceived = false;
        stopTimers();
        ConferenceManager.stopTalking();
    }

    /**
     * Not publishing: ask for the camera and join. Publishing with confirmed video: restart the
     * countdown. Publishing but still waiting for confirmation: the tap is ignored.
     */
    private void handleTap(boolean shake) {
        if (!joined) requestCameraPermission(false, shake);
        else if (publishedReceived) resetProgress(shake);
    }

    /**
     * Computes the percentage of publishDurationMs elapsed since progressStart, clamped to 0..100.
     * For example, with a 10000 ms duration and 2500 ms elapsed it passes 25 to the own tile.
     */
    private void updateProgress() {
        float timeRemaining = (SystemClock.elapsedRealtime() - progressStart) * 100.0f / publishDurationMs;
        final float timeRemainingF;

        if (timeRemaining < 0)
            timeRemainingF = 0;
        else if (timeRemaining > 100)
            timeRemainingF = 100;
        else
            timeRemainingF = timeRemaining;
        selfView.setProgress(timeRemainingF);
    }

    /**
     * Cancels any pending close so the screen stays while waiting for the user's own video, then
     * allows timeoutMs for it. startProgress later replaces this with the full countdown.
     */
    private void schedulePublishTimeout() {
        mainHandler.removeCallbacks(hideRunnable);
        mainHandler.postDelayed(publishTimeout, timeoutMs);
    }

    /**
     * Removing publishTimeout first drops the shorter wait posted by schedulePublishTimeout, so
     * the stop now happens exactly publishDurationMs after progressStart.
     */
    private void startProgress() {
        progressStart = SystemClock.elapsedRealtime();
        mainHandler.removeCallbacks(publishTimeout);
        mainHandler.postDelayed(publishTimeout, publishDurationMs);
        mainHandler.postDelayed(progressUpdater, 50);
    }

    /**
     * Same restart as startProgress but without posting progressUpdater, which is already
     * repeating while publishing; it also logs a Reset event with the shake-or-tap value.
     */
    private void resetProgress(boolean shake) {
        progressStart = SystemClock.elapsedRealtime();
        mainHandler.removeCallbacks(publishTimeout);
        mainHandler.postDelayed(publishTimeout, publishDurationMs);
        TokTvAnalyticsHelper.trackEvent(VideoConferenceActivity.this, "Social", "S2V", "Reset", Long.valueOf(shake ? 1L : 2L));
    }

    /**
     * Stops the countdown and the progress ring updates; hideRunnable is left untouched.
     */
    private void stopTimers() {
        mainHandler.removeCallbacks(publishTimeout);
        mainHandler.removeCallbacks(progressUpdater);
    }

    /**
     * A null user means the stream is the user's own published video; otherwise it belongs to a
     * remote participant. Any pending close is cancelled at once, before the UI-thread work, as
     * soon as any video starts.
     */
    private void addVideoView(final User user, final View view) {
        mainHandler.removeCallbacks(hideRunnable);
        if (++videoCount > maxVideoCount) maxVideoCount = videoCount;
        VideoConferenceActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    VideoView videoView = videoViews.get(view);
                    if (videoView == null) {
                        // New remote tile starts with a full ring and is inserted at a random
                        // index from 0 to size inclusive; with two tiles already present,
                        // floor(random*3) gives 0, 1 or 2.
                        videoView = new VideoView(getBaseContext());

                        videoView.setProgress(100);
                        videoView.setVideoView(view);

                        videoViews.put(view, videoView);
                        videoViewOrder.add((int) Math.floor(Math.random() * (videoViewOrder.size() + 1)), videoView);
                        // Sounds are laid out after videos because their placement avoids the
                        // video slots just computed.
                        layoutVideoViews();
                        layoutSoundViews();
                    } else {
                        // Same raw view started again: only the tile's content is replaced, and
                        // its position is kept.
                        videoView.setVideoView(view);
                    }
                } else {
                    // If talking is already ready, the countdown starts right away from an empty
                    // ring; otherwise the tile shows a full ring in its active state until
                    // onPublishedVideoReceived starts the countdown.
                    publishedReceived = ConferenceManager.isTalkReady();

                    selfView.setVideoView(view);
                    if (publishedReceived) {
                        selfView.setProgress(0);
                        selfView.setSelfActive(false);
                        startProgress();
                    } else {
                        selfView.setProgress(100);
                        selfView.setSelfActive(true);
                    }
                }
            }
        });
    }

    /**
     * The count drops immediately, while the list changes run on the UI thread. Removing a tile
     * from videoViewOrder is enough: layoutVideoViews then fades it out because it is still a
     * container child.
     */
    private void removeVideoView(final User user, final View view) {
        --videoCount;
        VideoConferenceActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    VideoView videoView = videoViews.remove(view);
                    if (videoView != null) {
                        videoViewOrder.remove(videoView);
                        videoTargets.remove(videoView);
                        videoMoved.remove(videoView);

                        layoutVideoViews();
                        layoutSoundViews();
                    }
                } else {
                    // For the user's own stream, selfView leaves the order; its fade-out end
                    // handler then creates a new selfView showing the placeholder.
                    videoViewOrder.remove(selfView);
                    videoTargets.remove(selfView);
                    videoMoved.remove(selfView);

                    layoutVideoViews();
                    layoutSoundViews();
                }
            }
        });
    }

    private class ConferenceListener extends ConferenceManager.ConferenceListenerAdapter {
        /**
         * Alias for the outer instance, used so the callbacks read and write its fields directly.
         */
        final VideoConferenceActivity activity = VideoConferenceActivity.this;

        @Override
        public void onVideoStarted(User user, View view) {
            activity.addVideoView(user, view);
        }

        @Override
        public void onVideoStopped(User user, View view) {
            activity.removeVideoView(user, view);
        }

        @Override
        public void onPublishedVideoReceived() {
            // Ignored after onStop, when not publishing, or when already confirmed, so the
            // countdown starts at most once per publish.
            if (!activity.running || !activity.joined || activity.publishedReceived) return;
            activity.publishedReceived = true;
            if (activity.selfView != null) activity.selfView.setSelfActive(false);
            activity.startProgress();
        }

        @Override
        public void onEnded() {
            activity.finishWithFade();
        }
    }

    /**
     * Does nothing when the queue is empty. Otherwise it wraps the head sound in a view, registers
     * it, posts its auto-recycle after soundIntervalMs and lays it out. Both a click and the
     * timeout recycle the view and spawn a replacement after 250 to 999 ms, since
     * floor(random*750) ranges from 0 to 749.
     */
    final void spawnSound() {
        final SoundView soundView;
        if (pendingSounds.size() > 0) {
            soundView = new SoundView(this, pendingSounds.remove(0));
            final SoundManager.SoundInfo info = soundView.getSoundInfo();
            soundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConferenceManager.changeRoomState(info.key, null);
                    // Passes 3 as the first argument to playRemote while in a conference and 2
                    // otherwise, together with the sound's key.
                    SoundPlayer.playRemote(VideoConferenceActivity.this, ConferenceManager.isInConference() ? 3 : 2, info.key);
                    TokTvAnalyticsHelper.trackEvent(VideoConferenceActivity.this, "Social", "S2V", "Sound");
                    TokTvAnalyticsHelper.trackEvent(VideoConferenceActivity.this, "Social", "Play", info.key);
                    // The ad play event is logged only for sounds whose info has enabled set.
                    if (info.enabled) AdLogger.log(VideoConferenceActivity.this, LogAdvertisingEvent.SOUND_PLAY, info.key);
                    recycleSound(soundView);
                    // Delay spawning next sound view
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spawnSound();
                        }
                    }, 250L + (long)Math.floor(Math.random() * 750));
                }
            });
            // Fires when the sound has been on screen for soundIntervalMs without a click; it
            // cycles in the next sound just as a click does.
            Runnable delayedRecycle = new Runnable() {
                @Override
                public void run() {
                    recycleSound(soundView);
                    // Delay spawning next sound view
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spawnSound();
                        }
                    }, 250L + (long)Math.floor(Math.random() * 750));
                }
            };
            soundViews.add(soundView);
            // Stored so recycleSound, computeSoundTargets and onStop can cancel it.
            soundTimers.put(soundView, delayedRecycle);
            mainHandler.postDelayed(delayedRecycle, soundIntervalMs);
            // Placement may fail here; computeSoundTargets then removes the view from soundViews
            // and returns its sound to the queue.
            layoutSoundViews();
            if (info.enabled) AdLogger.log(this, LogAdvertisingEvent.SOUND_VIEW, info.key);
        }
    }

    /**
     * The contains check makes a second call for the same view, such as a click after the timer
     * has fired, do nothing. Once the view leaves soundViews, layoutSoundViews fades it out
     * because it is still a container child.
     */
    private void recycleSound(SoundView soundView) {
        if (soundViews.contains(soundView)) {
            soundViews.remove(soundView);
            soundTargets.remove(soundView);
            soundMoved.remove(soundView);
            Runnable timer = soundTimers.remove(soundView);
            if (timer != null) mainHandler.removeCallbacks(timer);
            SoundManager.SoundInfo info = soundView.getSoundInfo();
            // The default sound goes back to the front so it is the next one shown; any other goes
            // to the back.
            if (info == defaultSound) {
                pendingSounds.add(0, info);
            } else {
                pendingSounds.add(info);
            }
            layoutSoundViews();
        }
    }

    /**
     * Runs two passes. First, every VideoView child no longer in videoViewOrder fades out while
     * doubling in size around its center over 250 ms, and is removed when that ends. Second, slots
     * are recomputed and each tile whose slot changed is animated to it. Nothing happens before
     * the container has a size or after onStop.
     */
    final void layoutVideoViews() {
        if (!running || !layoutReady) return;
        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            if (child instanceof VideoView && !videoViewOrder.contains(child)) {
                final VideoView videoView = (VideoView) child;
                // A running move animation is cancelled first; its cancelled flag keeps its end
                // handler from acting.
                videoView.stop();
                Animator animator = videoAnimators.remove(videoView);
                if (animator != null) animator.cancel();
                List<Animator> list = new ArrayList<Animator>();
                list.add(ObjectAnimator.ofFloat(videoView, "alpha", videoView.getAlpha(), 0f));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                final int initialWidth = layoutParams.width, initialHeight = layoutParams.height;
                final int initialLeft = layoutParams.leftMargin, initialTop = layoutParams.topMargin;
                // The margin shift keeps the tile centered while it grows. For example, width 200
                // and left 100: at width 300 the left margin becomes 100 - 50 = 50.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(initialWidth, initialWidth * 2);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!animation.isRunning()) return;
                        int value = (Integer) animation.getAnimatedValue();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                        layoutParams.width = value;
                        layoutParams.leftMargin = initialLeft - Math.round((value - initialWidth) / 2f);
                        videoView.setLayoutParams(layoutParams);
                    }
                });
                list.add(widthAnimator);
                ValueAnimator heightAnimator = ValueAnimator.ofInt(initialHeight, initialHeight * 2);
                heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!animation.isRunning()) return;
                        int value = (Integer)animation.getAnimatedValue();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
                        layoutParams.height = value;
                        layoutParams.topMargin = initialTop - Math.round((value - initialHeight) / 2f);
                        videoView.setLayoutParams(layoutParams);
                    }
                });
                list.add(heightAnimator);
                final AnimatorSet set = new AnimatorSet();
                set.playTogether(list);
                set.setDuration(250);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new Animator.AnimatorListener() {
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A cancelled fade-out, whether replaced or stopped in onStop, must not
                        // remove the view or recreate the own tile.
                        if (cancelled) return;
                        videoAnimators.remove(videoView);
                        videoView.setVideoView(null);
                        container.removeView(videoView);
                        // The removed tile was the user's own, so a new own tile is built with the
                        // placeholder and the tap handler. It is inserted at a random index and
                        // laid out, which fades it in.
                        if (videoView == selfView) {
                            selfView = new VideoView(VideoConferenceActivity.this);
                            selfView.setProgress(100);
                            selfView.setVideoView(shakeView);
                            selfView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleTap(false);
                                }
                            });
                            videoViewOrder.add((int) Math.floor(Math.random() * (videoViewOrder.size() + 1)), selfView);
                            layoutVideoViews();
                            layoutSoundViews();
                        }
                        // While publishing, the screen never schedules a close here. Otherwise it
                        // looks for any remaining VideoView other than the current own tile, and
                        // when there is none the overlay closes after novideoDurationMs unless a
                        // video starts first.
                        boolean activeFound = joined;
                        if (!activeFound) {
                            for (int i = 0; i < container.getChildCount(); ++i) {
                                View view = container.getChildAt(i);
                                if (!(view instanceof VideoView)) continue;
                                if (view != selfView) {
                                    activeFound = true;
                                    break;
                                }
                            }
                        }
                        if (!activeFound) mainHandler.postDelayed(hideRunnable, novideoDurationMs);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                videoAnimators.put(videoView, set);
                set.start();
            }
        }
        // Fills videoTargets and videoMoved for at most the first four tiles in the order.
        computeVideoTargets();
        for (final VideoView videoView : videoViewOrder) {
            // Boolean.TRUE.equals also skips tiles with no entry, namely those beyond the fourth
            // slot, which stay where they are.
            if (!Boolean.TRUE.equals(videoMoved.get(videoView))) continue;
            videoView.stop();
            Animator animator = videoAnimators.remove(videoView);
            if (animator != null) animator.cancel();
            final Slot target = videoTargets.get(videoView);
            List<Animator> list = new ArrayList<Animator>();
            // A tile not yet attached is added at index 0, so it draws beneath the existing
            // children, starting invisible with zero size at its slot's corner; the animations
            // below then fade and grow it into place.
            if (videoView.getParent() == null) {
                videoView.setAlpha(0f);
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.leftMargin = target.left;
                params.topMargin = target.top;
                container.addView(videoView, 0, params);
            }
            float initialAlpha = videoView.getAlpha();
            if (initialAlpha < 1f) list.add(ObjectAnimator.ofFloat(videoView, "alpha", initialAlpha, 1f));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
            // Each frame offsets the margin by half the gap between the slot size and the current
            // width, which keeps the square centered in its slot as it grows. For example, slot
            // size 300 and width 100 give an offset of 100, which shrinks to 0 as the width
            // reaches 300.
            ValueAnimator leftAnimator = ValueAnimator.ofInt(layoutParams.leftMargin, target.left);
            leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!animation.isRunning()) return;
                    int value = (Integer)animation.getAnimatedValue();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                    layoutParams.leftMargin =  value + Math.round((target.size - layoutParams.width) / 2f);
                    videoView.setLayoutParams(layoutParams);
                }
            });
            list.add(leftAnimator);
            ValueAnimator topAnimator = ValueAnimator.ofInt(layoutParams.topMargin, target.top);
            topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!animation.isRunning()) return;
                    int value = (Integer)animation.getAnimatedValue();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
                    layoutParams.topMargin = value + Math.round((target.size - layoutParams.height) / 2f);
                    videoView.setLayoutParams(layoutParams);
                }
            });
            list.add(topAnimator);
            ValueAnimator widthAnimator = ValueAnimator.ofInt(layoutParams.width, target.size);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!animation.isRunning()) return;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                    layoutParams.width = (Integer)animation.getAnimatedValue();
                    videoView.setLayoutParams(layoutParams);
                }
            });
            list.add(widthAnimator);
            // Together with the width animator, this makes the tile end exactly at target.size by
            // target.size.
            ValueAnimator heightAnimator = ValueAnimator.ofInt(layoutParams.height, target.size);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!animation.isRunning()) return;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
                    layoutParams.height = (Integer)animation.getAnimatedValue();
                    videoView.setLayoutParams(layoutParams);
                }
            });
            list.add(heightAnimator);
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(list);
            set.setDuration(250);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new Animator.AnimatorListener() {
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (cancelled) return;
                    videoAnimators.remove(videoView);
                    // Called only when the move finished without being replaced.
                    videoView.release();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            videoAnimators.put(videoView, set);
            set.start();
        }
    }

    /**
     * Mirrors layoutVideoViews for sound views: stale children fade out while growing around their
     * center, and tracked views move, fade in and resize to their slots. New sound views are
     * appended to the container, so they draw above the video tiles.
     */
    final void layoutSoundViews() {
        if (!running || !layoutReady) return;
        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            if (child instanceof SoundView && !soundViews.contains(child)) {
                final SoundView soundView = (SoundView) child;
                soundView.stop();
                Animator animator = soundAnimators.remove(soundView);
                if (animator != null) animator.cancel();
                List<Animator> list = new ArrayList<Animator>();
                // The fade-out starts from the current alpha, so a view caught mid fade-in does
                // not jump to full opacity first.
                list.add(ObjectAnimator.ofFloat(soundView, "alpha", soundView.getAlpha(), 0f));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundView.getLayoutParams();
                final int initialWidth = layoutParams.width, initialHeight = layoutParams.height;
                final int initialLeft = layoutParams.leftMargin, initialTop = layoutParams.topMargin;
                ValueAnimator widthAnimator = ValueAnimator.ofInt(initialWidth, initialWidth * 2);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!animation.isRunning()) return;
                        int value = (Integer) animation.getAnimatedValue();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundView.getLayoutParams();
                        layoutParams.width = value;
                        layoutParams.leftMargin = initialLeft - Math.round((value - initialWidth) / 2f);
                        soundView.setLayoutParams(layoutParams);
                    }
                });
                list.add(widthAnimator);
                ValueAnimator heightAnimator = ValueAnimator.ofInt(initialHeight, initialHeight * 2);
                heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!animation.isRunning()) return;
                        int value = (Integer) animation.getAnimatedValue();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundView.getLayoutParams();
                        layoutParams.height = value;
                        layoutParams.topMargin = initialTop - Math.round((value - initialHeight) / 2f);
                        soundView.setLayoutParams(layoutParams);
                    }
                });
                list.add(heightAnimator);
                final AnimatorSet set = new AnimatorSet();
                set.playTogether(list);
                set.setDuration(250);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new Animator.AnimatorListener() {
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (cancelled) return;
                        soundAnimators.remove(soundView);
                        // Detached only after a fade-out that was not cancelled; the sound's info
                        // was already returned to pendingSounds by whoever dropped it.
                        container.removeView(soundView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                soundAnimators.put(soundView, set);
                set.start();
            }
        }
        // Updates soundTargets and soundMoved, and may drop views that cannot be placed, before
        // the move loop below.
        computeSoundTargets();
        for (final SoundView soundView : soundViews) {
            // computeSoundTargets leaves a soundMoved entry for every view still in soundViews, so
            // this unboxing has a value.
            if (!soundMoved.get(soundView)) continue;
            soundView.stop();
            Animator animator = soundAnimators.remove(soundView);
            if (animator != null) animator.cancel();
            final Slot target = soundTargets.get(soundView);
            List<Animator> list = new ArrayList<Animator>();
            if (soundView.getParent() == null) {
                soundView.setAlpha(0f);
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.leftMargin = target.left;
                params.topMargin = target.top;
                // Appended without an index, unlike video tiles, so sounds stay on top.
                container.addView(soundView, params);
            }
            float alpha = soundView.getAlpha();
            if (alpha < 1f) list.add(ObjectAnimator.ofFloat(soundView, "alpha", alpha, 1f));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundView.getLayoutParams();
            ValueAnimator leftAnimator = ValueAnimator.ofInt(layoutParams.leftMargin, target.left);
            leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!animation.isRunning()) return;
                    int value = (Integer) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundView.getLayoutParams();
                    // Same centering offset as the video move: the margin is shifted by half of
                    // target.size minus the current width.
                    layoutParams.leftMargin = value + Math.round((target.size - layoutParams.width) / 2f);
                    soundView.setLayoutParams(layoutParams);
                }
            });
            list.add(leftAnimator);
            ValueAnimator topAnimator = ValueAnimator.ofInt(layoutParams.topMargin, target.top);
            topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!animation.isRunning()) return;
                    int value = (Integer) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundView.getLayoutParams();
                    layoutParams.topMargin = value + Math.round((target.size - layoutParams.height) / 2f);
                    soundView.setLayoutParams(layoutParams);
                }
            });
            list.add(topAnimator);
            ValueAnimator widthAnimator = ValueAnimator.ofInt(layoutParams.width, target.size);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!animation.isRunning()) return;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundView.getLayoutParams();
                    layoutParams.width = (Integer) animation.getAnimatedValue();
                    soundView.setLayoutParams(layoutParams);
                }
            });
            list.add(widthAnimator);
            ValueAnimator heightAnimator = ValueAnimator.ofInt(layoutParams.height, target.size);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!animation.isRunning()) return;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) soundView.getLayoutParams();
                    layoutParams.height = (Integer) animation.getAnimatedValue();
                    soundView.setLayoutParams(layoutParams);
                }
            });
            list.add(heightAnimator);
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(list);
            set.setDuration(250);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new Animator.AnimatorListener() {
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (cancelled) return;
                    soundAnimators.remove(soundView);
                    // The view is released only after it has settled in its slot without being
                    // interrupted.
                    soundView.release();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            soundAnimators.put(soundView, set);
            set.start();
        }
    }

    /**
     * Works in a portrait frame: in landscape, width and height are swapped and each slot's left
     * and top are swapped back, so the column becomes a row. For one tile, 1080x1920 portrait
     * gives size min(1080, 960, 540) = 540 at left 270, top 690. Four or more tiles zigzag between
     * two columns with rows 0.95*size apart; there are never more than four slots.
     */
    private void computeVideoTargets() {
        int totalViews = videoViewOrder.size();
        Slot[] computedTargets = new Slot[0];
        int index = 0;
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final float containerWidth = landscape ? container.getHeight() : container.getWidth();
        final float containerHeight = landscape ? container.getWidth() : container.getHeight();
        if (totalViews != 0 && containerWidth > 0 && containerHeight > 0) {
            if (totalViews == 1) {
                // The third term, half the width, bounds the size, so one tile never covers more
                // than half the short side.
                float size = Math.min(Math.min(containerWidth, containerHeight / 2), containerWidth * 0.5f);
                int roundedSize = Math.round(size);
                int horizontalOffset = Math.round((containerWidth - size) / 2);
                int verticalOffset = Math.round((containerHeight - size) / 2);
                computedTargets = new Slot[1];
                computedTargets[0] = new Slot();
                computedTargets[0].size = roundedSize;
                if (!landscape) {
                    computedTargets[0].left = horizontalOffset;
                    computedTargets[0].top = verticalOffset;
                } else {
                    computedTargets[0].left = verticalOffset;
                    computedTargets[0].top = horizontalOffset;
                }
            } else if (totalViews == 2) {
                // Two tiles each get half the height, and each tile is centered within its half.
                float height = containerHeight / 2;
                float size = Math.min(Math.min(containerWidth, height), containerWidth * 0.5f);
                int roundedSize = Math.round(size);
                int horizontalOffset = Math.round((containerWidth - size) / 2);
                int verticalOffset = Math.round((height - size) / 2);
                computedTargets = new Slot[2];
                computedTargets[0] = new Slot();
                computedTargets[0].size = roundedSize;
                if (!landscape) {
                    computedTargets[0].left = horizontalOffset;
                    computedTargets[0].top = verticalOffset;
                } else {
                    computedTargets[0].left = verticalOffset;
                    computedTargets[0].top = horizontalOffset;
                }
                verticalOffset = Math.round(height + (height - size) / 2);
                computedTargets[1] = new Slot();
                computedTargets[1].size = roundedSize;
                if (!landscape) {
                    computedTargets[1].left = horizontalOffset;
                    computedTargets[1].top = verticalOffset;
                } else {
                    computedTargets[1].left = verticalOffset;
                    computedTargets[1].top = horizontalOffset;
                }
            } else if (totalViews == 3) {
                // The divisors match the zigzag: two columns overlap to span 1.95*size, and three
                // rows 0.95*size apart span 2.9*size.
                float size = Math.min(Math.min(containerWidth / 1.95f, containerHeight / 2.9f), containerWidth * 0.5f);
                float rowHeight = size * 0.95f;
                float rowWidth = size * 1.95f;
                float verticalOffset = (containerHeight - (size * 2.9f)) / 2;
                float horizontalOffset1 = (containerWidth - rowWidth) / 2;
                float horizontalOffset2 = horizontalOffset1 + (rowWidth - size);
                int roundedSize = Math.round(size);
                computedTargets = new Slot[3];
                for (index = 0; index < 3; ++index) {
                    // Even rows use the right column here, so the middle tile of three sits on the
                    // left.
                    int horizontalOffset = Math.round(index % 2 == 0 ? horizontalOffset2 : horizontalOffset1);
                    int verticalRound = Math.round(verticalOffset + (index * rowHeight));
                    computedTargets[index] = new Slot();
                    computedTargets[index].size = roundedSize;
                    if (!landscape) {
                        computedTargets[index].left = horizontalOffset;
                        computedTargets[index].top = verticalRound;
                    } else {
                        computedTargets[index].left = verticalRound;
                        computedTargets[index].top = horizontalOffset;
                    }
                }
            } else {
                // For 1080x1920 this gives size 499 (from 1920/3.85), column lefts 54 and 528, and
                // tops 0, 474, 948 and 1421.
                float size = Math.min(Math.min(containerWidth / 1.95f, containerHeight / 3.85f), containerWidth * 0.5f);
                float rowHeight = size * 0.95f;
                float rowWidth = size * 1.95f;
                float verticalOffset = (containerHeight - (size * 3.85f)) / 2;
                float horizontalOffset1 = (containerWidth - rowWidth) / 2;
                float horizontalOffset2 = horizontalOffset1 + (rowWidth - size);
                int roundedSize = Math.round(size);
                computedTargets = new Slot[4];
                for (index = 0; index < 4; ++index) {
                    int horizontalOffset = Math.round(index % 2 == 0 ? horizontalOffset1 : horizontalOffset2);
                    int verticalRound = Math.round(verticalOffset + (index * rowHeight));
                    computedTargets[index] = new Slot();
                    computedTargets[index].size = roundedSize;
                    if (!landscape) {
                        computedTargets[index].left = horizontalOffset;
                        computedTargets[index].top = verticalRound;
                    } else {
                        computedTargets[index].left = verticalRound;
                        computedTargets[index].top = horizontalOffset;
                    }
                }
            }
        }
        // With no tiles or a zero-sized container, computedTargets is empty, so nothing is updated
        // and earlier entries stay as they were.
        for (index = 0; index < computedTargets.length; ++index) {
            VideoView videoView = videoViewOrder.get(index);
            Slot currentTarget = videoTargets.get(videoView);
            Slot computedTarget = computedTargets[index];
            // Slot.equals compares values, so a tile whose slot is recomputed unchanged is not
            // animated again.
            if (currentTarget != null && currentTarget.equals(computedTarget)) {
                videoMoved.put(videoView, false);
            } else {
                videoTargets.put(videoView, computedTarget);
                videoMoved.put(videoView, true);
            }
        }
    }

    /**
     * A sound keeps its slot unless it has none, crosses the right or bottom bound, or comes
     * within margin of a video slot. Conflicting views get random slots inside the margins that
     * keep at least margin from every video slot and 2*margin from every sound slot already
     * placed. Views that cannot be placed are removed and their sounds requeued.
     */
    private void computeSoundTargets() {
        List<SoundView> unmapped = new ArrayList<SoundView>();
        Resources resources = getResources();
        float margin = resources.getDimension(R.dimen.toktv_videoconference_sound_margin);
        float safeAdjustment = margin * 2;
        float totalWidth = container.getWidth() - safeAdjustment;
        float totalHeight = container.getHeight() - safeAdjustment;
        float viewSize = resources.getDimension(R.dimen.toktv_videoconference_sound_side);
        for (SoundView soundView : soundViews) {
            boolean conflict = false;
            Slot current = soundTargets.get(soundView);
            // The bound test reduces to left + size > width - margin, which matches the farthest
            // position the random placement below can produce.
            if (current == null ||
                (current.left - margin) + current.size > totalWidth ||
                (current.top - margin) + current.size > totalHeight) {
                conflict = true;
            } else {
                // Video slots may not overlap a sound slot or come within margin of it.
                for (Slot videoTarget : videoTargets.values()) {
                    if (distance(current, videoTarget) < margin) {
                        conflict = true;
                        break;
                    }
                }
            }
            if (conflict) {
                soundTargets.remove(soundView);
                soundMoved.put(soundView, true);
                unmapped.add(soundView);
            } else {
                soundMoved.put(soundView, false);
            }
        }
        // Placement attempts are shared by all unmapped sound views
        int attempts = 0;
        for (SoundView soundView : unmapped) {
            Slot current = new Slot();
            current.size = Math.round(viewSize);
            boolean conflict;
            do {
                // Random left in margin..width - margin - viewSize; top works the same way with
                // the height.
                current.left = (int) (margin + Math.round((totalWidth - viewSize) * Math.random()));
                current.top = (int) (margin + Math.round((totalHeight - viewSize) * Math.random()));
                conflict = false;
                for (Slot videoTarget : videoTargets.values()) {
                    if (distance(current, videoTarget) < margin) {
                        conflict = true;
                        break;
                    }
                }
                if (!conflict) {
                    for (Slot soundTarget : soundTargets.values()) {
                        // Sound slots are kept twice as far apart from each other as from video
                        // slots.
                        if (distance(current, soundTarget) < safeAdjustment) {
                            conflict = true;
                            break;
                        }
                    }
                }
                // Once 200 failed tries have been used across all views, each later view gets a
                // single try and is dropped if that try conflicts.
                if (conflict) ++attempts;
            } while (conflict && attempts < 200);
            if (conflict) {
                current = null;
            }
            if (current != null) {
                soundTargets.put(soundView, current);
            } else {
                // Same requeue rule as recycleSound. A view already on screen remains a container
                // child and is faded out on the next layoutSoundViews pass.
                soundViews.remove(soundView);
                soundTargets.remove(soundView);
                soundMoved.remove(soundView);
                Runnable timer = soundTimers.remove(soundView);
                if (timer != null) mainHandler.removeCallbacks(timer);
                SoundManager.SoundInfo info = soundView.getSoundInfo();
                if (info == defaultSound) {
                    pendingSounds.add(0, info);
                } else {
                    pendingSounds.add(info);
                }
            }
        }
    }

    /**
     * Treats each slot as the circle inscribed in its square and returns the gap between the two
     * circles, which is negative when they overlap. Two size-100 slots at lefts 0 and 150 on the
     * same top have centers 150 apart, giving 150 - 100 = 50.
     */
    private int distance(Slot first, Slot second) {
        float firstRadius = first.size / 2f;
        float secondRadius = second.size / 2f;
        float firstX = first.left + firstRadius;
        float secondX = second.left + secondRadius;
        float firstY = first.top + firstRadius;
        float secondY = second.top + secondRadius;
        return (int) Math.round(Math.sqrt(Math.pow(secondX - firstX, 2) + Math.pow(secondY - firstY, 2)) - firstRadius - secondRadius);
    }

    /**
     * Set once the container reports a non-zero size and never cleared; the layout methods do
     * nothing until it is set.
     */
    boolean layoutReady = false;

    /**
     * Zero-sized layouts are ignored. The first real size always differs from the old one, so it
     * triggers a layout. Relayout is posted rather than run directly, so it happens after the
     * current layout pass and not during it.
     */
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int width = right - left;
            int height = bottom - top;
            int oldWidth = oldRight - oldLeft;
            int oldHeight = oldBottom - oldTop;
            if (width <= 0 || height <= 0) return;
            layoutReady = true;
            if ((width == oldWidth && height == oldHeight) || !running) return;
            container.post(new Runnable() {
                @Override
                public void run() {
                    layoutVideoViews();
                    layoutSoundViews();
                }
            });
        }
    };

    /**
     * Does nothing more when the base class reports recreation. It builds the sound queue, reads
     * the durations, wires the cancel button, creates the initial own tile with a full ring that
     * joins on tap, and inflates the placeholder with no parent.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRecreating()) return;
        for (SoundManager.SoundInfo sound : SoundManager.getSounds()) {
            int size = pendingSounds.size();
            // The first two sounds are appended in order, and the second becomes defaultSound.
            if (size < 2) {
                defaultSound = sound;
                pendingSounds.add(sound);
            } else {
                // Later sounds are inserted at a random index from 1 to size, so the first sound
                // stays at the head. With size 2, the index is floor(2*r)+1, which gives 1 or 2.
                pendingSounds.add((int) (Math.floor(size * Math.random()) + 1), sound);
            }
        }
        Resources resources = getResources();
        timeoutMs = resources.getInteger(R.integer.toktv_videoconference_timeout_duration_ms);
        publishDurationMs = resources.getInteger(R.integer.toktv_videoconference_publish_duration_ms);
        novideoDurationMs = resources.getInteger(R.integer.toktv_videoconference_novideo_duration_ms);
        soundIntervalMs = resources.getInteger(R.integer.toktv_videoconference_sound_duration_ms);

        findViewById(R.id.toktv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithFade();
                TokTvAnalyticsHelper.trackEvent(VideoConferenceActivity.this, "Social", "S2V", "Close");
            }
        });

        container = (RelativeLayout) findViewById(R.id.toktv_container);
        selfView = new VideoView(this);
        selfView.setProgress(100);
        selfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTap(false);
            }
        });
        shakeView = getLayoutInflater().inflate(R.layout.toktv_activity_videoconference_shake2video, null);
    }

    /**
     * Closes at once when no conference is active. Otherwise it resumes audio, registers for
     * layout and conference callbacks, and sets up the own tile based on whether talking is
     * already on. Then it marks the screen running and starts a loop that spawns sounds until
     * three are shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isRecreating()) return;
        if (!ConferenceManager.isInConference()) {
            finishWithFade();
            return;
        }
        ConferenceManager.resumeAudio();
        container.addOnLayoutChangeListener(layoutListener);
        // The own tile is placed first in an empty order; later tiles are inserted around it at
        // random positions.
        videoViewOrder.add(selfView);
        ConferenceManager.addListener(listener, true);
        joined = ConferenceManager.isTalking();
        // Not yet publishing: either request the camera because the intent asks for video, or show
        // the placeholder and wait for a tap.
        if (!joined) {
            Intent intent = getIntent();
            if (shouldPublishVideo(intent)) {
                requestCameraPermission(true, isShakeOrTap(intent));
            } else {
                selfView.setProgress(100);
                selfView.setVideoView(shakeView);
            }
        } else {
            // Already talking from an earlier session: the tile shows a full ring in its active
            // state, and the timeout bounds the wait for the published-video callback.
            selfView.setProgress(100);
            selfView.setSelfActive(true);
            schedulePublishTimeout();
        }
        ++activeCount;
        startTime = SystemClock.elapsedRealtime();
        videoCount = maxVideoCount = 0;
        running = true;
        // First spawn after 250 ms, then again every 250 to 499 ms while fewer than three sounds
        // are shown; the loop ends once three are shown or onStop clears running.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                spawnSound();
                if (soundViews.size() < 3) mainHandler.postDelayed(this, 250L + (long)Math.floor(Math.random() * 250));
            }
        }, 250L);
        TokTvAnalyticsHelper.trackScreenView(this, "S2V Overlay");
    }

    /**
     * The overlay never survives being stopped: it finishes if it is not already finishing. The
     * running guard makes teardown happen once and only after a complete onStart. Animators are
     * cancelled before the lists are cleared so their end handlers see cancelled and neither
     * remove views nor rebuild the own tile.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isRecreating()) return;
        if (!isFinishing()) finishWithFade();
        if (!running) return;
        --activeCount;
        running = false;
        if (joined) stopPublishing();
        container.removeOnLayoutChangeListener(layoutListener);
        ConferenceManager.removeListener(listener);
        mainHandler.removeCallbacks(hideRunnable);
        mainHandler.removeCallbacks(publishTimeout);
        mainHandler.removeCallbacks(progressUpdater);
        for (Runnable soundTimer : soundTimers.values()) {
            mainHandler.removeCallbacks(soundTimer);
        }
        for (Animator animator : videoAnimators.values()) {
            animator.cancel();
        }
        for (Animator animator : soundAnimators.values()) {
            animator.cancel();
        }
        // Copies of the view lists are taken before the state collections are cleared, so the
        // views can still be detached below.
        List<VideoView> videoViewList = new ArrayList<VideoView>();
        for (VideoView view : videoViewOrder) {
            videoViewList.add(view);
        }
        List<SoundView> soundViewList = new ArrayList<SoundView>();
        for (SoundView view : soundViews) {
            soundViewList.add(view);
        }
        videoViews.clear();
        videoViewOrder.clear();
        videoTargets.clear();
        videoMoved.clear();
        videoAnimators.clear();
        soundViews.clear();
        soundTargets.clear();
        soundMoved.clear();
        soundAnimators.clear();
        soundTimers.clear();
        while (videoViewList.size() > 0) {
            final VideoView videoView = videoViewList.remove(0);
            videoView.setVideoView(null);
            videoView.stop();
            container.removeView(videoView);
        }
        while (soundViewList.size() > 0) {
            final SoundView soundView = soundViewList.remove(0);
            soundView.stop();
            container.removeView(soundView);
            // Shown sounds are appended back to the queue in their display order.
            pendingSounds.add(soundView.getSoundInfo());
        }
        ConferenceManager.pauseAudio();
        // Reports the peak number of simultaneous videos, then the visible time in whole seconds.
        TokTvAnalyticsHelper.trackEvent(this, "Social", "S2V", "End", Long.valueOf(maxVideoCount));
        TokTvAnalyticsHelper.trackEvent(this, "Social", "S2V", "Duration", (SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    /**
     * A relaunch that asks for video acts as a tap, joining or resetting the countdown, and
     * carries the intent's shake-or-tap flag.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isRecreating()) return;
        if (shouldPublishVideo(intent)) {
            handleTap(isShakeOrTap(intent));
        }
    }

    /**
     * Back is ignored, so the overlay closes through the cancel button, hideRunnable, onEnded or
     * onStop instead.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Square placement in container pixels: size is the side length, while left and top are
     * margins from the container's start and top edges. Value equality lets computeVideoTargets
     * tell whether a tile's slot really changed.
     */
    private static class Slot {
        private int size;
        private int left;
        private int top;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Slot slot = (Slot) o;
            return size == slot.size && left == slot.left && top == slot.top;
        }

        @Override
        public int hashCode() {
            int result = size;
            result = 31 * result + left;
            result = 31 * result + top;
            return result;
        }
    }
}
