/*
 * Renders a text chat message with an optional clickable, coloured sender name, turns web, email,
 * phone and map matches into links, and routes link taps through LinkProcessor. Messages from bot
 * users get extra handling: each rendered link is logged as an ad view, each tapped link as an ad
 * click, and http or https links that LinkProcessor does not handle open in WebActivity. refresh
 * picks the sender from the message direction and calls renderText, which also registers this cell
 * with UserManager and requests the user. onUserUpdated renders again, and unbind removes the
 * listener.
 */
package tv.tok.ui.vfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import tv.tok.R;
import tv.tok.ads.AdLogger;
import tv.tok.chat.Message;
import tv.tok.links.LinkProcessor;
import tv.tok.session.SessionManager;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.text.ClickableLinkMovementMethod;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

@SuppressLint("ViewConstructor")
class TextChatCell extends ChatCellView implements UserManager.UserListener {
    private DateFormat timeFormat;
    private TextView timestampView5;
    private TextView messageView;

    // current data
    private User user;

    public TextChatCell(Activity activity) {
        super(activity);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    /**
     * Takes the user as a parameter so onUserUpdated can pass the updated one; every call
     * registers the listener and requests a load again.
     */
    private void renderText(final User user, Message message) {
        String name = null;
        int nameColor = 0;
        if (user != null) {
            name = user.getDisplayNameShort();
            nameColor = NameColorPicker.colorForUser(activity, user);
            UserManager.addUserListener(user, this);
            UserManager.loadUser(activity, user);
        }
        String text;
        try {
            Message.Content.Text textContent = (Message.Content.Text) message.getContent();
            text = textContent.getText();
        } catch (Exception e) {
            // A cast failure on non-text content substitutes a placeholder, which is then
            // linkified like any other text.
            text = "<unsupported message type>";
        }
        // Captured as final so the movement method and the view-logging loop below agree on
        // whether this is a bot message.
        final boolean isBotMessage = user != null && user.isBot();

        Spannable messageContent;
        if (StringUtils.isEmpty(name)) {
            // no user
            messageContent = new SpannableString(text);
        } else {
            // user appended by text message
            final int nameLength = name.length();
            // The name spans cover 0..nameLength and the message colour covers the rest: for "Bo"
            // and "hi", the text "Bo hi" has name spans on 0..2 and the message colour on 2..5.
            String concat = name + " " + text;
            SpannableString spannable = new SpannableString(concat);
            spannable.setSpan(new ClickableSpan() {
                public void onClick(View widget) {
                    notifyUserChanged(user);
                }

                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(nameColor), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // set text color for message
            spannable.setSpan(new ForegroundColorSpan(
                    ResourceCompat.getColorCompat(activity, R.color.toktv_vfc_fg)),
                    nameLength, concat.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            messageContent = spannable;
        }

        // Linkify runs first, so LinkProcessor.applyLinks works on text that already carries link
        // spans.
        Linkify.addLinks(messageContent, Linkify.ALL);

        LinkProcessor processor = LinkProcessor.getInstance();
        processor.applyLinks(messageContent);

        messageView.setText(messageContent);
        // Returns true only after opening a bot's web link in WebActivity; links that
        // LinkProcessor handles, and all other links, return false.
        messageView.setMovementMethod(new ClickableLinkMovementMethod() {
            @Override
            protected boolean onLinkClick(String uri, View view) {
                // The click is logged before any handling, so a bot link tap is counted even when
                // LinkProcessor then takes it.
                if (isBotMessage) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("id", uri);
                    params.put("bot", user.getJidWithoutResource());
                    AdLogger.log(activity, LogAdvertisingEvent.BOT_LINK_CLICK, params);
                }

                LinkProcessor processor = LinkProcessor.getInstance();
                if (processor.handle(activity, uri)) {
                    return false;
                }
                else if (isBotMessage) {
                    //check if url is valid
                    if (uri.startsWith("http://") || uri.startsWith("https://")) {
                        openUrl(uri);
                        return true;
                    }
                }

                return false;
            }
        });

        // log "ad" views (only from bots)
        URLSpan[] urls = messageContent.getSpans(0, messageContent.length(), URLSpan.class);
        if (isBotMessage && urls != null && urls.length > 0) {
            for (URLSpan span : urls) {
                String url = span.getURL();

                HashMap<String, String> params = new HashMap<>();
                params.put("id", url);
                params.put("bot", user.getJidWithoutResource());
                AdLogger.log(activity, LogAdvertisingEvent.BOT_LINK_VIEW, params);
            }
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", url);
        // Starts the in-app browser with the URL under the "url" extra.
        IntentLauncher.startActivityWithOrientation(activity, intent);
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.toktv_view_vfc_chat_cell_text, parent, false);
        timestampView5 = (TextView) view.findViewById(R.id.toktv_timestamp);
        messageView = (TextView) view.findViewById(R.id.toktv_message);
        return view;
    }

    @Override
    protected void refresh() {
        Date timestamp = message.getTimestamp();
        if (timestamp != null) {
            timestampView5.setText(timeFormat.format(timestamp));
        }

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

        renderText(user, message);
    }

    @Override
    protected void unbind() {
        // reset fields
        this.message = null;

        if (user != null) {
            UserManager.removeUserListener(user, this);
            user = null;
        }
        if (timestampView5 != null) {
            timestampView5.setText("");
        }
        if (messageView != null) {
            messageView.setText("");
        }
    }

    @Override
    public void onUserUpdated(User user) {
        // Stores whichever user was updated and renders again, so the name shown follows that
        // user.
        this.user = user;
        renderText(this.user, message);
    }
}
