/*
 * Feeds chat messages from a cursor into ChatCell views. One view type is created for each
 * direction and message type pair. Binding looks at the previous row to decide whether to show a
 * time header and the sender, and then sets the delivery time and status marker. A long press
 * opens a dialog that opens message details or deletes the message through ChatManager, with a
 * loader shown while the delete runs.
 */
package tv.tok.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;

class ChatMessageAdapter
        extends CursorAdapter {

    private Activity activity;
    private Chat chat;
    private boolean groupChat;

    ChatMessageAdapter(Activity activity, Chat chat) {
        // Registers a content observer on the cursor so the adapter reacts when the underlying
        // messages change.
        super(activity, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
        this.chat = chat;
        // Computed once from the constructor's chat; setChat does not change it.
        groupChat = Chat.Type.GROUP.equals(chat.getType());
    }

    private void showOptions(final Message message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));

        builder.setTitle(R.string.toktv_chat_message_option_title);
        builder.setItems(
                new String[]{
                        activity.getString(R.string.toktv_chat_message_option_details),
                        activity.getString(R.string.toktv_chat_message_option_delete),
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The index matches the order of the item array: 0 opens details, 1
                        // deletes.
                        if (which == 0) {
                            openDetails(message);
                        } else if (which == 1) {
                            final LoaderDialog loader =
                                    new LoaderDialog(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
                            loader.show();
                            ChatManager.deleteMessage(
                                    activity,
                                    chat,
                                    message,
                                    true,
                                    new ChatManager.Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            // The loader is dismissed on both success and error,
                                            // so it never stays on screen after the call
                                            // completes.
                                            loader.dismiss();
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            loader.dismiss();
                                            Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                            );
                        }
                    }
                }
        );
        builder.show();
    }

    private void openDetails(Message message) {
        Intent intent = new Intent(activity, MessageActivity.class);
        intent.putExtra("messageId", message.getId());
        IntentLauncher.startActivityWithOrientation(activity, intent);
    }

    /**
     * Replaces the chat used by later binds and deletes.
     */
    void setChat(Chat chat) {
        this.chat = chat;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per direction and message type
        return Message.Direction.values().length * Message.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            Message.Direction direction = ChatManager.directionFromCursor(cursor);
            Message.Type type = ChatManager.typeFromCursor(cursor);
            // Packs both enums into one index; for example, if Type had 3 values, direction
            // ordinal 1 and type ordinal 2 give 1 * 3 + 2 = 5, always below the getViewTypeCount
            // product.
            return direction.ordinal() * Message.Type.values().length + type.ordinal();
        }

        // Throw logic error
        throw new IllegalStateException("couldn't move cursor to position " + position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows aren't selectable through the list; interaction goes through each cell's long-click
        // listener.
        return false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
        Message.Direction direction = ChatManager.directionFromCursor(cursor);
        Message.Type type = ChatManager.typeFromCursor(cursor);
        return ChatCell.create(activity, direction, type, groupChat);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ChatCell cell = (ChatCell) view;
        final Message message = ChatManager.messageFromCursor(cursor);

        // Add extra configuration to message view
        boolean user = false;
        boolean calendar = false;
        User sender = message.getUser();

        if (cursor.isFirst()) {
            // Always show first
            user = true;
            calendar = true;
        } else {
            // Show calendar if more than one hour difference to prev,
            // show user if prev has another direction or another user than current
            cursor.moveToPrevious();
            Message prev = ChatManager.messageFromCursor(cursor);
            // One hour is 3,600,000 ms, so a message at 11:05 after one at 10:00 gets a header,
            // and one at 10:59 does not.
            if (message.getTimestamp().getTime() - prev.getTimestamp().getTime() >= 1000 * 60 * 60) {
                calendar = true;
            }
            if (!prev.getDirection().equals(message.getDirection())) {
                user = true;
            } else if (prev.getUser() != null && !prev.getUser().equals(sender)) {
                user = true;
            }
            // Moves back to the current row, because the caller expects the cursor unchanged after
            // bindView.
            cursor.moveToNext();
        }

        cell.setHeaderTime(calendar ? message.getTimestamp() : null);

        // The sender is only ever shown on incoming messages.
        if (user && Message.Direction.IN.equals(message.getDirection())) {
            cell.bindUser(sender);
        } else {
            cell.bindUser(null);
        }

        // Set timestamps for messages in and out, clear them for everything else
        if (Message.Direction.IN.equals(message.getDirection())) {
            cell.setDeliveryTime(message.getTimestamp());
            cell.clearDeliveryMarker();
        } else if (Message.Direction.OUT.equals(message.getDirection()) && !Message.Status.ERROR.equals(message.getStatus())) {
            cell.setDeliveryTime(message.getTimestamp());
            cell.updateDeliveryMarker(message.getStatus(), message.getDelivery());
        } else {
            cell.clearDeliveryTime();
            cell.clearDeliveryMarker();
        }

        // Clears the previous content before binding, since cells are recycled between messages of
        // the same view type.
        cell.unbindContent();
        cell.bind(chat, message);

        ((LinearLayout) cell).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showOptions(message);
                return true;
            }
        });
    }
}
