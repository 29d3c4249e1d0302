package tv.tok.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import tv.tok.R;
import tv.tok.emojicon.EmojiconSpanner;

/**
 * An EditText that can display custom TokTv fonts and renders emojicons in its text.
 */
public class EditText extends AppCompatEditText {
    /**
     * Shared by every instance and keyed by font asset path, so each font file is loaded at most
     * once per process. All reads and writes go through a lock on this map.
     */
    private static final Map<String,Typeface> typefaceCache = new HashMap<>();

    // The favorite emoticon size in pixels
    private int emojiconSize;

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    /**
     * Built without attributes, so no custom font, underline or caps is applied, and the emojicon
     * size follows the current text size.
     */
    public EditText(Context context) {
        super(context);
        // Pick the default value from text size
        emojiconSize = (int)getTextSize();
    }

    /**
     * Reads the TokTv font, underline, caps and emojicon size attributes. Unset attributes leave
     * the view's defaults in place.
     */
    private void initAttributes(AttributeSet attrs) {
        Typeface typeface = null;
        int style = 0;
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvTextView);
        String fontString = styledAttrs.getString(R.styleable.TokTvTextView_toktvFont);
        if (fontString != null) {
            // Check cache
            synchronized (typefaceCache) {
                typeface = typefaceCache.get(fontString);
                if (typeface == null) {
                    try {
                        typeface = Typeface.createFromAsset(getContext().getAssets(), fontString);
                        typefaceCache.put(fontString, typeface);
                    } catch (Exception e) {
                        // A font that fails to load is not cached, so later instances try the
                        // asset again. This view keeps its current typeface.
                        e.printStackTrace();
                    }
                }
            }
        }
        if (styledAttrs.getBoolean(R.styleable.TokTvTextView_toktvUnderlined, false)) {
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if (styledAttrs.getBoolean(R.styleable.TokTvTextView_toktvCaps, false)) {
            setAllCaps(true);
        }
        // Retrieve favorite emoticon size, defaulting to the text size
        emojiconSize = (int)styledAttrs.getDimension(R.styleable.TokTvTextView_toktvEmojiconSize, getTextSize());
        // Must come after the last attribute read; the array cannot be used once recycled.
        styledAttrs.recycle();

        if (typeface != null) {
            Typeface existingTypeface = getTypeface();
            if (existingTypeface != null)
                style = existingTypeface.getStyle();
            // Passing the existing style keeps a bold or italic textStyle from the layout when the
            // font is swapped.
            setTypeface(typeface, style);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If measuring throws on the current spanned text, the text is replaced by its plain
        // string and measured once more. A second failure is not caught.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException ioobe) {
            // Reset the text as a plain string and retry
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (IndexOutOfBoundsException ioobe) {
            // Reset the text as a plain string and retry
            setText(getText().toString());
            super.setGravity(gravity);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            super.setText(text, type);
        } catch (IndexOutOfBoundsException ioobe) {
            // Fall back to the plain string
            setText(text.toString());
        }
    }

    // Called after text changes
    @Override
    protected void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Replace refs to smileys
        EmojiconSpanner.replaceEmojicons(getContext(), getText(), emojiconSize);
    }

    /* Sets the smiley size for this view in pixels. */
    public void setEmojiconSize(int sizeInPixels) {
        // Takes effect on the next text change; emojicons already in the text keep the size they
        // were given.
        emojiconSize = sizeInPixels;
    }
}
