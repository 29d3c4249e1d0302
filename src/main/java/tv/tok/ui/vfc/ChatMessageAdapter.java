/*
 * Binds chat message rows from a cursor into ChatCellView cells, with one view type per message
 * type, and shows a timestamp on a cell when its row is the first or comes at least 3,600,000 ms
 * after the row before it. Each cell reports user taps back to this adapter through onUserChanged.
 * That opens a bottom sheet of call, message, profile and friend-request actions for anyone but
 * the signed-in user, and the user's friend status decides which buttons are hidden.
 */
package tv.tok.ui.vfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.conference.ConferenceManager;
import tv.tok.session.SessionManager;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;
import tv.tok.xmpp.TokTvClient;

class ChatMessageAdapter extends CursorAdapter implements ChatCellView.UserUpdateListener {

    private Activity activity;
    private Chat chat;

    ChatMessageAdapter(Activity activity, Chat chat) {
        super(activity, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
        this.chat = chat;
    }

    /**
     * Only rows bound after this call use the new chat; cells already on screen keep the old one
     * until they are rebound.
     */
    void setChat(Chat chat) {
        this.chat = chat;
    }

    /**
     * Must cover the range of getItemViewType, which returns a Message.Type ordinal, so recycled
     * cells are reused only for the same message type.
     */
    @Override
    public int getViewTypeCount() {
        return Message.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            return ChatManager.typeFromCursor(cursor).ordinal();
        } else {
            // A position the cursor cannot reach throws instead of falling back to some default
            // type.
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Message.Type type = ChatManager.typeFromCursor(cursor);
        ChatCellView v = ChatCellView.create(activity, type);
        // Every cell reports user taps to this adapter, which is how onUserChanged is reached.
        v.addListener(this);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChatCellView v = (ChatCellView) view;
        // Clears what a recycled cell held for its previous message before the new row is bound.
        v.unbind();

        Message msg = ChatManager.messageFromCursor(cursor);

        boolean twoHoursApart;
        if (cursor.isFirst()) {
            twoHoursApart = true;
        } else {
            // Reads the previous row, then steps forward again to leave the cursor on the row
            // CursorAdapter handed in. Example: a previous message at 10:00:00 and this one at
            // 10:59:59 differ by 3,599,000 ms, so no timestamp is shown; at 11:00:00 the gap is
            // 3,600,000 ms and it is shown.
            cursor.moveToPrevious();
            Message previous = ChatManager.messageFromCursor(cursor);
            long timeDiffMillis = msg.getTimestamp().getTime() - previous.getTimestamp().getTime();
            twoHoursApart = timeDiffMillis >= 3600_000;
            cursor.moveToNext();
        }
        v.setTimestamp(twoHoursApart ? msg.getTimestamp() : null);

        v.bind(chat, msg);
    }

    @Override
    public boolean isEnabled(int position) {
        // No row acts as a selectable list item; interaction goes through the cells' own
        // listeners.
        return false;
    }

    @Override
    public void onUserChanged(final User user) {
        if (user.equals(SessionManager.getCurrentUser())) {
            // No actions for the current user
            return;
        }

        // A fresh sheet is built for each tap; any lookup may return null, so every button is
        // wired and hidden only when it is present.
        final BottomSheetDialog sheet = new BottomSheetDialog(activity);
        sheet.setContentView(R.layout.toktv_dialog_vfc_user_actions);

        TextView username = (TextView) sheet.findViewById(R.id.toktv_vfc_dialog_user);
        if (null != username) {
            username.setText(user.getDisplayNameLong());
        }
        TextView callBtn = (TextView) sheet.findViewById(R.id.toktv_vfc_dialog_call);
        if (null != callBtn) {
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User[] userList = { user };
                    final LoaderDialog loader = new LoaderDialog(activity);
                    loader.show();
                    ConferenceManager.startConference(activity, userList, new ConferenceManager.StartConferenceCallback() {
                        @Override
                        public void onSuccess() {
                            // A started conference ends this activity; on failure a toast is shown
                            // and the loader is dismissed if the activity is still alive.
                            activity.finish();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Toast.makeText(activity, activity.getString(R.string.toktv_toast_general_error), Toast.LENGTH_LONG).show();
                            if (!activity.isFinishing()) {
                                loader.dismiss();
                            }
                        }
                    });
                    if (!activity.isFinishing()) {
                        loader.dismiss();
                    }
                }
            });
        }
        TextView messageBtn = (TextView) sheet.findViewById(R.id.toktv_vfc_dialog_send_message);
        if (null != messageBtn) {
            messageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.isFinishing()) {
                        sheet.dismiss();
                    }

                    // The sheet is dismissed only while the activity is alive, but the chat is
                    // started either way.
                    ChatActivity.startChat(activity, user);
                }
            });
        }
        TextView infoBtn = (TextView) sheet.findViewById(R.id.toktv_vfc_dialog_view_profile);
        if (null != infoBtn) {
            infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.isFinishing()) {
                        sheet.dismiss();
                        Intent intent = new Intent(activity, VFCUserInfoActivity.class);
                        // The profile screen receives the user's JID without resource under the
                        // "jid" extra.
                        intent.putExtra("jid", user.getJidWithoutResource());
                        IntentLauncher.startActivityWithOrientation(activity, intent);
                    }
                }
            });
        }
        final TextView friendReqBtn = (TextView) sheet.findViewById(R.id.toktv_vfc_dialog_send_friend_request);
        if (null != friendReqBtn) {
            friendReqBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.isFinishing()) {
                        sheet.dismiss();
                    }
                    final LoaderDialog loader = new LoaderDialog(activity);
                    loader.show();
                    TokTvClient.getInstance().sendFriendRequest(user, new TokTvClient.Callback<Void, Exception>() {
                        @Override
                        public void onSuccess(Void result) {
                            if (!activity.isFinishing()) {
                                loader.dismiss();
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            if (!activity.isFinishing()) {
                                loader.dismiss();
                            }
                            // The error toast uses the application context, so it can still be
                            // shown after the activity has finished.
                            Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }

        // BOTH hides only the friend-request button; TO and BLOCKED hide friend request, message
        // and call, leaving the profile; NONE hides call and message, leaving friend request and
        // profile; any other status shows every button that is present.
        switch (user.getFriendStatus()) {
            case BOTH:
                if (null != friendReqBtn) {
                    friendReqBtn.setVisibility(View.GONE);
                }
                break;
            case TO:
            case BLOCKED:
                if (null != friendReqBtn) {
                    friendReqBtn.setVisibility(View.GONE);
                }
                if (null != messageBtn) {
                    messageBtn.setVisibility(View.GONE);
                }
                if (null != callBtn) {
                    callBtn.setVisibility(View.GONE);
                }
                break;
            case NONE:
                if (null != callBtn) {
                    callBtn.setVisibility(View.GONE);
                }
                if (null != messageBtn) {
                    messageBtn.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        // The sheet is not shown on a finishing activity's window.
        if (!activity.isFinishing()) {
            sheet.show();
        }
    }

}
