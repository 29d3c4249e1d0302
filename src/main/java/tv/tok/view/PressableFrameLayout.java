package tv.tok.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that provides a callback when pressed state changes.
 */
public class PressableFrameLayout extends FrameLayout {
    private OnPressedListener listener = null;
    
    /**
     * Listener for pressed state changed.
     */
    public static interface OnPressedListener {
        /**
         * Called when the pressed state changes.
         * 
         * @param view      The PressableFrameLayout.
         * @param pressed   true if the view has pressed state, false if in
         *                  normal state.
         */
        public void onPressedChanged(View view, boolean pressed);
    }
    
    /**
     * layout is a layout resource id inflated once at construction.
     */
    public PressableFrameLayout(Context context, int layout) {
        super(context);
        
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The layout's views become children of this frame.
        inflater.inflate(layout, this, true);
    }
    
    /**
     * Sets the OnPressedListener.
     */
    public void setOnPressedListener(OnPressedListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void setPressed(boolean pressed) {
        // Reported after the state is updated, on every call, even when the value repeats.
        super.setPressed(pressed);
        
        if (listener != null) {
            listener.onPressedChanged(this, pressed);
        }
    }
}
