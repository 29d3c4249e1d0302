/*
 * Tints a drawable with one color and returns the wrapper that carries the tint, which callers
 * must use in place of the original.
 */
package tv.tok.util;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class TintUtils {

  public static Drawable tintDrawable(Drawable drawable, int color) {
    Drawable wrapper = DrawableCompat.wrap(drawable);
    // mutate keeps the tint from reaching other drawables loaded from the same resource.
    drawable.mutate();
    DrawableCompat.setTint(wrapper, color);
    return wrapper;
  }

}
