/*
 * An image view that can tint its drawable, dim itself while pressed and give its image rounded
 * corners by passing every drawable it shows through RoundedDrawables.wrap. Layout attributes are
 * read once in initAttributes. The radius stored in cornerRadius is then reused by
 * setImageDrawable and setImageResource for every later image.
 */
package tv.tok.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import tv.tok.R;
import tv.tok.util.ResourceCompat;

public class ImageView extends AppCompatImageView {
    
    /**
     * Alpha shown while pressed. The default of -1 lies outside 0..1, so touch dimming stays off
     * unless the attribute sets it.
     */
    private float onTouchAlpha = -1f;
    /**
     * Alpha captured on ACTION_DOWN and restored on release or cancel.
     */
    private float savedAlpha = 1f;
    private float cornerRadius = 0;

    /**
     * No attribute set is read here, so the color filter, touch alpha and radius keep their field
     * defaults.
     */
    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }
    
    private void initAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvImageView);
        if (styledAttrs.hasValue(R.styleable.TokTvImageView_toktvColorFilter)) {
            setTokTvColorFilter(styledAttrs.getColor(R.styleable.TokTvImageView_toktvColorFilter, Color.TRANSPARENT));
        }
        if (styledAttrs.hasValue(R.styleable.TokTvImageView_toktvOnTouchAlpha)) {
            onTouchAlpha = styledAttrs.getFloat(R.styleable.TokTvImageView_toktvOnTouchAlpha, -1f);
        }
        if (styledAttrs.hasValue(R.styleable.TokTvImageView_toktvCornerRadius)) {
            setCornerRadius(styledAttrs.getDimension(R.styleable.TokTvImageView_toktvCornerRadius, 0f));
        }
        styledAttrs.recycle();
    }

    /**
     * A drawable that is already a RoundedDrawables has its four radii updated in place. Any other
     * drawable is wrapped and handed to super.setImageDrawable, bypassing the override below.
     */
    private void setCornerRadius(float radius_) {
        cornerRadius = radius_;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (drawable instanceof RoundedDrawables) {
                ((RoundedDrawables) drawable).setCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
            } else {
                super.setImageDrawable(RoundedDrawables.wrap(drawable, cornerRadius, cornerRadius, cornerRadius, cornerRadius));
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // For example, with alpha 1 and onTouchAlpha 0.5, the view drops to 0.5 on ACTION_DOWN and
        // returns to 1 on ACTION_UP or ACTION_CANCEL. The event is passed on either way.
        if (onTouchAlpha >= 0f && onTouchAlpha <= 1f) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    savedAlpha = getAlpha();
                    setAlpha(onTouchAlpha);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setAlpha(savedAlpha);
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * MULTIPLY multiplies each drawable pixel by the given color, so white areas take the color
     * and transparent areas stay transparent.
     */
    public void setTokTvColorFilter(int color) {
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    public void clearTokTvColorFilter() {
        setColorFilter(null);
    }

    @Override
    public void setImageResource(int resId) {
        // Resource id 0 clears the image. Any other id is resolved through ResourceCompat and
        // routed through setImageDrawable, so the corner radius still applies.
        if (resId == 0) {
            setImageDrawable(null);
        } else {
            setImageDrawable(ResourceCompat.getDrawableCompat(getContext(), resId));
        }
    }

    /**
     * Uses the cornerRadius current at call time, so changing the radius of an image already shown
     * needs setCornerRadius.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(RoundedDrawables.wrap(drawable, cornerRadius, cornerRadius, cornerRadius, cornerRadius));
    }
}
