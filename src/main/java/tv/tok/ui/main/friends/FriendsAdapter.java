/*
 * Binds a cursor of users to RecyclerView rows that are grouped into sections. Each bind reads the
 * user at the position and looks at the previous row to decide whether a section header starts. It
 * then works out the row's permissions (chat, call, add to call, remove) from friend status,
 * capabilities and the current conference. Those flags are stored on the view holder, where the
 * button handlers and the long-press listener check them before forwarding to the FriendsListener.
 * swapCursor replaces the whole data set and redraws every row.
 */
package tv.tok.ui.main.friends;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.conference.ConferenceManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * This is null before the first load and after a reset, and getItemCount then reports zero, so
   * no bind reads it.
   */
  private Cursor cursor;

  /**
   * Callbacks that the row buttons and the remove dialog forward to.
   */
  public interface FriendsListener {

    void openChat(User user);

    void startCall(User user);

    void confirmRemove(User user);
  }

  FriendsListener listener;

  public void setListener(FriendsListener listener) {
    this.listener = listener;
  }

  public void swapCursor(Cursor cursor) {
    this.cursor = cursor;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return cursor != null ? cursor.getCount() : 0;
  }

  @Override
  public int getItemViewType(int position) {
    // There is only one row layout, and each row shows or hides its own header and divider.
    return 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new FriendViewHolder(LayoutInflater
      .from(parent.getContext())
      .inflate(R.layout.toktv_activity_main_fragment_friends__item_friend, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    FriendViewHolder holder = (FriendViewHolder) viewHolder;
    // Moving the shared cursor means each bind must read its user before the cursor is moved again
    // below.
    cursor.moveToPosition(position);
    User user = UserManager.userFromCursor(cursor);
    // A row the cursor cannot turn into a user is hidden, not dropped, so positions still match
    // the cursor.
    if (user == null)  {
      holder.itemRoot.setVisibility(View.GONE);
      return;
    }
    holder.user = user;
    holder.itemRoot.setVisibility(View.VISIBLE);

    User prevUser = null;
    if (position > 0) {
      // The cursor is left on the previous row, and the next bind positions it again.
      cursor.moveToPrevious();
      prevUser = UserManager.userFromCursor(cursor);
    }
    // A header starts when there is no previous user, or when friend status or online state
    // differs from the previous row. For example, a previous row that is BOTH and online followed
    // by one that is BOTH and offline starts an "away" section. This relies on the fragment's sort
    // by status, then online state.
    boolean startSection = prevUser == null || prevUser.getFriendStatus() != user.getFriendStatus()
      || prevUser.isFriendOnline() != user.isFriendOnline();
    if (startSection) {
      holder.sectionContainer.setVisibility(View.VISIBLE);
      // The line above a header is dropped only for the very first row.
      if (position > 0)
        holder.sectionDivider.setVisibility(View.VISIBLE);
      else
        holder.sectionDivider.setVisibility(View.GONE);
      holder.divider.setVisibility(View.GONE);
      // Mutual friends are labelled available or away by online state, and every other status is
      // labelled pending.
      if (user.getFriendStatus() == User.FriendStatus.BOTH) {
        if (user.isFriendOnline())
          holder.sectionTitle.setText(R.string.toktv_friend_status_available);
        else
          holder.sectionTitle.setText(R.string.toktv_friend_status_away);
      } else
        holder.sectionTitle.setText(R.string.toktv_friend_status_pending);
    } else {
      holder.sectionContainer.setVisibility(View.GONE);
      holder.divider.setVisibility(View.VISIBLE);
    }

    boolean canChat = false;
    boolean canCall = false;
    boolean canAddToCall = false;
    boolean canRemove = false;
    if (user.getFriendStatus() == User.FriendStatus.BOTH) {
      canChat = true;
      canCall = AppConfig.talkSupported && user.hasCapability(User.Capability.TALK);
      // During a conference a direct call is replaced by add-to-call. Only the owner is offered
      // it, only for users not yet invited, and only while fewer than three are invited: two
      // invited allows it, three does not.
      if (ConferenceManager.isInConference()) {
        canCall = false;
        List<User> inConference = new ArrayList<>();
        Collections.addAll(inConference, ConferenceManager.getInvitedUsers());
        if (ConferenceManager.isOwner() && !inConference.contains(user) && inConference.size() < 3)
          canAddToCall = AppConfig.talkSupported && user.hasCapability(User.Capability.TALK);
      }
      // Only mutual friends can be removed, and never those with the PERMANENT capability.
      canRemove = !user.hasCapability(User.Capability.PERMANENT);
    }
    holder.canChat = canChat;
    holder.canCall = canCall;
    holder.canAddToCall = canAddToCall;
    holder.canRemove = canRemove;

    holder.avatar.setUser(user);
    holder.displayName.setUser(user);
    // INVISIBLE keeps the space of a hidden button, so the layout of the row stays the same.
    holder.chatButton.setVisibility(canChat ? View.VISIBLE : View.INVISIBLE);
    holder.callButton.setVisibility(canCall ? View.VISIBLE : View.INVISIBLE);
    holder.addToCallButton.setVisibility(canAddToCall ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Holds the row's views together with the user and the flags from the latest bind, and the click
   * handlers read these when the click happens.
   */
  class FriendViewHolder extends RecyclerView.ViewHolder {

    User user;

    boolean canChat;
    boolean canCall;
    boolean canAddToCall;
    boolean canRemove;

    View itemRoot;
    View sectionContainer;
    View sectionDivider;
    TextView sectionTitle;
    View divider;
    AvatarView avatar;
    UserDisplayNameView displayName;
    View callButton;
    View addToCallButton;
    View chatButton;

    FriendViewHolder(View itemView) {
      super(itemView);
      itemRoot = itemView;
      sectionContainer = itemView.findViewById(R.id.toktv_section_container);
      sectionDivider = itemView.findViewById(R.id.toktv_section_divider);
      sectionTitle = (TextView) itemView.findViewById(R.id.toktv_section_title);
      divider = itemView.findViewById(R.id.toktv_divider);
      avatar = (AvatarView) itemView.findViewById(R.id.toktv_avatar);
      displayName = (UserDisplayNameView) itemView.findViewById(R.id.toktv_displayname);
      chatButton = itemView.findViewById(R.id.toktv_action_chat);
      callButton = itemView.findViewById(R.id.toktv_action_call);
      addToCallButton = itemView.findViewById(R.id.toktv_action_addtocall);
      chatButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Both a listener and the current flag are required, so an unset or stale row forwards
          // nothing.
          if (listener != null && canChat)
            listener.openChat(user);
        }
      });
      callButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null && canCall)
            listener.startCall(user);
        }
      });
      addToCallButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Adding to a call goes through the same startCall callback as a direct call.
          if (listener != null && canAddToCall)
            listener.startCall(user);
        }
      });
      itemView.setOnLongClickListener(new FriendLongClickListener(this, FriendsAdapter.this));
    }

    /**
     * Lets RemoveDialogClickListener reach the adapter's listener from a holder.
     */
    FriendsAdapter getAdapter() {
      return FriendsAdapter.this;
    }
  }
}
