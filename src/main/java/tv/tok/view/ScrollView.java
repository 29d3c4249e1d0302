/*
 * Platform ScrollView that reports every scroll change to an optional OnScrollListener and can let
 * touches pass through it. With touch traversal on, it neither intercepts nor handles a touch
 * unless the touch lands on a visible descendant tagged "alwaysTouchable", leaving other events to
 * other views.
 */
package tv.tok.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ScrollView extends android.widget.ScrollView {

    private OnScrollListener scrollListener = null;
    private boolean touchTraversable = false;

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context) {
        super(context);
    }

    /**
     * Recursive hit test in screen coordinates with inclusive edges; invisible views and their
     * subtrees are skipped, and a tagged view is tested as a whole without descending into it.
     * Example: a tagged view at (100,200) sized 50x40 matches raw points from x 100 to 150 and y
     * 200 to 240.
     */
    private boolean hitsAlwaysTouchable(ViewGroup container, float x, float y) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if ("alwaysTouchable".equals(view.getTag())) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                int width = view.getWidth();
                int height = view.getHeight();
                if (x >= left && x <= left + width && y >= top && y <= top + height) {
                    return true;
                }
            } else if (view instanceof ViewGroup) {
                if (hitsAlwaysTouchable((ViewGroup) view, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != scrollListener) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    public void setTouchTraversable(boolean traversable) {
        touchTraversable = traversable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Raw coordinates are used because hitsAlwaysTouchable compares against on-screen
        // locations.
        if (touchTraversable && !hitsAlwaysTouchable(this, ev.getRawX(), ev.getRawY())) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchTraversable && !hitsAlwaysTouchable(this, ev.getRawX(), ev.getRawY())) {
            return false;
        }
        // Any throwable from the platform handling is swallowed and the touch is reported as
        // unhandled.
        try {
            return super.onTouchEvent(ev);
        } catch (Throwable ignore) {
            // failures while handling the touch are swallowed
        }
        return false;
    }

    public interface OnScrollListener {

        void onScrolled(ScrollView scrollView, int x, int y, int oldX, int oldY);

    }

}
