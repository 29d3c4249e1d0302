/*
 * Tints the top-level items of a menu. Each item icon is replaced by a tinted wrapper, and an
 * action view holding an expand_activities_button with an image child has that image tinted too.
 * Items inside submenus are not visited.
 */
package tv.tok.util;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import tv.tok.R;

public class MenuTinter {

  public static void tintMenu(Menu menu, int color) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      tintIcon(color, item);
      tintActionView(color, item);
    }
  }

  private static void tintIcon(int color, MenuItem item) {
    Drawable icon = item.getIcon();
    if (icon != null) {
      item.setIcon(TintUtils.tintDrawable(icon, color));
    }
  }

  private static void tintActionView(int color, MenuItem item) {
    if (item.getActionView() != null) {
      // Either lookup may return null, in which case the item's action view is left untouched.
      View actionButton = item.getActionView().findViewById(R.id.expand_activities_button);
      if (actionButton != null) {
        ImageView actionImage = (ImageView)actionButton.findViewById(R.id.image);
        if (actionImage != null) {
          actionImage.setImageDrawable(TintUtils.tintDrawable(actionImage.getDrawable(), color));
        }
      }
    }
  }

}
