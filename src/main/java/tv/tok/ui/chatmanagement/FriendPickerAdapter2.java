/*
 * Lists users from a cursor in the new-chat friend row layout and forwards a tap on a row to an
 * OnFriendClickListener. changeCursor swaps the data, and onBindViewHolder positions the cursor on
 * each row. It then converts the row with UserManager.userFromCursor and binds the avatar, name
 * and click handler.
 */
package tv.tok.ui.chatmanagement;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class FriendPickerAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May stay null; taps then do nothing.
     */
    private OnFriendClickListener listener;

    public void setListener(OnFriendClickListener listener) {
        this.listener = listener;
    }

    private Cursor cursor;

    /**
     * Each swap calls notifyDataSetChanged, so all rows are rebound. The old cursor is not closed
     * here.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Gives zero rows while no cursor is set.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row layout, so every holder can be cast to FriendPickerViewHolder.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        return new FriendPickerViewHolder(inflater.inflate(R.layout.toktv_activity_newchat__item_friend,
                parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendPickerViewHolder viewHolder = (FriendPickerViewHolder) holder;
        // userFromCursor reads whatever row the cursor points at, so this move must come first.
        cursor.moveToPosition(position);
        final User user = UserManager.userFromCursor(cursor);
        // Rows that cannot be read keep their slot in the count but take no space on screen.
        if (user == null) {
            viewHolder.rootView.setVisibility(View.GONE);
            return;
        }
        // A recycled holder may still be hidden from an earlier null row.
        viewHolder.rootView.setVisibility(View.VISIBLE);
        // A divider separates each row from the one above, so the top row at position 0 has none.
        if (position > 0) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.divider.setVisibility(View.GONE);
        }
        viewHolder.avatar.setUser(user);
        viewHolder.displayName.setUser(user);
        // A new listener is created on each bind. This ties the click to this bind's user rather
        // than to the holder's earlier content.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFriendClick(user);
                }
            }
        });
    }

    public interface OnFriendClickListener {
        void onFriendClick(User user);
    }

    private class FriendPickerViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View divider;
        private AvatarView avatar;
        private UserDisplayNameView displayName;

        private FriendPickerViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            divider = (View) rootView.findViewById(R.id.toktv_divider);
            avatar = (AvatarView) rootView.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) rootView.findViewById(R.id.toktv_displayname);
        }
    }
}
