/*
 * Cell for sound messages: it shows a sound view inside a background container aligned by
 * direction, and outgoing cells also get an error label. bindContent tints the container
 * background by message status and passes the sound's icon and sound URLs to the view. When an
 * outgoing message has failed, it shows the error text and makes the whole cell retry the send on
 * click.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;

@SuppressLint("ViewConstructor")
class ChatSoundCell extends ChatCell {
	/**
	 * Set in addContent during the parent constructor; errorView stays null unless the direction
	 * is OUT.
	 */
	private View soundContainer;
	private ChatSoundView soundView;
	private TextView errorView;

	public ChatSoundCell(
		@NonNull Activity activity,
		@NonNull Message.Direction direction,
		boolean isGroup
	) {
		super(activity, direction, isGroup);
	}

	/**
	 * Same choice of getColor overload as ChatCell's color helper, using this view's resources.
	 */
	@SuppressWarnings("deprecation")
	private int getColor3(int resourceId) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return this.getResources().getColor(resourceId, null);
		}
		else {
			return this.getResources().getColor(resourceId);
		}
	}

	/**
	 * Runs from the parent constructor, after direction is set. For a STATUS direction the layout
	 * is inflated but nothing is added to the container.
	 */
	@Override
	protected void addContent(@NonNull LinearLayout container) {
		LayoutParams lp;

		this.soundContainer = LayoutInflater.from(super.activity).inflate(R.layout.toktv_view_chat_cell_sound, this, false);
		this.soundView = (ChatSoundView) this.soundContainer.findViewById(R.id.toktv_chat_cell_sound_sv);

		if (super.direction == Message.Direction.IN) {
			this.soundView.setForegroundColor(this.getColor3(R.color.toktv_chat_sound_in_fg));

			lp = (LayoutParams) this.soundContainer.getLayoutParams();
			lp.gravity = Gravity.START;

			container.addView(this.soundContainer, lp);
		}
		else if (super.direction == Message.Direction.OUT) {
			this.soundView.setForegroundColor(this.getColor3(R.color.toktv_chat_sound_out_fg));

			lp = (LayoutParams) this.soundContainer.getLayoutParams();
			lp.gravity = Gravity.END;

			container.addView(this.soundContainer, lp);

			this.errorView = (TextView) LayoutInflater.from(super.activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
			lp = (LayoutParams) this.errorView.getLayoutParams();
			lp.gravity = Gravity.END;

			container.addView(this.errorView, lp);
		}
	}

	/**
	 * Forwards the listener to the sound view so long presses on it reach the same listener as the
	 * rest of the cell.
	 */
	@Override
	public void setOnLongClickListener(@Nullable OnLongClickListener listener) {
		super.setOnLongClickListener(listener);

		this.soundView.setOnLongClickListener(listener);
	}

	@Override
	protected void unbindContent() {
	}

	@Override
	protected void bindContent() {
		Message.Status status = super.message.getStatus();

		int backgroundColor;

		// For incoming cells errorColor equals the normal background, so only outgoing failures
		// look different.
		if (status == Message.Status.ERROR) {
			backgroundColor = super.errorColor;
		}
		else {
			backgroundColor = super.backgroundColor;
		}

		// MULTIPLY tints the container's background drawable with the chosen color.
		this.soundContainer.getBackground().setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY));

		// The cast relies on create having chosen this cell for the SOUND message type.
		Message.Content.Sound sound = (Message.Content.Sound) super.message.getContent();

		this.soundView.setSource(sound.getIconUrl(), sound.getSoundUrl());

		if (this.errorView != null) {
			// The listener is cleared in the else branch because a cell can be rebound to a
			// message that has no error.
			if ((status == Message.Status.ERROR) && (super.direction == Message.Direction.OUT)) {
				this.errorView.setText(R.string.toktv_chat_status_error);
				this.errorView.setVisibility(VISIBLE);
				this.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reads chat and message at click time, so it retries whichever message is
						// bound when the click happens.
						ChatManager.retryMessage(ChatSoundCell.super.activity, ChatSoundCell.super.chat, ChatSoundCell.super.message);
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
