/*
 * Version-aware wrappers for reading colors, drawables and locales, plus helpers that read one
 * attribute from a style resource. Each SDK check uses the theme-aware or list-based API where the
 * running platform has it, and the deprecated call on older versions.
 */
package tv.tok.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.Locale;

public class ResourceCompat {

  @SuppressWarnings("deprecation")
  public static int getColorCompat(Context context, int colorResId) {
    Resources resources = context.getResources();
    int color;
    // From Android M the color is resolved against the context theme; older versions ignore the
    // theme.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      color = resources.getColor(colorResId, context.getTheme());
    }
    else {
      color = resources.getColor(colorResId);
    }
    return color;
  }

  @SuppressWarnings("deprecation")
  public static Drawable getDrawableCompat(Context context, int drawableResId) {
    Resources resources = context.getResources();
    Drawable drawable;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      drawable = resources.getDrawable(drawableResId, context.getTheme());
    }
    else {
      drawable = resources.getDrawable(drawableResId);
    }
    return drawable;
  }

  @SuppressWarnings("deprecation")
  public static Locale getLocale(Configuration configuration) {
    Locale locale;
    // From Android N a configuration holds a locale list, and its first entry is the primary
    // locale that the single locale field gave before.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      locale = configuration.getLocales().get(0);
    }
    else {
      locale = configuration.locale;
    }
    return locale;
  }

  public static void setLocale(Configuration configuration, Locale locale) {
    configuration.setLocale(locale);
  }

  /**
   * Each attribute helper passes a one-element attr array, so the value sits at index 0. The
   * TypedArray is recycled after the single read and must not be used afterwards.
   */
  public static boolean hasAttr(Context context, int styleResId, int attr) {
    TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {attr});
    boolean hasIt = a.hasValue(0);
    a.recycle();
    return hasIt;
  }

  public static int getIntAttr(Context context, int styleResId, int attr, int defValue) {
    TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {attr});
    // When the style does not define attr, defValue is returned; getStringAttr and getDrawableAttr
    // return null instead.
    int val = a.getInteger(0, defValue);
    a.recycle();
    return val;
  }

  public static String getStringAttr(Context context, int styleResId, int attr) {
    TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {attr});
    String val = a.getString(0);
    a.recycle();
    return val;
  }

  public static float getDimensionAttr(Context context, int styleResId, int attr, float defValue) {
    TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {attr});
    float val = a.getDimension(0, defValue);
    a.recycle();
    return val;
  }

  public static int getColorAttr(Context context, int styleResId, int attr, int defValue) {
    TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {attr});
    int val = a.getColor(0, defValue);
    a.recycle();
    return val;
  }

  public static Drawable getDrawableAttr(Context context, int styleResId, int attr) {
    TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {attr});
    Drawable val = a.getDrawable(0);
    a.recycle();
    return val;
  }

}
