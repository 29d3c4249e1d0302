/*
 * Shows the details of one chat message: the message rendered as a chat cell, and below it a stack
 * of sections built from its direction, status and chat type. onMessagesChanged rebuilds all of
 * these views from ChatManager whenever the message changes, and onCreate calls it once first. A
 * loader supplies the message's DISPLAYED markers as a cursor, and MessageAdapter binds them into
 * a RecyclerView inside the sections. The isGroup flag, set while building, is shared with the
 * adapter to choose the row view. The listener and loader are started in onStart, and the listener
 * is removed in onStop.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Date;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.chat.MessageMarker;
import tv.tok.user.User;
import tv.tok.util.ResourceCompat;
import tv.tok.view.AvatarView;
import tv.tok.view.ImageView;
import tv.tok.view.TextView;
import tv.tok.view.UserDisplayNameView;

/**
 * Acts as both the message-change listener for one message id and the callbacks for loader id 0.
 */
public class MessageActivity extends BaseActivity implements
        ChatManager.ChatMessagesListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read from the "messageId" intent extra; -1 means the extra was absent and the activity
     * finishes.
     */
    private int messageId;
    /**
     * Set on every rebuild and read by MessageAdapter.getItemViewType, so rows pick user rows in
     * group chats and delivery rows otherwise.
     */
    private boolean isGroup;

    private FrameLayout contentsView;
    private LinearLayout sectionsView;
    /**
     * Non-null only for outgoing, non-error messages in a group chat; the loader callbacks use it
     * to show or hide the readers list.
     */
    private LinearLayout readersSection;

    /**
     * One adapter instance outlives rebuilds; each rebuild attaches it to a fresh RecyclerView, so
     * loaded marker data is kept across rebuilds.
     */
    private MessageAdapter adapter;

    public MessageActivity() {
        super(R.layout.toktv_activity_chat_message);
    }

    /* inflates a new, empty section layout */
    private LinearLayout updateOrientation() {
        return (LinearLayout)getLayoutInflater().inflate(R.layout.toktv_activity_chat_message_section, sectionsView, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isRecreating() || isFinishing()) {
            return;
        }

        // Checked before any view is looked up, so a missing id finishes the activity without
        // touching the layout.
        messageId = getIntent().getIntExtra("messageId", -1);
        if (messageId == -1) {
            Log.e(AppConfig.chatLogTag, "MessageActivity launched without messageId parameter");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        contentsView = (FrameLayout)findViewById(R.id.toktv_chat_message_contents);
        sectionsView = (LinearLayout)findViewById(R.id.toktv_chat_message_sections);

        adapter = new MessageAdapter();

        setHomeUpEnabled(true);
        setTitleRes(R.string.toktv_chat_messageinfo_title);

        // Builds the initial views directly, because the change listener is only registered later
        // in onStart.
        onMessagesChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isRecreating())
            return;

        // Registration is paired with the removal in onStop, so changes are received only while
        // the activity is started.
        ChatManager.addChatMessageListener(messageId, this);
        // Loader id 0 with no args; if a loader with this id already exists, LoaderManager reuses
        // it and delivers its last result instead of creating a new one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isRecreating())
            return;

        ChatManager.removeChatMessageListener(messageId, this);
    }

    @Override
    public void onMessagesChanged() {
        // Each call adds a new cell and new sections, so the old ones must be removed first or
        // repeated change events would stack duplicates.
        if (contentsView.getChildCount() > 0)
            contentsView.removeAllViews();

        if (sectionsView.getChildCount() > 0)
            sectionsView.removeAllViews();

        // The message can disappear between calls; in that case the activity logs, toasts and
        // finishes instead of showing stale data.
        Message message = ChatManager.getMessageById(this, messageId);
        if (message == null) {
            Log.e(AppConfig.chatLogTag, "MessageActivity launched with invalid messageId parameter (" + messageId + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Chat chat = ChatManager.getChatById(this, message.getChatId());
        if (chat == null) {
            Log.e(AppConfig.chatLogTag, "MessageActivity launched with invalid messageId parameter (" + messageId + "), chat not found (" + message.getChatId() + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Must be set before the adapter binds rows, because getItemViewType reads it.
        isGroup = Chat.Type.GROUP.equals(chat.getType());
        Message.Status status = message.getStatus();
        Message.Direction direction = message.getDirection();

        /* contents */

        ChatCell cell = ChatCell.create(this, message.getDirection(), message.getType(), isGroup);
        // The cell type comes from direction, message type and isGroup; the sender user is bound
        // separately after the chat and message.
        cell.bind(chat, message);
        cell.bindUser(message.getUser());

        contentsView.addView(cell);

        /* sections */

        readersSection = null;

        // Only sent, non-failed messages get delivery sections. For example, an outgoing message
        // in a group gives a "sent" section plus a "displayed by" section with a reader list; in a
        // one-to-one chat it gives one section with "sent" above the list; an incoming or ERROR
        // message gives only a timestamp section.
        if (Message.Direction.OUT.equals(direction) && !Message.Status.ERROR.equals(status)) {
            cell.setDeliveryTime(message.getTimestamp());
            cell.updateDeliveryMarker(message.getStatus(), message.getDelivery());

            DeliveryMarkerView marker = new DeliveryMarkerView(this);
            marker.hideSeparator();
            marker.setIconResource(R.drawable.toktv_chat_marker_sent);
            marker.setIconTint(R.color.toktv_chat_fg);
            marker.setLabelResource(R.string.toktv_chat_message_marker_sent);
            marker.setTimestamp(message.getTimestamp());

            // In a group the readers list gets its own section, so it can be hidden as a whole
            // when nobody has displayed the message.
            if (isGroup) {
                LinearLayout section = updateOrientation();
                section.addView(marker);

                sectionsView.addView(section);

                readersSection = updateOrientation();

                // Header for the readers list: it reuses the sent icon but with the displayed
                // tint, and it carries no timestamp.
                DeliveryMarkerView marker2 = new DeliveryMarkerView(this);
                marker2.hideSeparator();
                marker2.setIconResource(R.drawable.toktv_chat_marker_sent);
                marker2.setIconTint(R.color.toktv_chat_marker_displayed);
                marker2.setLabelResource(R.string.toktv_chat_message_marker_displayed_by);

                readersSection.addView(marker2);

                RecyclerView view = new RecyclerView(this);
                view.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

                view.setAdapter(adapter);

                readersSection.addView(view);

                sectionsView.addView(readersSection);
            } else {
                // In a one-to-one chat the displayed markers are listed under the sent marker in
                // the same section, and readersSection stays null, so an empty cursor simply
                // leaves the list empty.
                RecyclerView view = new RecyclerView(this);
                view.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

                view.setAdapter(adapter);

                LinearLayout section = updateOrientation();

                section.addView(marker);
                section.addView(view);

                sectionsView.addView(section);
            }
        } else {
            // Incoming or failed messages show no delivery time or marker on the cell, only the
            // plain timestamp below.
            cell.clearDeliveryTime();
            cell.clearDeliveryMarker();

            TimestampView view = new TimestampView(this);
            view.setTimestamp(message.getTimestamp());

            LinearLayout section = updateOrientation();
            section.addView(view);

            sectionsView.addView(section);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Always queries DISPLAYED markers for this message; the loader id and args are ignored.
        return ChatManager.createMarkersLoader(this, messageId, MessageMarker.Type.DISPLAYED);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Updates whichever RecyclerView currently holds the adapter; the section visibility below
        // depends on the current readersSection.
        adapter.swapCursor(data);

        // Hides the group readers section when the count is zero, e.g. 0 readers gives GONE and 3
        // readers gives VISIBLE.
        if (readersSection != null)
            readersSection.setVisibility((data.getCount() > 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so no row reads from a cursor the loader is releasing.
        adapter.swapCursor(null);

        if (readersSection != null)
            readersSection.setVisibility(View.GONE);
    }

    /**
     * Binds marker rows from a loader cursor, and tracks the cursor's validity through a
     * DataSetObserver so it never reads a cursor that has been invalidated.
     */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final MessageActivity activity;

        private Cursor cursor;
        private boolean hasCursor;

        private final CursorObserver observer = new CursorObserver();

        private MessageAdapter() {
            this.activity = MessageActivity.this;
        }

        /**
         * The previous cursor is only unregistered here, not closed, so its later change events no
         * longer reach this adapter.
         */
        public void swapCursor(Cursor cursor) {
            if (this.cursor != null) {
                this.cursor.unregisterDataSetObserver(observer);
                this.cursor = null;
            }

            this.cursor = cursor;

            if (this.cursor != null) {
                this.hasCursor = true;
                this.cursor.registerDataSetObserver(observer);
            } else {
                this.hasCursor = false;
            }

            // Called in every case, so passing null also clears the list to zero rows.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // hasCursor guards the count: after swapCursor(null) or an invalidation it yields 0
            // without calling into the cursor.
            return hasCursor ? cursor.getCount() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Same type for every row: 2 (user rows) in a group chat, 1 (delivery rows) otherwise;
            // onCreateViewHolder accepts only these two values.
            return activity.isGroup ? 2 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1)
                return new DeliveryMarkerHolder(new DeliveryMarkerView(parent.getContext()));
            else if (viewType == 2)
                return new UserMarkerHolder(new UserMarkerView(parent.getContext()));
            else
                throw new RuntimeException("unexpected view type: " + viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows map one-to-one to cursor rows, so the position moves the shared cursor before
            // ChatManager reads the marker from it.
            cursor.moveToPosition(position);
            MessageMarker marker = ChatManager.markerFromCursor(cursor);

            if (holder instanceof DeliveryMarkerHolder) {
                DeliveryMarkerView view = ((DeliveryMarkerHolder)holder).markerView;
                // Holders are reused between positions, so the icon, tint and texts are cleared
                // first; a marker type other than DISPLAYED leaves the row blank.
                view.reset();

                switch (marker.getType()) {
                    case DISPLAYED:
                        view.setIconResource(R.drawable.toktv_chat_marker_sent);
                        view.setIconTint(R.color.toktv_chat_marker_displayed);
                        view.setLabelResource(R.string.toktv_chat_message_marker_displayed);
                        view.setTimestamp(marker.getTimestamp());
                        break;
                }
            } else if (holder instanceof UserMarkerHolder) {
                // In group rows the reader's avatar and name replace the icon and label; the
                // fields are cleared first because the view may be recycled.
                UserMarkerView view = ((UserMarkerHolder)holder).markerView;
                view.clear();
                view.setUser(marker.getUser());
                view.setTimestamp(marker.getTimestamp());
            }
        }

        private class DeliveryMarkerHolder extends RecyclerView.ViewHolder {

            private DeliveryMarkerView markerView;

            private DeliveryMarkerHolder(DeliveryMarkerView markerView) {
                super(markerView);
                this.markerView = markerView;
            }
        }

        private class UserMarkerHolder extends RecyclerView.ViewHolder {

            private UserMarkerView markerView;

            private UserMarkerHolder(UserMarkerView markerView) {
                super(markerView);
                this.markerView = markerView;
            }
        }

        /**
         * Keeps hasCursor in step with the cursor: onChanged marks it usable again and
         * onInvalidated marks it unusable, and both refresh the list.
         */
        private class CursorObserver extends DataSetObserver {

            final MessageAdapter adapter;

            private CursorObserver() {
                this.adapter = MessageAdapter.this;
            }

            @Override
            public void onChanged() {
                super.onChanged();

                adapter.hasCursor = true;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();

                adapter.hasCursor = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Date and time of a message that has no delivery sections.
     */
    private static class TimestampView extends FrameLayout {

        private TextView dateView;
        private TextView timeView;

        private TimestampView(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_timestamp, this, true);

            dateView = (TextView)findViewById(R.id.toktv_date);
            timeView = (TextView)findViewById(R.id.toktv_time);
        }

        private void setTimestamp(Date timestamp) {
            Context context = getContext();

            // Android's DateFormat takes the date and time patterns from the device locale and
            // user settings, such as its 12- or 24-hour preference.
            dateView.setText(DateFormat.getDateFormat(context).format(timestamp));
            timeView.setText(DateFormat.getTimeFormat(context).format(timestamp));
        }
    }

    /**
     * Row for one group reader, showing the user plus the date and time that user displayed the
     * message.
     */
    private static class UserMarkerView extends FrameLayout {

        private AvatarView avatarView;
        private UserDisplayNameView nameView;
        private TextView dateView;
        private TextView timeView;

        private UserMarkerView(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_user_marker, this, true);

            avatarView = (AvatarView)findViewById(R.id.toktv_user_avatar);
            nameView = (UserDisplayNameView)findViewById(R.id.toktv_user_displayname);
            dateView = (TextView)findViewById(R.id.toktv_date);
            timeView = (TextView)findViewById(R.id.toktv_time);
        }

        /**
         * Resets every field, so a recycled row never shows the previous reader while the new one
         * is bound.
         */
        private void clear() {
            avatarView.setUser(null);
            nameView.setUser(null);
            dateView.setText("");
            timeView.setText("");
        }

        private void setUser(User user) {
            avatarView.setUser(user);
            nameView.setUser(user);
        }

        private void setTimestamp(Date timestamp) {
            Context context = getContext();

            dateView.setText(DateFormat.getDateFormat(context).format(timestamp));
            timeView.setText(DateFormat.getTimeFormat(context).format(timestamp));
        }
    }

    /**
     * Row with an optional separator, a tinted icon, a label, and a date and time; it is used both
     * for section headers and for one-to-one list rows.
     */
    private static class DeliveryMarkerView extends FrameLayout {

        private View separatorView;
        private ImageView iconView;
        private TextView textView;
        private TextView dateView;
        private TextView timeView;

        private DeliveryMarkerView(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_delivery_marker, this, true);

            separatorView = findViewById(R.id.toktv_separator);
            iconView = (ImageView)findViewById(R.id.toktv_image);
            textView = (TextView)findViewById(R.id.toktv_text);
            dateView = (TextView)findViewById(R.id.toktv_date);
            timeView = (TextView)findViewById(R.id.toktv_time);
        }

        private void reset() {
            // Restores the separator that hideSeparator may have removed, returning the view to
            // its freshly inflated state.
            separatorView.setVisibility(View.VISIBLE);
            iconView.setImageBitmap(null);
            iconView.clearTokTvColorFilter();
            textView.setText("");
            dateView.setText("");
            timeView.setText("");
        }

        private void hideSeparator() {
            separatorView.setVisibility(View.GONE);
        }

        private void setIconResource(int resourceId) {
            iconView.setImageResource(resourceId);
        }

        /**
         * colorId is a color resource id and is resolved through ResourceCompat, not a color
         * value.
         */
        private void setIconTint(int colorId) {
            iconView.setTokTvColorFilter(ResourceCompat.getColorCompat(getContext(), colorId));
        }

        private void setLabelResource(int resourceId) {
            textView.setText(resourceId);
        }

        private void setTimestamp(Date timestamp) {
            Context context = getContext();

            dateView.setText(DateFormat.getDateFormat(context).format(timestamp));
            timeView.setText(DateFormat.getTimeFormat(context).format(timestamp));
        }
    }
}
