/*
 * Renders a chat action message as one line: the sender's short display name in bold, coloured and
 * clickable, followed by the action text from ChatActionMessage in the action colour, plus a time
 * label. The base class's bind stores the message and calls refresh. refresh resolves the sender
 * from the message direction, casts the content to an action, renders it, and registers this cell
 * as a UserManager listener for the sender and for every user the action mentions. unbind removes
 * those listeners, and onUserUpdated renders again with fresh user data.
 */
package tv.tok.ui.vfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.chat.ChatActionMessage;
import tv.tok.chat.Message;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;

@SuppressLint("ViewConstructor")
class ActionChatCell extends ChatCellView implements UserManager.UserListener {
    /**
     * Assigned in createView, which the base constructor calls before this class's field
     * initializers run, so it must keep no initializer or the assigned view would be overwritten
     * with null.
     */
    private TextView timestampView3;
    private TextView messageView;
    private DateFormat timeFormat;

    // current data
    private Message.Content.Action action;
    private User user;
    /**
     * Users mentioned in the action, kept so that unbind removes exactly the listeners that
     * refresh added; null when none were found.
     */
    private User[] users;

    public ActionChatCell(Activity activity) {
        super(activity);
        // Set only after super returns, so createView, which runs inside the base constructor,
        // cannot use it.
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    private void renderAction() {
        String name = null;
        int nameColor = 0;
        if (user != null) {
            name = user.getDisplayNameShort();
            nameColor = NameColorPicker.colorForUser(activity, user);
        }
        String message;
        try {
            message = ChatActionMessage.render(activity, action);
        } catch (Exception e) {
            // Any exception from the renderer falls back to a fixed placeholder text, so the text
            // view is still overwritten.
            message = "<unsupported message type>";
        }

        // Without a name (no sender, or an empty display name) the plain action text is shown with
        // no spans.
        if (StringUtils.isEmpty(name)) {
            messageView.setText(message);
        }
        else {
            final int nameLength = name.length();
            // The name spans cover 0..nameLength and the action colour covers the rest, space
            // included: for name "Ann" and message "joined", the text "Ann joined" gets name spans
            // on 0..3 and the action colour on 3..10.
            String messageString = name + " " + message;
            SpannableString spannable = new SpannableString(messageString);
            spannable.setSpan(new ClickableSpan() {
                // Tapping the name forwards this cell's sender to the base class listeners.
                public void onClick(View widget) { notifyUserChanged(user); }
                public void updateDrawState(TextPaint ds) { ds.setUnderlineText(false); }
            }, 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(nameColor), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // set action text color for message
            spannable.setSpan(new ForegroundColorSpan(
                    ResourceCompat.getColorCompat(activity, R.color.toktv_vfc_action_fg)),
                    nameLength, messageString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            messageView.setText(spannable);
            // LinkMovementMethod is what makes the ClickableSpan react to taps; without it the
            // name is only styled text.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.toktv_view_vfc_chat_cell_action, parent, false);
        timestampView3 = (TextView) view.findViewById(R.id.toktv_timestamp);
        messageView = (TextView) view.findViewById(R.id.toktv_message);
        return view;
    }

    @Override
    protected void refresh() {
        Date timestamp = message.getTimestamp();
        if (timestamp != null) {
            timestampView3.setText(timeFormat.format(timestamp));
        }

        // IN messages show their own sender, OUT messages show the signed-in user, and any other
        // direction shows no name.
        switch (message.getDirection()) {
            case IN:
                user = message.getUser();
                break;
            case OUT:
                user = SessionManager.getCurrentUser();
                break;
            default:
                user = null;
                break;
        }
        // Non-action content makes the cast throw, which leaves action null; renderAction then
        // falls back to the placeholder if rendering fails.
        try { action = (Message.Content.Action) message.getContent(); }
        catch (Exception e) { action = null; }

        renderAction();

        // The sender is both listened to and loaded, so onUserUpdated can redraw the name once its
        // data arrives.
        if (user != null) {
            UserManager.addUserListener(user, this);
            UserManager.loadUser(activity, user);
        }

        // load additional users from the action message
        User[] extraUsers = ChatActionMessage.extractUsers(AppConfig.appContext, action);
        // Mentioned users are only listened to, not loaded; the field keeps its previous value
        // when the array is empty.
        if (extraUsers.length > 0) {
            users = extraUsers;
            for (User extraUser : users) {
                UserManager.addUserListener(extraUser, this);
            }
        }
    }

    @Override
    protected void unbind() {
        // reset fields
        this.action = null;
        this.message = null;

        if (user != null) {
            UserManager.removeUserListener(user, this);
            user = null;
        }
        if (users != null) {
            for (User extraUser : users) {
                UserManager.removeUserListener(extraUser, this);
            }
            users = null;
        }

        if (timestampView3 != null) {
            timestampView3.setText("");
        }
        if (messageView != null) {
            messageView.setText("");
        }
    }

    @Override
    public void onUserUpdated(User user) {
        // The stored sender is replaced only when the update is for that same user; updates for
        // mentioned users just trigger a re-render with the current data.
        if (this.user != null && this.user.equals(user)) {
            this.user = user;
        }
        renderAction();
    }
}
