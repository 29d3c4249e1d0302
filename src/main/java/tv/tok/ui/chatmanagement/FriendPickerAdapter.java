/*
 * Shows friends from a cursor as list rows and reports a tapped friend to one listener.
 * changeCursor supplies the rows, and getItemCount reads the cursor's count. onBindViewHolder
 * moves the cursor to each position, builds a User with UserManager, fills in the avatar and name,
 * and wires the row's click to the listener.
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

class FriendPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Optional receiver of taps; when it is null, clicks are ignored.
     */
    private FriendPickerListener listener;

    public void setListener(FriendPickerListener listener) {
        this.listener = listener;
    }

    private Cursor cursor;

    /**
     * Replaces the row source and redraws every row. The previous cursor is not closed here, so
     * its lifetime stays with the caller.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor yields an empty list, so the adapter can be attached before any data
        // arrives.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        return new FriendViewHolder(inflater.inflate(R.layout.toktv_activity_newchat__item_friend,
                parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendViewHolder viewHolder = (FriendViewHolder) holder;
        // userFromCursor reads the cursor's current row, so the cursor must be moved to this
        // position before reading.
        cursor.moveToPosition(position);
        final User user = UserManager.userFromCursor(cursor);
        // A row that cannot be turned into a User still counts in getItemCount. It is collapsed
        // with GONE rather than removed.
        if (user == null) {
            viewHolder.rootView.setVisibility(View.GONE);
            return;
        }
        // Holders are recycled, so a GONE left by an earlier null row must be undone here.
        viewHolder.rootView.setVisibility(View.VISIBLE);
        // Only the first row has no divider above it; for example, position 0 hides it and
        // position 3 shows it.
        if (position > 0) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.divider.setVisibility(View.GONE);
        }
        viewHolder.avatar.setUser(user);
        viewHolder.displayName.setUser(user);
        // The handler uses the final user captured in this bind, so a recycled holder reports the
        // user it currently shows.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFriendSelected(user);
                }
            }
        });
    }

    public interface FriendPickerListener {
        void onFriendSelected(User user);
    }

    private class FriendViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View divider;
        private AvatarView avatar;
        private UserDisplayNameView displayName;

        private FriendViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            divider = (View) rootView.findViewById(R.id.toktv_divider);
            avatar = (AvatarView) rootView.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) rootView.findViewById(R.id.toktv_displayname);
        }
    }
}
