/*
 * Picks a stable display-name color for each user by hashing their JID into a palette loaded from
 * resources.
 */
package tv.tok.ui.vfc;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.zip.CRC32;

import tv.tok.R;
import tv.tok.user.User;

class NameColorPicker {

    private static int[] paletteColors;

    static int colorForUser(Context context, @NonNull User user) {
        if (paletteColors == null) {
            paletteColors = context.getResources().getIntArray(R.array.toktv_vfc_display_name_fg_palette);
        }
        int paletteIndex = 0;

        try {
            CRC32 crc = new CRC32();
            crc.update(user.getJidWithoutResource().getBytes("UTF-8"));
            // CRC32 of the UTF-8 JID modulo the palette size gives the same index every time; if
            // an exception is thrown, index 0 is used.
            paletteIndex = (int) (crc.getValue() % paletteColors.length);
        } catch (Exception ignored) {}

        return paletteColors[paletteIndex];
    }
}
