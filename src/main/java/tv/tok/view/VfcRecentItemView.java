/*
 * Inflates a recent-list item layout into this frame and shows the picture and name of one
 * RecentGroupChat's chat. Taps on the item's root view go to one optional listener. The
 * constructor binds the child views once, and setRecent can be called again to show another entry
 * in the same view.
 */
package tv.tok.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tv.tok.R;
import tv.tok.avatar.RecentGroupChat;
import tv.tok.chat.Chat;
import tv.tok.util.StringUtils;

/**
 * A recent VFC in the recent list bar: its picture and name.
 */
public class VfcRecentItemView extends FrameLayout implements RecentListBar.RecentItem {

    public interface NoOpVfcItemListener {
        void onClicked();
    }

    private final WebImageView pictureView;
    private final TextView nameView;
    /**
     * Null means taps are ignored. The click handler reads this field when each click arrives, so
     * a listener set or replaced after construction takes effect at once.
     */
    private NoOpVfcItemListener listener;

    public VfcRecentItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.toktv_view_recentlistbar_vfc, this, true);
        pictureView = (WebImageView) findViewById(R.id.toktv_recentlistbar_item_picture);
        nameView = (TextView) findViewById(R.id.toktv_recentlistbar_item_name);
        findViewById(R.id.toktv_recentlistbar_item_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClicked();
            }
        });
    }

    /**
     * recent must not be null, but its chat may be.
     */
    public void setRecent(RecentGroupChat recent) {
        Chat chat = recent.getChat();
        // A null or empty picture URL becomes null for the image view. With no chat at all, the
        // picture gets null and the name an empty string, so a reused view shows nothing from its
        // previous entry.
        pictureView.setImageUrl(chat != null ? StringUtils.emptyToNull(chat.getPictureUrl()) : null);
        nameView.setText(chat != null ? StringUtils.formatName(chat.getName()) : "");
    }

    public void setListener(NoOpVfcItemListener listener) {
        this.listener = listener;
    }
}
