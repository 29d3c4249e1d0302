/*
 * Subclass of the platform horizontal scroll view that adds no behaviour, giving layouts a class
 * of this package to name.
 */
package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The recent list bar's scroller; RecentListBar scrolls it to keep opened actions in view.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    /**
     * With only the attribute constructor, the view can be inflated from XML but cannot be built
     * in code from a Context alone.
     */
    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
