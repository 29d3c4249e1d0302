/*
 * Gives each emoji code point in a text its own AbsoluteSizeSpan of the given pixel size and
 * leaves the characters unchanged. Both public methods share span; replaceEmojicons first strips
 * the spans it made before.
 */
package tv.tok.emojicon;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Editable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Emoji stay Unicode text; these methods only give each emoji character the emojicon size.
 */
public class EmojiconSpanner {

    private static class EmojiconSpan extends AbsoluteSizeSpan {
        EmojiconSpan(int size) {
            super(size);
        }
    }

    /**
     * Adds spans without removing any, which suits a builder that has no emojicon spans yet.
     */
    public static void applyEmojicons(Context context, SpannableStringBuilder text, int size) {
        span(text, size);
    }

    /**
     * Earlier emojicon spans are dropped first, so edits never stack spans on the same text.
     */
    public static void replaceEmojicons(Context context, Editable text, int size) {
        // Only spans of the private EmojiconSpan type are removed, so size spans set by other code
        // survive.
        for (EmojiconSpan old : text.getSpans(0, text.length(), EmojiconSpan.class)) {
            text.removeSpan(old);
        }
        span(text, size);
    }

    private static void span(Spannable text, int size) {
        // A size of zero or less adds nothing; in replaceEmojicons the old spans are still gone.
        if (size <= 0) return;
        int i = 0;
        while (i < text.length()) {
            // Walks by code point, so a surrogate pair gets one span over both chars; U+1F600 has
            // n = 2, U+2764 has n = 1.
            int cp = Character.codePointAt(text, i);
            int n = Character.charCount(cp);
            if (isEmoji(cp)) {
                text.setSpan(new EmojiconSpan(size), i, i + n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += n;
        }
    }

    private static boolean isEmoji(int cp) {
        // Counts every code point from U+1F000 upward and the block U+2600..U+27BF, so U+2764 and
        // U+26BD from the picker list both match.
        return cp >= 0x1F000 || (cp >= 0x2600 && cp <= 0x27BF);
    }
}
