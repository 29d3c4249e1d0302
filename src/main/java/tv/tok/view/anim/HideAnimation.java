/*
 * A resource animation that sets its view INVISIBLE when it ends without cancellation. The
 * listener is added in the constructor, so it runs before any end listener added later.
 */
package tv.tok.view.anim;

import android.view.View;

abstract class HideAnimation extends ResourceAnimation {

    HideAnimation(View view,int animResId) {
        super(view,animResId);
        addEndListener(new EndListener() {
            @Override
            public void onEnd(ViewAnimation animation,boolean cancelled) {
                if(!cancelled) animation.view.setVisibility(View.INVISIBLE);
            }
        });
    }
}
