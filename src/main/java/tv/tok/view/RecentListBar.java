/*
 * Horizontal bar that shows a "me" avatar, an optional call section of invited users, and a list
 * of recent users, chats and group chats, kept in step with RecentManager, ChatManager unread
 * counts and ChatHistoryRestoreStatus while attached to a window. RecentManager pushes arrays into
 * onRecentsChanged, and refreshRecents reconciles the recents section's child views against them
 * by tag. updateBadgeTotal then recomputes the chats badge as the global unread count minus each
 * visible item's own badge. setRegistration drives the "me" item and the loading flag; while
 * loading, the recents list is emptied and the badge shows nothing. setCall must come before
 * addInvite, which does nothing without a call, and clearCall removes invite views and shows
 * hidden recents again.
 */
package tv.tok.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvAuthHandler;
import tv.tok.avatar.RecentChat;
import tv.tok.avatar.RecentGroupChat;
import tv.tok.avatar.RecentManager;
import tv.tok.avatar.RecentUser;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.onboarding.OnboardingState;
import tv.tok.user.User;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.xmpp.ChatHistoryRestoreStatus;

public class RecentListBar extends FrameLayout implements RecentManager.RecentsListener, ChatHistoryRestoreStatus.ProgressListener {

    public enum RegistrationStatus {
        REGISTERED, REGISTERING, NOT_REGISTERED
    }

    public enum UserStatus {
        WAITING, CONNECTED
    }

    private enum CallType {
        OWNED, INVITED
    }

    private HorizontalScrollView scroller;
    private android.widget.TextView callTitle;
    private LinearLayout callSection;
    private LinearLayout recentsSection;
    private UserRecentItemView meItem;
    /**
     * User item whose action panel onItemClicked opened, or null; onItemClicked and clearCall null
     * it when they hide its actions, while collapseHighlighted hides them but keeps the reference.
     */
    private UserRecentItemView highlightedItem;
    private View chatsButton;
    private View friendsButton;
    private android.widget.TextView chatsBadge;
    /**
     * Gates what a click or long-press on the "me" item does; set only by setRegistration,
     * starting as NOT_REGISTERED.
     */
    private RegistrationStatus registrationStatus;
    private User user;

    /**
     * Users currently shown in the call section, used by addInvite to reject duplicates and by the
     * invite click handler to check the invite is still live; emptied by clearCall.
     */
    private final List<User> invitedUsers = new ArrayList<>();

    /**
     * Latest array from RecentManager; null until the first onRecentsChanged, in which case
     * refreshRecents just clears the section.
     */
    private tv.tok.avatar.RecentItem[] items;
    /**
     * True while chat history is being restored after registration; refreshRecents then shows no
     * recents and updateBadgeTotal forces the badge to zero until onCompleted clears it.
     */
    private boolean loading;

    /**
     * Stores the global unread count pushed by ChatManager and recomputes the badge from it.
     */
    private final ChatManager.UnreadListener chatListener = new ChatManager.UnreadListener() {

        @Override
        public void onUnreadCountChanged(int count) {
            badgeTotal = count;
            updateBadgeTotal();
        }

    };

    /**
     * Global unread count; updateBadgeTotal subtracts per-item badges so the chats badge counts
     * only unread messages not already shown on an item in the bar.
     */
    private int badgeTotal = 0;

    private Listener listener;
    /**
     * Null means no call is in progress, which makes addInvite and clearCall return at once.
     */
    private CallType callType;

    public RecentListBar(Context context) {
        super(context);
        init(context);
    }

