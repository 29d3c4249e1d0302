/*
 * Base view for one chat row: a vertical LinearLayout holding an optional day-and-time header
 * above a content view that each subclass inflates in createView. create picks the subclass from
 * the message type. The owner calls bind with a chat and a message; bind stores them and calls the
 * subclass's refresh. Detaching the view from its window calls unbind, where subclasses drop their
 * user listeners. Taps on a user name reach the registered UserUpdateListeners through
 * notifyUserChanged.
 */
package tv.tok.ui.vfc;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.util.ServerClock;

abstract class ChatCellView extends LinearLayout {
    interface UserUpdateListener {
        void onUserChanged(User user);
    }

    protected Activity activity;
    private TextView timestampView;

    // current data
    protected Chat chat;
    protected Message message;

    // listeners
    private final List<UserUpdateListener> listeners = new ArrayList<>();

    public ChatCellView(Activity activity) {
        super(activity);
        this.activity = activity;

        setOrientation(LinearLayout.VERTICAL);

        // The header is inflated against this layout for its layout params but attached by hand,
        // so it always sits above the content.
        timestampView = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_vfc_chat_cell_status_timestamp, this, false);
        addView(timestampView);
        // createView runs before the subclass constructor body, so subclass fields set later, such
        // as time formats, are still null here.
        addView(createView(this));
    }

    /**
     * Buckets the date relative to local midnight of the server-clock time. For example, with now
     * at 10:00, a timestamp of 23:00 the previous day is below todayMs but within 24 hours of it,
     * so it shows as yesterday with its time. One three days back shows the weekday name, and
     * older ones show day and month within the current year or the medium date otherwise.
     */
    private String formatTimestamp(Date date) {
        String timeString = DateFormat.getTimeFormat(activity).format(date);
        long now = ServerClock.currentTimeMillis();
        long timestamp = date.getTime();

        // A default-zone Calendar truncated to midnight gives the start of today as todayMs.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayMs = cal.getTimeInMillis();

        if (timestamp >= todayMs) {
            return activity.getString(R.string.toktv_today) + ", " + timeString;
        } else if (timestamp >= todayMs - 24 * 60 * 60 * 1000) {
            return activity.getString(R.string.toktv_yesterday) + ", " + timeString;
        } else if (timestamp >= todayMs - 7 * 24 * 60 * 60 * 1000) {
            return DateFormat.format("EEEE", date) + ", " + timeString;
        } else {
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(timestamp);
            if (cal2.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                return DateFormat.format("dd MMMM", date) + ", " + timeString;
            }
            return DateFormat.getMediumDateFormat(activity).format(date) + ", " + timeString;
        }
    }

    static ChatCellView create(Activity activity, Message.Type type) {
        switch (type) {
            case STATUS:
                return new StatusChatCell(activity);
            case ACTION:
                return new ActionChatCell(activity);
            case TEXT:
                return new TextChatCell(activity);
            case PICTURE:
                return new VFCChatCell_Picture(activity);
            case SOUND:
                return new SoundChatCell(activity);
            // Unknown types fall back to the text cell.
            default:
                return new TextChatCell(activity);
        }
    }

    public void addListener(UserUpdateListener listener) {
        // Adding and notifying lock the same list, so an addition from another thread waits for a
        // running notification to finish.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void setTimestamp(Date timestamp) {
        // A null timestamp hides the header entirely rather than leaving an empty line.
        if (timestamp == null) {
            timestampView.setText("");
            timestampView.setVisibility(View.GONE);
        }
        else {
            timestampView.setText(formatTimestamp(timestamp));
            timestampView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * call to bind this view to a chat message
     */
    public final void bind(Chat chat, Message message) {
        this.chat = chat;
        this.message = message;
        refresh();
    }

    /**
     * override to create the root content view of the view
     */
    protected abstract View createView(ViewGroup parent);

    /**
     * override to refresh data and rendering for the new message binding
     */
    protected abstract void refresh();

    /**
     * override to unbind the view from the previous message bound to this view instance
     * it is important to deregister any listeners in this method
     */
    protected abstract void unbind();

    /**
     * Called from the subclasses' name ClickableSpans; each registered listener receives the
     * tapped user, in registration order.
     */
    protected void notifyUserChanged(User user) {
        synchronized (listeners) {
            for (UserUpdateListener listener : listeners) {
                listener.onUserChanged(user);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unbinding on detach is where subclasses remove their UserManager listeners, so a
        // detached cell stops reacting to user updates.
        unbind();
    }

}
