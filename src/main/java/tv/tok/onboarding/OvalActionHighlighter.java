/*
 * Concrete highlighter that gives ActionHighlighter its oval layout and animation resources; all
 * start, stop and looping behaviour comes from the parent. The four constructors mirror the View
 * constructors and pass straight through.
 */
package tv.tok.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import tv.tok.R;

public class OvalActionHighlighter extends ActionHighlighter {

    /**
     * The four-argument View constructor exists only from API 21; the annotation silences the lint
     * check, so older versions must use the other constructors.
     */
    @SuppressLint("NewApi")
    public OvalActionHighlighter(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OvalActionHighlighter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OvalActionHighlighter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OvalActionHighlighter(Context context) {
        super(context);
    }

    @Override
    protected int getActionHighlighterLayout() {
        // Read from the parent's constructor, before this class has finished constructing.
        return R.layout.toktv_onboarding_actionhighlighter_oval;
    }

    @Override
    protected int getActionHighlighterAnimation() {
        return R.anim.toktv_onboarding_actionhighlighter_oval;
    }
}
