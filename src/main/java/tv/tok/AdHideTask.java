/*
 * Swaps the picture bubble on the button back for the original view. If the button is visible, the
 * view fades in while the picture fades out, and AdHideListener does the removal when the fade
 * ends. Otherwise the same end state is set at once, without animation.
 */
package tv.tok;

import android.view.View;

import tv.tok.view.BorderedPictureView;
import tv.tok.view.anim.AnimationGroup;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;

class AdHideTask implements Runnable {
    final TokTvOverlay overlay;
    final View view;
    final BorderedPictureView picture;

    AdHideTask(TokTvOverlay activity, View view, BorderedPictureView picture) {
        this.overlay = activity;
        this.view = view;
        this.picture = picture;
    }

    @Override
    public void run() {
        // The early return leaves the picture removal and the bubbleShown reset to the listener,
        // so they happen only after the fade group ends.
        if (overlay.button.getVisibility() == View.VISIBLE) {
            AnimationGroup group = new AnimationGroup();
            group.addAnimation(FadeIn.create(view));
            group.addAnimation(FadeOut.create(picture));
            group.addEndListener(new AdHideListener(this));
            group.start();
            return;
        }
        view.setVisibility(View.VISIBLE);
        overlay.button.removeView(picture);
        overlay.bubbleShown = false;
    }
}
