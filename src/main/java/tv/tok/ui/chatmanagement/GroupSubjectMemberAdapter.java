/*
 * Shows a fixed list of users, each as an avatar and display name, in the group subject screen's
 * member row layout. setMembers copies the given users into a list the adapter owns and redraws.
 * Binding reads from that list by position.
 */
package tv.tok.ui.chatmanagement;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class GroupSubjectMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list: later changes to the caller's list do not reach the adapter until
     * setMembers is called again.
     */
    private final List<User> members = new ArrayList<>();

    public void setMembers(List<User> members) {
        // The list is cleared first, so a null argument empties it instead of keeping the old
        // members.
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        return new GroupSubjectViewHolder(inflater.inflate(R.layout.toktv_activity_newgroupchat_subject__item_member,
                parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions come from getItemCount, so they stay within the bounds of members.
        User user = members.get(position);
        GroupSubjectViewHolder viewHolder = (GroupSubjectViewHolder)holder;
        viewHolder.avatar.setUser(user);
        viewHolder.displayName.setUser(user);
    }

    private class GroupSubjectViewHolder extends RecyclerView.ViewHolder {
        private AvatarView avatar;
        private UserDisplayNameView displayName;

        private GroupSubjectViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) itemView.findViewById(R.id.toktv_displayname);
        }
    }
};