    public RecentListBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecentListBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all constructors; meItem is added as the first child of callSection, so the
     * call-section loops elsewhere start at index 1 to skip it.
     */
    private void init(final Context context) {
        user = null;
        registrationStatus = RegistrationStatus.NOT_REGISTERED;
        loading = false;
        LayoutInflater.from(context).inflate(R.layout.toktv_view_recentlistbar, this, true);
        scroller = (HorizontalScrollView) findViewById(R.id.toktv_recentlistbar_scroller);
        callTitle = (android.widget.TextView) findViewById(R.id.toktv_recentlistbar_section_call_title);
        callSection = (LinearLayout) findViewById(R.id.toktv_recentlistbar_section_call);
        recentsSection = (LinearLayout) findViewById(R.id.toktv_recentlistbar_section_recents);
        chatsButton = findViewById(R.id.toktv_recentlistbar_chats);
        chatsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onFriendsClicked();
                }
            }
            
        });
        friendsButton = findViewById(R.id.toktv_recentlistbar_friends);
        friendsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onLogout();
                }
            }

        });
        chatsBadge = (android.widget.TextView) findViewById(R.id.toktv_recentlistbar_chats_badge);
        // Starts hidden; setBadgeText makes it visible only for a positive value.
        chatsBadge.setVisibility(View.INVISIBLE);
        meItem = new UserRecentItemView(context);

        meItem.setFallbackPicture(R.drawable.toktv_me);

        meItem.setFallbackDisplayName(context.getString(R.string.toktv_me));
        meItem.setListener(new UserRecentItemView.NoOpUserItemListener() {

            @Override
            public void onClicked() {
                // Registered users first mark the onboarding profile-visit step; unregistered
                // users are forwarded as is, and clicks during REGISTERING are ignored.
                if (null != listener) {
                    if (RegistrationStatus.REGISTERED.equals(registrationStatus)) {
                        OnboardingState.getInstance().markVisitProfileActionDone();
                        listener.onMeClicked();
                    } else if (!RegistrationStatus.REGISTERING.equals(registrationStatus)) {
                        listener.onMeClicked();
                    }
                }
            }

            @Override
            public boolean onLongClick2() {
                // Returning false leaves the long-press unhandled: this happens when not
                // registered, or when the auth handler did not consume it and there is no user, no
                // listener or no non-empty credentials provider to log out from.
                if (!RegistrationStatus.REGISTERED.equals(registrationStatus)) {
                    return false;
                }
                TokTvAuthHandler authHandler = TokTv.getAuthHandler();
                if (null != authHandler) {
                    if (authHandler.onLogoutActionRequested(context)) {
                        return true;
                    }
                }
                if (null != user && null != listener) {
                    Credentials credentials = SessionManager.getCredentials();
                    if (StringUtils.isNotEmpty((null == credentials
                            ? null : credentials.getProvider()))) {
                        showLogoutDialog();
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onBadgeValueChanged(int count) {
                updateBadgeTotal();
            }

        });
        // Index 0 of callSection is reserved for meItem from here on.
        callSection.addView(meItem, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a user item tagged "recent-<id>" so refreshRecents can match it to the same recent on
     * later updates; both action callbacks close the action panel before forwarding the user to
     * the listener.
     */
    private UserRecentItemView createUserEntry(RecentUser recent) {
        final User entryUser = recent.getUser();
        final UserRecentItemView entry = new UserRecentItemView(getContext());
        entry.setTag("recent-" + recent.getId());
        entry.setUser(entryUser);
        entry.setListener(new UserRecentItemView.NoOpUserItemListener() {

            @Override
            public void onClicked() {
                onItemClicked(entry);
            }

            @Override
            public void onCall() {
                entry.hideActions();
                if (null != listener) {
                    listener.onUserRemove(entryUser);
                }
            }

            @Override
            public void onChat() {
                entry.hideActions();
                if (null != listener) {
                    listener.onUserChat(entryUser);
                }
            }

            @Override
            public void onBadgeValueChanged(int count) {
                updateBadgeTotal();
            }

        });
        return entry;
    }

    /**
     * Chat item carrying the same "recent-<id>" tag scheme; a click forwards the chat id and badge
     * changes recompute the bar total.
     */
    private RecentListItemView createChatEntry(RecentChat recent) {
        final Chat chat = recent.getChat();
        final RecentListItemView entry = new RecentListItemView(getContext());
        entry.setTag("recent-" + recent.getId());
        entry.setChat(chat);
        entry.setListener(new RecentListItemView.EmptyRecentItemListener() {

            @Override
            public void onItemClick() {
                if (null != listener) {
                    listener.onBadgeChanged(chat.getId());
                }
            }

            @Override
            public void onBadgeChanged(int count) {
                updateBadgeTotal();
            }

        });
        return entry;
    }

    /**
     * Group-chat item tagged like the others; a click forwards the chat's vfc id to the listener.
     */
    private VfcRecentItemView createRecentEntry(RecentGroupChat recent) {
        final Chat chat = recent.getChat();
        final VfcRecentItemView entry = new VfcRecentItemView(getContext());
        entry.setTag("recent-" + recent.getId());
        entry.setRecent(recent);
        entry.setListener(new VfcRecentItemView.NoOpVfcItemListener() {

            @Override
            public void onClicked() {
                if (null != listener) {
                    listener.onNameChanged(chat.getVfcId());
                }
            }

        });
        return entry;
    }

    /**
     * Keeps the longest prefix of existing children whose tags match items in order, detaches the
     * rest into a map keyed by tag, then appends the remaining items, reusing a detached view by
     * tag before creating a new one. Example: children [a,b,c] and items [a,c,d] keep a (i=1),
     * detach b and c, reuse c and create d, giving [a,c,d].
     */
    private void refreshRecents() {
        boolean changed = false;
        Map<String, View> retired = new HashMap<String, View>();
        int i = 0;
        // While loading or with no items i stays 0, so every child is removed below.
        if (!loading && null != items) {
            while (i < items.length && i < recentsSection.getChildCount() && ("recent-" + items[i].getId()).equals(recentsSection.getChildAt(i).getTag())) {
                i++;
            }
        }
        // removeViewAt(i) shifts the next child into slot i, so this loop drains every child from
        // i onward.
        while (i < recentsSection.getChildCount()) {
            View view = recentsSection.getChildAt(i);
            retired.put((String) view.getTag(), view);
            recentsSection.removeViewAt(i);
            changed = true;
        }
        if (!loading) {
            if (null != items) {
                while (i < items.length) {
                    View view = retired.remove("recent-" + items[i].getId());
                    if (null == view) {
                        if (items[i] instanceof RecentUser) {
                            view = createUserEntry((RecentUser) items[i]);
                        } else if (items[i] instanceof RecentChat) {
                            view = createChatEntry((RecentChat) items[i]);
                        } else if (items[i] instanceof RecentGroupChat) {
                            view = createRecentEntry((RecentGroupChat) items[i]);
                        }
                    }
                    recentsSection.addView(view);
                    changed = true;
                    i++;
                }
            }
        }
        // Per-item badges feed the total, so it is recomputed only when the set of children
        // changed.
        if (changed) {
            updateBadgeTotal();
        }
    }

    /**
     * Reached only from the long-press path after a null check on user; the title falls back to a
     * generic logout label when the username is null, and confirming notifies the listener after
     * dismissing.
     */
    private void showLogoutDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
        builder.setTitle(null == user.getUsername()
                ? context.getString(R.string.toktv_action_logout) : user.getUsername());
        builder.setMessage(context.getString(R.string.toktv_callbar_logout_confirm_message));
        builder.setPositiveButton(context.getString(R.string.toktv_action_logout), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (null != listener) {
                    listener.onChatsClicked();
                }
            }

        });
        builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Keeps at most one open action panel: a different open item is collapsed first, and clicking
     * an open item closes it. A closed item opens its actions only when it has no unread badge, a
     * session is logged in and the user is not a bot; otherwise the click goes straight to a chat
     * with that user.
     */
    private void onItemClicked(final UserRecentItemView item) {
        if (null != highlightedItem && highlightedItem != item && highlightedItem.isActionsVisible()) {
            highlightedItem.hideActions();
            highlightedItem = null;
        }
        if (item.isActionsVisible()) {
            item.hideActions();
            highlightedItem = null;
        } else {
            if (item.getBadgeValue() <= 0 && SessionManager.isLoggedIn() && !item.getUser().isBot()) {
                item.showActions(new UserRecentItemView.WidthListener() {

                    @Override
                    public void onWidthChanged(int width) {
                        // Adds the X of the item and each ancestor up to the scroller to get the
                        // item's left edge in scroller content coordinates.
                        float x = item.getX();
                        ViewGroup parent = (ViewGroup) item.getParent();
                        while (parent != null && parent != scroller) {
                            x += parent.getX();
                            parent = (ViewGroup) parent.getParent();
                        }
                        int left = Math.round(x);
                        int offset = scroller.getScrollX();
                        int scrollerRight = scroller.getWidth();
                        // Amount the item overflows the visible right edge. Example: left 900,
                        // scrollX 200, scroller width 600 and item width 150 give a visible left
                        // of 700 and nudge 150-(600-700)=250, so after scrolling the item ends
                        // exactly at the right edge.
                        int nudge = item.getWidth() - (scrollerRight - (left - offset));
                        if (nudge > 0) {
                            scroller.scrollBy(nudge, 0);
                        }
                    }

                });
                highlightedItem = item;
            } else {
                if (null != listener) {
                    listener.onUserChat(item.getUser());
                }
            }
        }
    }

    /**
     * Example: badgeTotal 7 with items showing 2 and 3 leaves 2 on the chats badge; a zero or
     * negative result hides it.
     */
    private void updateBadgeTotal() {
        if (!loading) {
            int value = badgeTotal;
            for (int i = 0; i < callSection.getChildCount(); i++) {
                value -= badgeValueOf((RecentItem) callSection.getChildAt(i));
            }
            for (int i = 0; i < recentsSection.getChildCount(); i++) {
                value -= badgeValueOf((RecentItem) recentsSection.getChildAt(i));
            }
            setBadgeText(value);
        } else {
            setBadgeText(0);
        }
    }

    /**
     * Only user and chat items carry a badge; any other item, such as a group chat, counts as 0.
     */
    private int badgeValueOf(RecentItem item) {
        if (item instanceof UserRecentItemView) {
            return ((UserRecentItemView) item).getBadgeValue();
        } else if (item instanceof RecentListItemView) {
            return ((RecentListItemView) item).getBadgeValue();
        }
        return 0;
    }

    /**
     * Non-positive values clear the text and hide the badge with INVISIBLE, so it keeps its layout
     * space; visibility is only set when it actually changes.
     */
    private void setBadgeText(int value) {
        boolean update;
        if (value > 0) {
            chatsBadge.setText(String.valueOf(value));
            update = true;
        } else {
            chatsBadge.setText("");
            update = false;
        }
        if (chatsBadge.getVisibility() == View.VISIBLE) {
            if (!update) {
                chatsBadge.setVisibility(View.INVISIBLE);
            }
        } else {
            if (update) {
                chatsBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRecentsChanged(tv.tok.avatar.RecentItem[] newRecents) {
        items = newRecents;
        refreshRecents();
    }

    @Override
    public void onProgress(float progress) {
        // nothing
    }

    @Override
    public void onCompleted() {
        loading = false;
        refreshRecents();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ChatHistoryRestoreStatus.addListener(this);
        ChatManager.addUnreadListener(getContext(), chatListener, true);
        RecentManager.addListener(this, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        RecentManager.removeListener(this);
        ChatManager.removeUnreadListener(chatListener);
        ChatHistoryRestoreStatus.removeListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether an open panel was closed; unlike onItemClicked it leaves highlightedItem
     * set.
     */
    public boolean collapseHighlighted() {
        if (null != highlightedItem && highlightedItem.isActionsVisible()) {
            highlightedItem.hideActions();
            return true;
        }
        return false;
    }

    public void highlightMe() {
        // Highlights only while onboarding still wants the profile-visit prompt, and clears the
        // highlight otherwise.
        meItem.setHighlighted(OnboardingState.getInstance().shouldShowVisitProfilePrompt());
    }

    public void unhighlightMe() {
        meItem.setHighlighted(false);
    }

    /**
     * REGISTERING clears the user, shows a waiting "me" item, keeps the screen on and fades out
     * the recents and both buttons. Any other status sets the user only when REGISTERED, restores
     * the connected state, refreshes recents and fades back in whatever is hidden.
     */
    public void setRegistration(RegistrationStatus status, User user) {
        registrationStatus = status;
        if (RegistrationStatus.REGISTERING.equals(status)) {
            this.user = null;
            meItem.setUser(null);
            meItem.setStatus(UserStatus.WAITING);
            meItem.setKeepScreenOn(true);
            if (recentsSection.getVisibility() == View.VISIBLE) {
                FadeOut.create(recentsSection).start();
            }
            if (chatsButton.getVisibility() == View.VISIBLE) {
                FadeOut.create(chatsButton).start();
            }
            if (friendsButton.getVisibility() == View.VISIBLE) {
                FadeOut.create(friendsButton).start();
            }
        } else {
            if (RegistrationStatus.REGISTERED.equals(status)) {
                this.user = user;
                meItem.setUser(user);
                // Recents stay hidden while a history restore is running; onCompleted refreshes
                // them when it ends.
                loading = ChatHistoryRestoreStatus.isRunning(getContext());
            } else {
                this.user = null;
                meItem.setUser(null);
                loading = false;
            }
            meItem.setStatus(UserStatus.CONNECTED);
            meItem.setKeepScreenOn(false);
            refreshRecents();
            if (recentsSection.getVisibility() != View.VISIBLE) {
                FadeIn.create(recentsSection).start();
            }
            if (chatsButton.getVisibility() != View.VISIBLE) {
                FadeIn.create(chatsButton).start();
            }
            if (friendsButton.getVisibility() != View.VISIBLE) {
                FadeIn.create(friendsButton).start();
            }
        }
    }

    public void setCall(boolean owned) {
        // An existing call is cleared first, so its invites never carry over into the new one.
        if (null != callType) {
            clearCall();
        }
        callType = owned ? CallType.OWNED : CallType.INVITED;
        callTitle.setText(getContext().getString(R.string.toktv_recentlistbar_section_call));
    }

    /**
     * Does nothing when no call is active. Otherwise it resets the title, forgets invites, closes
     * an open panel, removes every call-section view except meItem at index 0, and shows again the
     * recent user items that addInvite hid.
     */
    public void clearCall() {
        if (null == callType) {
            return;
        }
        callType = null;
        callTitle.setText("");
        invitedUsers.clear();
        if (null != highlightedItem && highlightedItem.isActionsVisible()) {
            highlightedItem.hideActions();
            highlightedItem = null;
        }
        List<UserRecentItemView> retired = new ArrayList<>();
        // Views are collected before removal because removing inside this loop would shift the
        // indexes it walks.
        for (int i = 1; i < callSection.getChildCount(); i++) {
            retired.add((UserRecentItemView) callSection.getChildAt(i));
        }
        for (UserRecentItemView view : retired) {
            callSection.removeView(view);
        }
        for (int i = 0; i < recentsSection.getChildCount(); i++) {
            View view = recentsSection.getChildAt(i);
            if (view instanceof UserRecentItemView) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Ignored when no call is active or the user is already invited according to equals. The new
     * item goes into the call section, any recent item for the same user is hidden with GONE, and
     * the bar scrolls back to its start where the call section sits.
     */
    public void addInvite(final User invite, UserStatus status) {
        if (null == callType) {
            return;
        }
        if (invitedUsers.contains(invite)) {
            return;
        }
        invitedUsers.add(invite);
        final UserRecentItemView entry = new UserRecentItemView(getContext());
        entry.setUser(invite);
        entry.setStatus(status);
        entry.setListener(new UserRecentItemView.NoOpUserItemListener() {

            @Override
            public void onClicked() {
                // Looks the invite up again so that a click on an invite already cancelled or
                // removed does nothing.
                User invitedUser = null;
                for (User candidate : invitedUsers) {
                    if (candidate.equals(invite)) {
                        invitedUser = candidate;
                        break;
                    }
                }
                if (null != invitedUser) {
                    final User finalUser = invitedUser;
                    // Chat is offered only when the friendship is mutual (BOTH).
                    boolean chat = User.FriendStatus.BOTH.equals(invitedUser.getFriendStatus());
                    // A pending invite opens a confirm dialog to cancel it, with a chat button
                    // added only for mutual friends; a connected invite opens the chat directly,
                    // but only for mutual friends.
                    if (UserStatus.WAITING.equals(entry.getStatus())) {
                        Context context = RecentListBar.this.getContext();
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
                        builder.setTitle(context.getString(R.string.toktv_callbar_cancelinvite));
                        builder.setMessage(context.getString(R.string.toktv_callbar_cancelinvite_confirm_message, invite.getDisplayNameShort()));
                        builder.setPositiveButton(context.getString(R.string.toktv_callbar_cancelinvite), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only invitedUsers changes here; the view stays in the call
                                // section until removeInvite or clearCall removes it.
                                invitedUsers.remove(finalUser);
                                if (null != listener) {
                                    listener.onInviteCancelled(finalUser);
                                }
                            }

                        });
                        if (chat) {
                            builder.setNeutralButton(R.string.toktv_action_chat, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (null != listener) {
                                        listener.onUserChat(finalUser);
                                    }
                                }

                            });
                        }
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });
                        builder.show();
                    } else if (chat) {
                        if (null != listener) {
                            listener.onUserChat(finalUser);
                        }
                    }
                }
            }

            @Override
            public void onBadgeValueChanged(int count) {
                updateBadgeTotal();
            }

        });
        callSection.addView(entry);

        for (int i = 0; i < recentsSection.getChildCount(); i++) {
            View view = recentsSection.getChildAt(i);
            if (view instanceof UserRecentItemView) {
                if (invite.equals(((UserRecentItemView) view).getUser())) {
                    view.setVisibility(View.GONE);
                }
            }
        }
        scroller.scrollTo(0, 0);
    }

    public void updateInviteStatus(User invite, UserStatus status) {
        // Starts at 1 to skip meItem and updates every matching invite view, not just the first.
        for (int i = 1; i < callSection.getChildCount(); i++) {
            UserRecentItemView view = (UserRecentItemView) callSection.getChildAt(i);
            if (view.getUser().equals(invite)) {
                view.setStatus(status);
            }
        }
    }

    /**
     * Removes the first matching invite view after meItem, then shows again any hidden recent item
     * for the same user.
     */
    public void removeInvite(User invite) {
        invitedUsers.remove(invite);
        UserRecentItemView found = null;
        for (int i = 1; i < callSection.getChildCount(); i++) {
            UserRecentItemView view = (UserRecentItemView) callSection.getChildAt(i);
            if (view.getUser().equals(invite)) {
                found = view;
                break;
            }
        }
        if (null != found) {
            callSection.removeView(found);
        }
        for (int i = 0; i < recentsSection.getChildCount(); i++) {
            View view = recentsSection.getChildAt(i);
            if (view instanceof UserRecentItemView) {
                if (view.getVisibility() != View.VISIBLE) {
                    if (invite.equals(((UserRecentItemView) view).getUser())) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Callbacks the host receives for clicks on the bar's buttons, items and dialogs.
     */
    public interface Listener {

        void onChatsClicked();
        void onMeClicked();
        void onFriendsClicked();
        void onLogout();
        void onUserRemove(User user);
        void onInviteCancelled(User user);
        void onUserChat(User user);
        void onBadgeChanged(int total);
        void onNameChanged(String name);

    }

    /**
     * Marker with no methods; updateBadgeTotal casts every section child to it before badgeValueOf
     * checks the concrete type.
     */
    interface RecentItem {
    }

}
