/*
 * Shows friends from a cursor as selectable rows and keeps the chosen users in an in-memory list.
 * On a tap, the adapter asks the SelectionCallback whether to select or deselect the user. When
 * the callback approves, it updates the list and the row's indicator in place. addSelected and
 * removeSelected let other code change the selection and redraw. Membership checks use
 * List.contains, so they rely on User.equals.
 */
package tv.tok.ui.chatmanagement;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class GroupMemberSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The selection survives cursor swaps, because changeCursor does not clear it.
     */
    private final List<User> selectedUsers = new ArrayList<>();

    /**
     * Each method returns whether the tap should take effect; false leaves the selection
     * unchanged.
     */
    public interface SelectionCallback {
        boolean shouldSelect(User user);

        boolean shouldDeselect(User user);
    }

    /**
     * With no callback set, taps never change the selection.
     */
    private SelectionCallback callback;

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    private Cursor cursor;

    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * A user who is already present is added again. List.remove then drops only one occurrence per
     * call.
     */
    void addSelected(User user) {
        selectedUsers.add(user);
        notifyDataSetChanged();
    }

    void removeSelected(User user) {
        selectedUsers.remove(user);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No cursor means no rows.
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
        return new SelectableViewHolder(
                inflater.inflate(R.layout.toktv_activity_newgroupchat_members__item_friend, parent,
                        false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SelectableViewHolder viewHolder = (SelectableViewHolder) holder;
        cursor.moveToPosition(position);
        // Rows that yield no User are hidden but still counted.
        final User user = UserManager.userFromCursor(cursor);
        if (user == null) {
            viewHolder.rootView.setVisibility(View.GONE);
            return;
        }
        // Undoes a GONE left on this recycled holder by an earlier bind.
        viewHolder.rootView.setVisibility(View.VISIBLE);
        if (position > 0) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.divider.setVisibility(View.GONE);
        }
        viewHolder.avatar.setUser(user);
        viewHolder.displayName.setUser(user);
        // Set on every bind, because a recycled holder still shows the indicator state of its
        // previous row.
        viewHolder.selectedIndicator.setVisibility(selectedUsers.contains(user) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decides from the list's state at tap time rather than at bind time, so changes
                // made through addSelected or removeSelected are respected.
                if (selectedUsers.contains(user)) {
                    boolean deselect = callback != null && callback.shouldDeselect(user);
                    if (deselect) {
                        selectedUsers.remove(user);
                        // Only this row changes, so the indicator is updated directly rather than
                        // through notifyDataSetChanged.
                        viewHolder.selectedIndicator.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // check callback approves
                    boolean select = callback != null && callback.shouldSelect(user);
                    if (select) {
                        selectedUsers.add(user);
                        viewHolder.selectedIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private class SelectableViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View divider;
        private AvatarView avatar;
        private UserDisplayNameView displayName;
        private View selectedIndicator;

        private SelectableViewHolder(View view) {
            super(view);
            rootView = view;
            divider = (View) rootView.findViewById(R.id.toktv_divider);
            avatar = (AvatarView) rootView.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) rootView.findViewById(R.id.toktv_displayname);
            selectedIndicator = rootView.findViewById(R.id.toktv_selected);

            // INVISIBLE keeps the indicator's space, so row content does not shift when it
            // toggles.
            selectedIndicator.setVisibility(View.INVISIBLE);
        }
    };
}
