/*
 * Lightens an ARGB color by scaling each RGB channel while keeping alpha unchanged.
 */
package tv.tok.util;

import android.graphics.Color;

public class ColorUtils {

  public static int lighten(int color, double fraction) {
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);
    red = adjustChannel(red, fraction);
    green = adjustChannel(green, fraction);
    blue = adjustChannel(blue, fraction);
    int alpha = Color.alpha(color);
    return Color.argb(alpha, red, green, blue);
  }

  private static int adjustChannel(int raw, double fraction) {
    // Multiplies the channel by (1 + fraction), caps it at 255 and truncates it: with 0.5, a value
    // of 100 gives 150 and 200 gives 255.
    int color = (int)Math.min(raw + (raw * fraction), 255);
    return color;
  }

}
