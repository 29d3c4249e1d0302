/*
 * Renders a sound chat message: an optional clickable, coloured sender name followed by the sound
 * caption, a ChatSoundView pointed at the content's icon and sound URLs, and a time label. refresh
 * resolves the sender from the message direction and calls renderSound. renderSound also registers
 * this cell as a UserManager listener and asks for the user to be loaded. onUserUpdated stores the
 * new user and renders again. unbind removes the listener, clears the text and resets the sound
 * view.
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

import tv.tok.R;
import tv.tok.chat.Message;
import tv.tok.session.SessionManager;
import tv.tok.ui.chat.ChatSoundView;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;

@SuppressLint("ViewConstructor")
class SoundChatCell extends ChatCellView implements UserManager.UserListener {
    private DateFormat timeFormat;
    /**
     * Assigned in createView from the base constructor, so it must carry no initializer or it
     * would be reset to null.
     */
    private TextView timestampView4;
    private TextView messageView;
    private ChatSoundView soundView;

    // current data
    private User user;

    public SoundChatCell(Activity activity) {
        super(activity);
        // Assigned after super returns, so createView must not use it.
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    /**
     * Takes the user and message as parameters so onUserUpdated can render again with the updated
     * user; each call registers the listener and requests a load again.
     */
    private void renderSound(final User user, Message msg) {
        String name = null;
        int nameColor = 0;
        if (user != null) {
            name = user.getDisplayNameShort();
            nameColor = NameColorPicker.colorForUser(activity, user);
            UserManager.addUserListener(user, this);
            UserManager.loadUser(activity, user);
        }

        if (StringUtils.isEmpty(name)) {
            // With no name, the caption resource is shown alone and unstyled.
            messageView.setText(R.string.toktv_vfc_message_sound_caption);
        }
        else {
            final int nameLength = name.length();
            // The name spans cover 0..nameLength and the action colour covers the rest, including
            // the separating space; for a four-letter name the caption colour starts at index 4.
            String messageString = name + " " + activity.getString(R.string.toktv_vfc_message_sound_caption);
            SpannableString spannable = new SpannableString(messageString);
            spannable.setSpan(new ClickableSpan() {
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
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Any failure while reading the sound content or setting the source is swallowed, so the
        // caption still shows without a playable source.
        try {
            Message.Content.Sound soundContent = (Message.Content.Sound) msg.getContent();
            soundView.setSource(soundContent.getIconUrl(), soundContent.getSoundUrl());
        } catch (Throwable e) {
            // do nothing
        }
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.toktv_view_vfc_chat_cell_sound, parent, false);
        timestampView4 = (TextView) view.findViewById(R.id.toktv_timestamp);
        messageView = (TextView) view.findViewById(R.id.toktv_message);
        soundView = (ChatSoundView) view.findViewById(R.id.toktv_chat_sound_view);
        return view;
    }

    @Override
    protected void refresh() {
        Date timestamp = message.getTimestamp();
        if (timestamp != null) {
            timestampView4.setText(timeFormat.format(timestamp));
        }

        // IN uses the message sender, OUT uses the signed-in user, and other directions show no
        // name.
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

        renderSound(user, message);
    }

    @Override
    protected void unbind() {
        // reset fields
        this.message = null;

        if (user != null) {
            UserManager.removeUserListener(user, this);
            user = null;
        }

        if (timestampView4 != null) {
            timestampView4.setText("");
        }
        if (messageView != null) {
            messageView.setText("");
        }
        if (soundView != null) {
            // Reset so that a reused cell does not keep the previous message's sound.
            soundView.reset();
        }
    }

    @Override
    public void onUserUpdated(User user) {
        // Replaces the stored user with whichever user was updated, then renders the current
        // message again with it.
        this.user = user;
        renderSound(this.user, message);
    }
}
