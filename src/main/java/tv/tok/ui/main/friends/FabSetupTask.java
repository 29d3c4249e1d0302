/*
 * A runnable given to the toolbar controller that wires the shared floating action button for the
 * friends screen: it attaches the add-friends click listener and pins the button to the bottom-end
 * corner.
 */
package tv.tok.ui.main.friends;

import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;

class FabSetupTask implements Runnable {

  final FriendsFragment fragment;

  FabSetupTask(FriendsFragment fragment) {
    this.fragment = fragment;
  }

  public void run() {
    fragment.fab.setOnClickListener(new FabClickListener(this));
    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fragment.fab.getLayoutParams();
    // Clearing the anchor makes the coordinator place the button by its own gravity instead of
    // relative to another view.
    params.setAnchorId(View.NO_ID);
    params.gravity = Gravity.END | Gravity.BOTTOM;
    params.anchorGravity = Gravity.END | Gravity.BOTTOM;
    fragment.fab.setLayoutParams(params);
  }
}
