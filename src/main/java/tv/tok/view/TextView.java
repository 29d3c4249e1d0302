/*
 * Text view that reads extra styled attributes for a font asset path, underline, all caps and
 * emojicon size. It then runs every setText through EmojiconSpanner on a spannable copy. Typefaces
 * are cached in a static map shared by all instances, so each asset path is loaded only once per
 * process. Measuring, gravity changes and emojicon spanning each catch IndexOutOfBoundsException,
 * rebuild the text from its String form and try again. The context-only constructor skips the
 * attributes and takes the emojicon size from the text size.
 */
package tv.tok.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import tv.tok.R;
import tv.tok.emojicon.EmojiconSpanner;

/**
 * A TextView that understands emojicons.
 */
public class TextView extends AppCompatTextView {
    /**
     * Keyed by asset path. Entries are never removed, and a failed load stores nothing, so it is
     * retried by the next view with that path.
     */
    private static final Map<String, Typeface> typefaceCache =
            new HashMap<String, Typeface>();

    private int emojiconSize;

    public TextView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    public TextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public TextView(final Context context) {
        super(context);
        emojiconSize = (int)getTextSize();
    }

    private void applyAttributes(final AttributeSet attrs) {
        final TypedArray array = getContext().obtainStyledAttributes(attrs,
                R.styleable.TokTvTextView);

        /*
         * Get typeface and cache it, if not already cached.
         */
        final String path = array
                .getString(R.styleable.TokTvTextView_toktvFont);
        Typeface typeface = null;
        if (path != null) {
            // Lookup and insert run under one lock, so two views inflating at once cannot both
            // create the same typeface.
            synchronized (typefaceCache) {
                typeface = typefaceCache.get(path);
                if (typeface == null) {
                    try {
                        typeface = Typeface.createFromAsset(getContext().getAssets(),
                                path);
                        typefaceCache.put(path, typeface);
                    }
                    catch (final Exception exc) {
                        // On failure, typeface stays null and the view keeps its current font.
                        exc.printStackTrace();
                    }
                }
            }
        }

        /*
         * Underlined.
         */
        final boolean underlined = array.getBoolean(
                R.styleable.TokTvTextView_toktvUnderlined, false);
        if (underlined) {
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        /*
         * All caps.
         */
        final boolean caps = array.getBoolean(
                R.styleable.TokTvTextView_toktvCaps, false);
        if (caps) {
            setAllCaps(true);
        }

        /*
         * Fetch emojicon size
         */
        emojiconSize = (int)array.getDimension(
                R.styleable.TokTvTextView_toktvEmojiconSize,
                getTextSize());

        // Recycled before the typeface is applied; everything needed from the array has been
        // copied into locals by this point.
        array.recycle();

        /*
         * Apply typeface
         */
        if (typeface != null) {
            // Keeps any bold or italic style already set and only swaps the family; NORMAL is used
            // when no typeface is set yet.
            int style = Typeface.NORMAL;
            final Typeface currentTypeface = getTypeface();
            if (currentTypeface != null) {
                style = currentTypeface.getStyle();
            }
            setTypeface(typeface, style);
        }
    }

    /*
     * Falls back to plain text if measuring the current text fails.
     */
    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        try {
            super.onMeasure(widthSpec, heightSpec);
        }
        catch (final IndexOutOfBoundsException exc) {
            // getText().toString() drops any spans; setText then re-applies emojicons to the plain
            // string before measuring again. A second exception propagates.
            setText(getText().toString());
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /*
     * Falls back to plain text if setting the gravity fails.
     */
    @Override
    public void setGravity(final int gravity) {
        try {
            super.setGravity(gravity);
        }
        catch (final IndexOutOfBoundsException exc) {
            setText(getText().toString());
            super.setGravity(gravity);
        }
    }

    /**
     * Overridden to apply emojicons to the text.
     */
    @Override
    public void setText(final CharSequence text, final BufferType type) {
        try {
            /*
             * Apply the emojicons to a spannable copy of the text
             */
            final SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
            EmojiconSpanner.applyEmojicons(getContext(), builder, emojiconSize);
            super.setText(builder, type);
        }

        /*
         * Fall back to plain text.
         */
        catch (final IndexOutOfBoundsException exc) {
            // Retries through the String overload, which drops the spans the original text
            // carried.
            setText(text.toString());
        }
    }

    /**
     * Sets the size of emojicon character in pixels.
     */
    public void setEmojiconSize(final int emojiconSize) {
        // Only affects later setText calls; text already shown keeps its old emojicon spans.
        this.emojiconSize = emojiconSize;
    }
}
