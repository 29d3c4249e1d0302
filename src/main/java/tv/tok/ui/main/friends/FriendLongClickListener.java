/*
 * Handles a long press on a friend row. When the bound user may be removed, it shows a one-item
 * dialog titled with the user's long display name, and RemoveDialogClickListener passes that
 * choice on to the adapter's listener.
 */
package tv.tok.ui.main.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import tv.tok.R;

class FriendLongClickListener implements View.OnLongClickListener {

  final FriendsAdapter.FriendViewHolder holder;

  FriendLongClickListener(FriendsAdapter.FriendViewHolder holder, FriendsAdapter adapter) {
    this.holder = holder;
  }

  @Override
  public boolean onLongClick(View v) {
    // Returning false leaves the press unconsumed, so rows the adapter marked as not removable get
    // no dialog.
    if (!holder.canRemove)
      return false;

    Context context = v.getContext();

    // RemoveDialogClickListener treats index 0 of this array as the remove choice.
    String[] itemTitles = new String[] { context.getString(R.string.toktv_action_remove) };

    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
    builder.setTitle(holder.user.getDisplayNameLong());
    builder.setItems(itemTitles, new RemoveDialogClickListener(this));
    // A failure while showing the dialog is only printed, and the press still counts as handled.
    try {
      builder.show();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return true;
  }
}
