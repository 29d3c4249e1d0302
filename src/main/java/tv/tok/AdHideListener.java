/*
 * Finishes the animated branch of AdHideTask. When the fade group ends, it removes the picture
 * from the button and resets bubbleShown.
 */
package tv.tok;

import tv.tok.view.anim.AnimationGroup;

class AdHideListener implements AnimationGroup.EndListener {
    final AdHideTask task;

    AdHideListener(AdHideTask task) {
        this.task = task;
    }

    @Override
    public void onEnd(AnimationGroup animationGroup) {
        task.overlay.button.removeView(task.picture);
        task.overlay.bubbleShown = false;
    }
}
