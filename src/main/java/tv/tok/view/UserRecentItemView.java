/*
 * Entry of a user in the recent list bar that shows avatar, name and an unread badge, and can
 * unfold call and chat buttons. The badge follows the private chat with the user through a
 * ChatManager update listener. That listener is registered only while the view is attached to a
 * window and is moved whenever the user changes, so the view is not left registered after it
 * leaves the screen. Clicks and badge changes go to a single NoOpUserItemListener, which may be
 * null.
 */
package tv.tok.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.user.User;

/**
 * A user in the recent list bar: avatar, name and the unread badge of the private chat with the
 * user. A tap can unfold call and chat actions beside the avatar.
 */
public class UserRecentItemView extends FrameLayout implements RecentListBar.RecentItem, ChatManager.ChatUpdateListener {

    /**
     * Listener with no-op defaults; a long click is left unconsumed.
     */
    public static class NoOpUserItemListener {
        public void onClicked() {
        }

        public boolean onLongClick2() {
            return false;
        }

        public void onCall() {
        }

        public void onChat() {
        }

        public void onBadgeValueChanged(int count) {
        }
    }

    public interface WidthListener {
        void onWidthChanged(int width);
    }

    private final AvatarView avatarView;
    private final UserDisplayNameView nameView;
    private final android.widget.TextView badgeView;
    private final View actionsView;
    private NoOpUserItemListener listener;
    private User user;
    /**
     * The chat whose key this view is currently registered under; it is null while not watching.
     */
    private Chat chat;
    /**
     * Starts as CONNECTED, so the avatar is fully opaque until setStatus says otherwise.
     */
    private RecentListBar.UserStatus status = RecentListBar.UserStatus.CONNECTED;
    /**
     * Last count shown; setBadgeValue compares against it to skip repeated values.
     */
    private int badgeValue;
    /**
     * Follows the window attach state and decides whether setUser starts watching a chat.
     */
    private boolean attached;

    public UserRecentItemView(Context context) {
        super(context);
        // Lets the avatar, which is scaled to 1.15 when highlighted, draw past the frame's bounds.
        setClipChildren(false);
        LayoutInflater.from(context).inflate(R.layout.toktv_view_recentlistbar_user, this, true);
        avatarView = (AvatarView) findViewById(R.id.toktv_recentlistbar_item_avatar);
        nameView = (UserDisplayNameView) findViewById(R.id.toktv_recentlistbar_item_name);
        badgeView = (android.widget.TextView) findViewById(R.id.toktv_recentlistbar_item_badge);
        actionsView = findViewById(R.id.toktv_recentlistbar_item_actions);
        View itemView = findViewById(R.id.toktv_recentlistbar_item_view);
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClicked();
            }
        });
        itemView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener, false is returned, so the long click is not consumed.
                return listener != null && listener.onLongClick2();
            }
        });
        findViewById(R.id.toktv_recentlistbar_item_call).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCall();
            }
        });
        findViewById(R.id.toktv_recentlistbar_item_chat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onChat();
            }
        });
    }

    public void setListener(NoOpUserItemListener listener) {
        this.listener = listener;
    }

    /**
     * The badge follows the private chat with the user, watched only while attached.
     */
    public void setUser(User user) {
        // The listener is removed under the old user's chat key before the user is replaced,
        // because unwatchChat relies on the chat found for the old user.
        if (attached) unwatchChat();
        this.user = user;
        avatarView.setUser(user);
        nameView.setUser(user);
        if (attached) watchChat();
        else setBadgeValue(0);
    }

    public User getUser() {
        return user;
    }

    public void setFallbackPicture(int resId) {
        avatarView.setFallbackPicture(resId);
    }

    public void setFallbackDisplayName(String name) {
        nameView.setFallbackDisplayName(name);
    }

    public void setHighlighted(boolean highlighted) {
        // The avatar is enlarged by 15% while its actions are unfolded, and shown at normal size
        // otherwise.
        avatarView.setScaleX(highlighted ? 1.15f : 1f);
        avatarView.setScaleY(highlighted ? 1.15f : 1f);
    }

    /**
     * A user still waiting to join the call is shown dimmed.
     */
    public void setStatus(RecentListBar.UserStatus status) {
        this.status = status;
        avatarView.setAlpha(RecentListBar.UserStatus.WAITING.equals(status) ? 0.4f : 1f);
    }

    public RecentListBar.UserStatus getStatus() {
        return status;
    }

    public int getBadgeValue() {
        return badgeValue;
    }

    public boolean isActionsVisible() {
        return actionsView.getVisibility() == VISIBLE;
    }

    /**
     * The new width is reported once the unfolded actions are laid out.
     */
    public void showActions(final WidthListener widthListener) {
        // The listener is added before the visibility change so that the layout pass caused by
        // unfolding is the one reported; it removes itself so that it reports only once.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                removeOnLayoutChangeListener(this);
                if (widthListener != null) widthListener.onWidthChanged(right - left);
            }
        });
        actionsView.setVisibility(VISIBLE);
        setHighlighted(true);
    }

    public void hideActions() {
        actionsView.setVisibility(GONE);
        setHighlighted(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Registration follows the window attach state, so an item scrolled off and then back on
        // registers again.
        watchChat();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        unwatchChat();
    }

    @Override
    public void onChatUpdated(Chat chat) {
        // A null chat shows 0, which hides the badge.
        setBadgeValue(chat != null ? chat.getUnreadCount() : 0);
    }

    private void watchChat() {
        // With no user there is no chat; the call to onChatUpdated then still resets the badge to
        // 0.
        chat = user != null ? ChatManager.getPrivateChat(getContext(), user, false) : null;
        if (chat != null) ChatManager.addChatUpdateListener(chat.getKey(), this);
        // Called at once, so the badge shows the current count without waiting for the next chat
        // update.
        onChatUpdated(chat);
    }

    private void unwatchChat() {
        if (chat != null) ChatManager.removeChatUpdateListener(chat.getKey(), this);
        chat = null;
    }

    private void setBadgeValue(int value) {
        // Equal values return early, so the listener hears only real changes; a first value of 0
        // matches the initial field and leaves the badge view as the layout set it.
        if (value == badgeValue) return;
        badgeValue = value;
        badgeView.setText(value > 0 ? String.valueOf(value) : "");
        // INVISIBLE rather than GONE keeps the badge's space in the layout, so the item does not
        // change size as the count comes and goes.
        badgeView.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
        if (listener != null) listener.onBadgeValueChanged(value);
    }
}
