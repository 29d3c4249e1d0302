package tv.tok.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.PopIn;
import tv.tok.view.anim.PopOut;
import tv.tok.view.anim.ViewAnimation;

/**
 * A view for displaying a recent chat list item.
 */
public class RecentListItemView extends FrameLayout
        implements RecentListBar.RecentItem,
        ChatManager.ChatUpdateListener {
    /**
     * Listener for events.
     */
    public static interface RecentItemListener {
        /**
         * Called when the item wants to show the chat.
         */
        public void onItemClick();
        
        /**
         * Called when the item wants to show a menu.
         */
        public boolean onItemLongClick();
        
        /**
         * Called when the badge value changed.
         * 
         * @param value The new badge value.
         */
        public void onBadgeChanged(int value);
    }
    
    /**
     * Base listener that does not handle long clicks.
     */
    static abstract class EmptyRecentItemListener implements RecentItemListener {
        /**
         * Returning false leaves the long press unconsumed.
         */
        @Override
        public boolean onItemLongClick() { return false; }
    }
    
    private InitialsView initialsView;
    private TextView nameView;
    private TextView badgeView;
    private Chat chat;
    private int badgeCount;
    private boolean badgeVisible;
    private boolean attached;
    private ViewAnimation animator = null;
    private RecentItemListener listener;
    
    public RecentListItemView(Context context) {
        super(context);
        
        init(context);
    }
    
    private void init(Context context) {
        // Lets children such as the badge draw past this view's bounds during the pop animations.
        this.setClipChildren(false);
        
        badgeCount = 0;
        badgeVisible = false;
        attached = false;
        
        LayoutInflater.from(context).inflate(R.layout.toktv_view_recentlistbar_group, this, true);
        
        initialsView = (InitialsView)findViewById(R.id.toktv_recentlistbar_item_initials);
        nameView = (TextView)findViewById(R.id.toktv_recentlistbar_item_name);
        badgeView = (TextView)findViewById(R.id.toktv_recentlistbar_item_badge);
        
        View view = this.findViewById(R.id.toktv_recentlistbar_item_view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onItemClick();
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                // The long press is consumed only when a listener returns true.
                return (listener != null) && listener.onItemLongClick();
            }
        });
        
        // Starts hidden to match badgeVisible being false.
        badgeView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * badgeVisible is the target state, not necessarily what is on screen. At most one animation
     * runs. A change during one only flips the target and cancels it, and an end handler applies
     * the latest target only when its animation completes. While detached, visibility is set
     * directly.
     */
    private void updateBadge() {
        boolean visible = false;
        
        if (badgeCount > 0) { 
            badgeView.setText(String.valueOf(badgeCount));
            visible = true;
        } else {
            badgeView.setText("");
        }
        
        if (badgeVisible) {
            if (!visible) {
                badgeVisible = false;
                
                if (animator == null) {
                    if (attached) {
                        animator = PopOut.create(badgeView, null, new ViewAnimation.EndListener() {
                            @Override
                            public void onEnd(final ViewAnimation animation, final boolean didComplete) {
                                animator = null;
                                
                                if (didComplete) {
                                    badgeView.setVisibility(badgeVisible ?
                                            View.VISIBLE : View.INVISIBLE);
                                }
                            }
                        });
                        animator.start();
                    } else {
                        badgeView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    animator.cancel();
                }
            }
        } else {
            if (visible) {
                badgeVisible = true;
                
                if (animator == null) {
                    if (attached) {
                        animator = PopIn.create(badgeView, null, new ViewAnimation.EndListener() {
                            @Override
                            public void onEnd(final ViewAnimation animation, final boolean didComplete) {
                                animator = null;
                                
                                if (didComplete) {
                                    badgeView.setVisibility(badgeVisible ?
                                            View.VISIBLE : View.INVISIBLE);
                                }
                            }
                        });
                        animator.start();
                    } else {
                        badgeView.setVisibility(View.VISIBLE);
                    }
                } else {
                    animator.cancel();
                }
            }
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        attached = true;
        
        // Only a chat set while detached reaches here, since detaching clears chat. After a detach
        // and reattach, the view shows nothing new until setChat is called again.
        if (chat != null) {
            // Swaps in the chat ChatManager holds for the same group id, which may be null.
            this.chat = ChatManager.getGroupChat(getContext(), chat.getGroupId(), false);
            
            if (chat != null) {
                final String name = chat.getName();
                initialsView.setInitialsFrom(name);
                nameView.setText(StringUtils.formatName(name));
                badgeCount = chat.getUnreadCount();
                ChatManager.addChatUpdateListener(chat.getKey(), this);
            } else {
                // A chat that is gone shows no badge.
                badgeCount = 0;
            }
            
            // Reported even when the count is unchanged.
            if (listener != null) {
                listener.onBadgeChanged(badgeCount);
            }
            updateBadge();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        attached = false;
        
        // A running animation is dropped; its end handler applies visibility only on completion.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        
        if (chat != null) {
            ChatManager.removeChatUpdateListener(chat.getKey(), this);
            chat = null;
        }
    }
    
    @Override
    public void onChatUpdated(final Chat chat) {
        this.chat = chat;
        if (this.chat != null) {
            final String name = chat.getName();
            initialsView.setInitialsFrom(name);
            nameView.setText(StringUtils.formatName(name));
            
            final int badgeCount = chat.getUnreadCount();
            // The name is refreshed on every update, but the listener and the badge animation run
            // only when the unread count changes.
            if (this.badgeCount != badgeCount) {
                this.badgeCount = badgeCount;
                if (listener != null) {
                    listener.onBadgeChanged(badgeCount);
                }
                updateBadge();
            }
        }
    }
    
    public void setChat(final Chat chat) {
        if (this.chat != null) {
            if (attached) {
                ChatManager.removeChatUpdateListener(this.chat.getKey(), this);
            }
            // Clears the previous chat's display before showing the new chat or none.
            initialsView.setInitialsFrom(null);
            nameView.setText("");
            badgeCount = 0;
        }
        this.chat = chat;
        if (this.chat != null) {
            final String name = chat.getName();
            initialsView.setInitialsFrom(name);
            nameView.setText(StringUtils.formatName(name));
            badgeCount = chat.getUnreadCount();
            // While detached, the listener is neither registered nor told the count;
            // onAttachedToWindow does both.
            if (attached) {
                ChatManager.addChatUpdateListener(this.chat.getKey(), this);
                if (listener != null) {
                    listener.onBadgeChanged(badgeCount);
                }
            }
        }
        // Runs in every case, so the badge follows the new count at once, without animation while
        // detached.
        updateBadge();
    }
    
    /**
     * Returns the chat whose information is displayed.
     */
    public Chat getChat() {
        return chat;
    }
    
    /**
     * Returns the current badge value.
     */
    public int getBadgeValue() {
        return badgeCount;
    }

    /**
     * Sets the listener.
     * 
     * @param listener  The listener to invoke. Pass null to disable all events.
     */
    public void setListener(final RecentItemListener listener) {
        this.listener = listener;
    }
}
