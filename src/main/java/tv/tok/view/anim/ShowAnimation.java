/*
 * A resource animation that makes its view VISIBLE as it starts, unless cancelled. The listener is
 * added in the constructor, so it runs before any start listener added later.
 */
package tv.tok.view.anim;

import android.view.View;

abstract class ShowAnimation extends ResourceAnimation {

    ShowAnimation(View view,int animResId) {
        super(view,animResId);
        addStartListener(new StartListener() {
            @Override
            public void onStart(ViewAnimation animation) {
                if(!cancelled) animation.view.setVisibility(View.VISIBLE);
            }
        });
    }
}
