package tv.tok.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import tv.tok.R;

/**
 * A compound view displaying initials.
 */
public class InitialsView extends FrameLayout {
    private TextView initialsText;
    
    public InitialsView(Context context) {
        super(context);
        init(context);
    }

    public InitialsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InitialsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.toktv_view_initials, this, true);

        initialsText = (TextView)findViewById(R.id.toktv_initials_tv);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            // Text size is 40% of the view height
            int h = bottom - top;
            ((AppCompatTextView) initialsText).setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(h * 0.4f));
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Parses a display name and finds first and last name and sets up the initials out of them.
     */
    public void setInitialsFrom(String displayName) {
        if (displayName == null) {
            setInitials(null);
        } else {
            StringBuilder initialsBuilder = new StringBuilder();
            String[] words = displayName.split("\\s");
            if (words.length > 0 && words[0].length() > 0) {
                // Add the first letter of the first word
                initialsBuilder.append(Character.toUpperCase(words[0].charAt(0)));
            }
            if (words.length > 1) {
                // Last word also participates if exists
                initialsBuilder.append(Character.toUpperCase(words[words.length - 1].charAt(0)));
            }
            setInitials(initialsBuilder.toString());
        }
    }

    /**
     * Sets the given text as initials, dropping non-ASCII characters and uppercasing it.
     * @param initials null will erase the text
     */
    public void setInitials(String initials) {
        if (initials != null) {
            // Remove all non-ASCII chars and uppercase
            ((AppCompatTextView) initialsText).setText(initials.replaceAll("[^\\u0000-\\u007F]", "").toUpperCase());
        } else {
            ((AppCompatTextView) initialsText).setText("");
        }
    }
}
