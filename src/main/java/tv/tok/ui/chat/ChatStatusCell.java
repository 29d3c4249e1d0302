/*
 * Centered cell for status messages that renders the status content as text. When the status
 * refers to users, a single listener is registered for all of them and re-renders the text
 * whenever one of them changes. unbindContent, called when the cell is detached, removes those
 * listeners and forgets the users.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.chat.ChatStatusMessage;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.user.UserManager;

@SuppressLint("ViewConstructor")
class ChatStatusCell extends ChatCell {
	private TextView statusView;
	private User users[];
	private UserManager.UserListener userListener;

	public ChatStatusCell(
		@NonNull Activity activity,
		@NonNull Message.Direction direction,
		boolean isGroup
	) {
		super(activity, direction, isGroup);
	}

	/**
	 * Any exception while rendering is caught and shown as a placeholder text instead.
	 */
	private void renderStatus(Message.Content.Status status) {
		String text;

		try {
			text = ChatStatusMessage.render(super.activity, status);
		}
		catch (Exception e) {
			text = "<unsupported message type>";
		}

		this.statusView.setText(text);
	}

	@Override
	protected void addContent(@NonNull LinearLayout container) {
		this.statusView = (TextView) LayoutInflater.from(super.activity).inflate(R.layout.toktv_view_chat_cell_status, this, false);

		LayoutParams lp = (LayoutParams) this.statusView.getLayoutParams();
		lp.gravity = Gravity.CENTER;

		container.addView(this.statusView, lp);
	}

	@Override
	protected void unbindContent() {
		// Nothing is registered when the last bind found no users, so there is nothing to remove.
		if ((this.users == null) || (this.userListener == null)) {
			return;
		}

		for (User u : this.users) {
			UserManager.removeUserListener(u, this.userListener);
		}

		this.users = null;
		this.userListener = null;
	}

	@Override
	protected void bindContent() {
        // The cast relies on create having chosen this cell for the STATUS message type.
        final Message.Content.Status status = (Message.Content.Status) super.message.getContent();

		renderStatus(status);

		User users[] = ChatStatusMessage.extractUsers(AppConfig.appContext, status);

		// No users means no listener; the fields are cleared so unbindContent does nothing.
		if (users.length > 0) {
			this.users = users;
			// The listener captures the status from this bind, so an update to any listed user
			// re-renders that same content.
			this.userListener = new UserManager.UserListener() {
				@Override
				public void onUserUpdated(User user) {
					renderStatus(status);
				}
			};

			for (User u : this.users) {
				UserManager.addUserListener(u, this.userListener);
			}
		}
		else {
			this.users = null;
			this.userListener = null;
		}
	}
}
