/*
 * Holds the fixed, ordered emoji list built once when the class loads; each entry keeps one code
 * point as its UTF-16 string.
 */
package tv.tok.emojicon.emoji;

/**
 * One emoji of the picker. Emoji are plain Unicode text, so the emoji is its code point as a
 * String.
 */
public class Emojicon {
    /**
     * Smileys (U+1F600..U+1F64F) followed by gestures, hearts and sport symbols.
     */
    public static final Emojicon[] ALL;

    static {
        int[] extra = {0x1F44D, 0x1F44E, 0x1F44F, 0x1F64C, 0x1F4AA, 0x2764, 0x1F494, 0x1F525, 0x1F389, 0x1F3C6, 0x26BD, 0x1F3C0, 0x1F3BE, 0x1F3C8, 0x1F4FA, 0x1F3A4};
        // 0x50 is 80 consecutive smileys from U+1F600, plus the 16 extra code points, for 96
        // entries. Picker positions index this array directly.
        ALL = new Emojicon[0x50 + extra.length];
        for (int i = 0; i < 0x50; i++) ALL[i] = new Emojicon(0x1F600 + i);
        for (int i = 0; i < extra.length; i++) ALL[0x50 + i] = new Emojicon(extra[i]);
    }

    private final String emoji;

    public Emojicon(int codePoint) {
        // Code points above U+FFFF become two chars, so smileys have length 2 while U+2764 has
        // length 1.
        emoji = new String(Character.toChars(codePoint));
    }

    public CharSequence getEmoji() {
        return emoji;
    }
}
