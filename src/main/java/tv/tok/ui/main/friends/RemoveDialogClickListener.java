/*
 * Passes the long-press dialog's choice to the adapter's listener. Item 0, the only entry, asks
 * the fragment to confirm removal of the row's user.
 */
package tv.tok.ui.main.friends;

import android.content.DialogInterface;

class RemoveDialogClickListener implements DialogInterface.OnClickListener {

  final FriendLongClickListener listener;

  RemoveDialogClickListener(FriendLongClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // With no listener set, the choice is silently dropped.
    if (listener.holder.getAdapter().listener != null) {
      if (which == 0) {
        listener.holder.getAdapter().listener.confirmRemove(listener.holder.user);
      }
    }
  }
}
