/*
 * Cell for text messages: a bubble aligned and colored by direction, and for outgoing cells an
 * error label below it. bindContent tints the bubble by status, detects links with Linkify and
 * LinkProcessor, and routes link clicks through LinkProcessor. For messages from a bot user it
 * logs link views and clicks, and opens unhandled http and https links in WebActivity. A failed
 * outgoing message makes the whole cell retry the send on click.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import tv.tok.R;
import tv.tok.ads.AdLogger;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.links.LinkProcessor;
import tv.tok.text.ClickableLinkMovementMethod;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

@SuppressLint("ViewConstructor")
class ChatTextCell extends ChatCell {
	private TextView textView;
	private TextView errorView;

	public ChatTextCell(
		@NonNull Activity activity,
		@NonNull Message.Direction direction,
		boolean isGroup
	) {
		super(activity, direction, isGroup);
	}

	/**
	 * Starts WebActivity with the link under the extra key "url", launched through IntentLauncher.
	 */
	private void openUrl(String url) {
		Intent intent = new Intent(super.activity, WebActivity.class);
		intent.putExtra("url", url);

		IntentLauncher.startActivityWithOrientation(super.activity, intent);
	}

	/**
	 * Runs from the parent constructor, so foregroundColor and linkColor are already set. For a
	 * STATUS direction the text view is inflated but never added.
	 */
	@Override
	protected void addContent(@NonNull LinearLayout container) {
		this.textView = (TextView) LayoutInflater.from(super.activity).inflate(R.layout.toktv_view_chat_cell_text, this, false);
		this.textView.setTextColor(super.foregroundColor);
		this.textView.setLinkTextColor(super.linkColor);

		LayoutParams lp;

		if (super.direction == Message.Direction.IN) {
			this.textView.setBackgroundResource(R.drawable.toktv_chat_baloon_in_bg);

			lp = (LayoutParams) this.textView.getLayoutParams();
			lp.gravity = Gravity.START;

			container.addView(this.textView, lp);
		}
		else if (super.direction == Message.Direction.OUT) {
			this.textView.setBackgroundResource(R.drawable.toktv_chat_baloon_out_bg);

			lp = (LayoutParams) this.textView.getLayoutParams();
			lp.gravity = Gravity.END;

			container.addView(this.textView, lp);

			this.errorView = (TextView) LayoutInflater.from(super.activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
			lp = (LayoutParams) this.errorView.getLayoutParams();
			lp.gravity = Gravity.END;

			container.addView(this.errorView, lp);
		}
	}

	/**
	 * Forwards the listener to the text view so long presses on the bubble reach the same
	 * listener.
	 */
	@Override
	public void setOnLongClickListener(@Nullable OnLongClickListener listener) {
		super.setOnLongClickListener(listener);

		this.textView.setOnLongClickListener(listener);
	}

	@Override
	protected void unbindContent() {
	}

	@Override
	protected void bindContent() {
		Message.Status status = super.message.getStatus();

		int backgroundColor;

		if (status == Message.Status.ERROR) {
			backgroundColor = super.errorColor;
		}
		else {
			backgroundColor = super.backgroundColor;
		}

		// MULTIPLY tints the bubble drawable; for incoming cells errorColor equals the normal
		// background.
		this.textView.getBackground().setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY));

		String text;
		// Content that is not text, such as the fallback types from create, fails the cast and
		// shows a placeholder.
		try {
			text = ((Message.Content.Text) super.message.getContent()).getText();
		}
		catch (Exception e) {
			text = "<unsupported message type>";
		}

		final User user = super.message.getUser();

		// Messages with no user are treated as not coming from a bot.
		final boolean isBot = user != null && user.isBot();

		// One object with two static types: Linkify adds spans to it, then LinkProcessor adds its
		// links to the same object.
		Spannable spannable = new SpannableString(text);
		SpannableString spannableString = (SpannableString) spannable;
		Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
		LinkProcessor.getInstance().applyLinks(spannableString);
		this.textView.setText(spannableString);

		// A new movement method is set on every bind so its handler captures this message's user
		// and bot flag.
		this.textView.setMovementMethod(new ClickableLinkMovementMethod()
		{
			@Override
			protected boolean onLinkClick(final String link, View text) {
				// Bot link clicks are logged before LinkProcessor handles the link.
				if (isBot) {
					final HashMap<String, String> event = new HashMap<>();
					event.put("id", link);
					event.put("bot", user.getJidWithoutResource());

					AdLogger.log(activity, LogAdvertisingEvent.BOT_LINK_CLICK, event);
				}
				boolean shouldTriggerLinkHandlers = LinkProcessor.getInstance().handle(activity, link);

				if (!shouldTriggerLinkHandlers && isBot) {
					if (link.startsWith("http://") || link.startsWith("https://")) {
						openUrl(link);

						return true;
					}
				}

				return shouldTriggerLinkHandlers;
			}
		});

		// Collects every URLSpan on the text after both linking passes.
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

		// Each bind of a bot message logs one view event per URL span, so rebinding the same
		// message logs again.
		if (isBot) {
			if (spans != null && spans.length > 0) {
				for (URLSpan span : spans) {
					String url = span.getURL();
					final HashMap<String, String> event = new HashMap<>();
					event.put("id", url);
					event.put("bot", user.getJidWithoutResource());

					AdLogger.log(super.activity, LogAdvertisingEvent.BOT_LINK_VIEW, event);
				}
			}
		}

		// errorView exists only for outgoing cells; the listener is cleared in the else branch
		// because the cell can be rebound to a message with no error.
		if (this.errorView != null) {
			if ((status == Message.Status.ERROR) && (super.direction == Message.Direction.OUT)) {
				this.errorView.setText(R.string.toktv_chat_status_error);
				this.errorView.setVisibility(VISIBLE);
				this.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatManager.retryMessage(ChatTextCell.super.activity, ChatTextCell.super.chat, ChatTextCell.super.message);
					}
				});
			}
			else {
				this.errorView.setText("");
				this.errorView.setVisibility(GONE);
				this.setOnClickListener(null);
			}
		}
	}
}
