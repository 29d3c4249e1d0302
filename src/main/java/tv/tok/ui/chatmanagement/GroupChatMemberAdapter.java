/*
 * Renders group chat members read from a cursor and keeps the row count in step with that cursor
 * through a registered DataSetObserver. swapCursor detaches the observer from the old cursor and
 * attaches it to the new one. The observer's callbacks flip hasData and redraw the list.
 * onBindViewHolder turns each cursor row into a GroupChatMember via ChatManager and shows that
 * member's avatar and name.
 */
package tv.tok.ui.chatmanagement;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.GroupChatMember;
import tv.tok.user.User;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class GroupChatMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Cursor cursor;
    /**
     * True while the current cursor can be read; getItemCount checks this flag rather than only
     * testing for null.
     */
    private boolean hasData;
    /**
     * A single observer instance is reused, so it can be unregistered from the exact cursor it was
     * registered with.
     */
    private final CursorObserver observer = new CursorObserver();

    private class CursorObserver extends DataSetObserver {

        CursorObserver() {
            super();
        }

        @Override
        public void onChanged() {
            super.onChanged();
            // A content change makes the cursor readable again, so the row count is turned back
            // on.
            hasData = true;
            GroupChatMemberAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // After invalidation the cursor must not be read, so the list shows zero rows until
            // the next change or swap.
            hasData = false;
            GroupChatMemberAdapter.this.notifyDataSetChanged();
        }
    }

    public void swapCursor(Cursor cursor) {
        // Unregistering first stops the previous cursor from still refreshing this adapter. The
        // previous cursor is not closed here.
        if (this.cursor != null) {
            this.cursor.unregisterDataSetObserver(observer);
            this.cursor = null;
        }
        this.cursor = cursor;
        if (this.cursor != null) {
            hasData = true;
            this.cursor.registerDataSetObserver(observer);
        }
        else {
            hasData = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, after onInvalidated this returns 0 even though the cursor field is still
        // set.
        return hasData ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        return new MemberViewHolder(inflater.inflate(
                R.layout.toktv_activity_groupchat_options__item_member, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only reached for positions below getItemCount, which is 0 whenever hasData is false.
        cursor.moveToPosition(position);
        GroupChatMember chatMember = ChatManager.memberFromCursor(cursor);
        MemberViewHolder viewHolder = (MemberViewHolder) holder;
        User user = chatMember.getUser();
        viewHolder.avatar.setUser(user);
        viewHolder.displayName.setUser(user);
    }

    private class MemberViewHolder extends RecyclerView.ViewHolder {
        AvatarView avatar;
        UserDisplayNameView displayName;

        MemberViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) itemView.findViewById(R.id.toktv_displayname);
        }
    }
}
