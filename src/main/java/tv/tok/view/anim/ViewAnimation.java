/*
 * Base for the view animations: it holds the target view, an optional duration and interpolator,
 * and three listener lists. Subclasses implement start() and cancel() and call the package-private
 * dispatch methods from their own animation callbacks. The setters and add methods return this so
 * calls can be chained.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewAnimation {

    public interface StartListener { void onStart(ViewAnimation animation); }
    public interface UpdateListener { void onUpdate(ViewAnimation animation,float ratio); }
    public interface EndListener { void onEnd(ViewAnimation animation,boolean cancelled); }

    /**
     * Each list is guarded by its own lock when adding and dispatching, and listeners run in the
     * order they were added.
     */
    private final List<StartListener> startListeners=new ArrayList<StartListener>();
    private final List<UpdateListener> updateListeners=new ArrayList<UpdateListener>();
    private final List<EndListener> endListeners=new ArrayList<EndListener>();

    View view;
    /**
     * A zero duration and a null interpolator mean the subclass uses its own default; both values
     * are read when start() runs.
     */
    long duration=0;
    Interpolator interpolator =null;

    ViewAnimation(View view) { this.view=view; }

    public ViewAnimation addStartListener(StartListener startListener) {
        synchronized(startListeners) { startListeners.add(startListener); }
        return this;
    }

    public ViewAnimation addUpdateListener(UpdateListener updateListener) {
        synchronized(updateListeners) { updateListeners.add(updateListener); }
        return this;
    }

    public ViewAnimation addEndListener(EndListener endListener) {
        synchronized(endListeners) { endListeners.add(endListener); }
        return this;
    }

    public ViewAnimation setDuration(long duration) {
        this.duration=duration;
        return this;
    }

    public ViewAnimation setInterpolator(Interpolator interpolator) {
        this.interpolator =interpolator;
        return this;
    }

    void dispatchStart() {
        synchronized(startListeners) {
            for(StartListener listener:startListeners) listener.onStart(this);
        }
    }

    void dispatchUpdate(float ratio) {
        synchronized(updateListeners) {
            for(UpdateListener listener:updateListeners) listener.onUpdate(this,ratio);
        }
    }

    /**
     * The cancelled flag comes from the subclass and is passed unchanged to every end listener.
     */
    void dispatchEnd(boolean cancelled) {
        synchronized(endListeners) {
            for(EndListener listener:endListeners) listener.onEnd(this,cancelled);
        }
    }

    public abstract void start();
    public abstract void cancel();
}
