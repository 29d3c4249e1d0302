/*
 * Runs several ViewAnimation objects together and reports once when all of them have ended.
 * start() notifies group start listeners, attaches one shared counting end listener to each
 * animation and then starts them all. A cancelled animation still counts toward the total, and an
 * empty group reports its end at once.
 */
package tv.tok.view.anim;

import java.util.ArrayList;
import java.util.List;

public class AnimationGroup {

    public interface StartListener { void onStart(AnimationGroup group); }
    public interface EndListener { void onEnd(AnimationGroup group); }

    private final List<ViewAnimation> animations=new ArrayList<ViewAnimation>();
    private final List<StartListener> startListeners=new ArrayList<StartListener>();
    private final List<EndListener> endListeners=new ArrayList<EndListener>();

    public AnimationGroup() { }

    private void dispatchStart() {
        synchronized (startListeners) {
            for(StartListener listener:startListeners) listener.onStart(this);
        }
    }

    private void dispatchEnd() {
        synchronized (endListeners) {
            for(EndListener listener:endListeners) listener.onEnd(this);
        }
    }

    public AnimationGroup addAnimation(ViewAnimation animation) {
        synchronized (animations) { animations.add(animation); }
        return this;
    }

    public AnimationGroup addEndListener(EndListener endListener) {
        synchronized (endListeners) { endListeners.add(endListener); }
        return this;
    }

    public void start() {
        dispatchStart();

        // The total is fixed before anything starts: with three animations, the third onEnd call
        // brings finished to 3 and fires the group end listeners.
        final int count=animations.size();

        if(count>0) {
            ViewAnimation.EndListener listener=new ViewAnimation.EndListener() {
                private int finished=0;
                @Override
                public void onEnd(ViewAnimation animation,boolean cancelled) {
                    if(++finished ==count) dispatchEnd();
                }
            };

            for(ViewAnimation animation:animations) animation.addEndListener(listener);
            for(ViewAnimation animation:animations) animation.start();
        }
        else {
            dispatchEnd();
        }
    }
}
