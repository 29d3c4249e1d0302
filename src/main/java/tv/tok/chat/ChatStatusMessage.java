/*
 * Maps the numeric codes of status messages to string resources and formats them for display.
 * render does a linear scan over the values for the matching code, builds one format argument per
 * param in param order and hands them to getString; extractUsers returns the users named by USER
 * params. The package-private helpers user and displayName do the JID lookups and are shared with
 * ChatActionMessage.
 */
package tv.tok.chat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * The codes of status messages, as stored in Message.Content.Status, and their texts. The params
 * fill the text in order: a USER param as the user's short name, a TEXT param as it is.
 */
public enum ChatStatusMessage {
	/**
	 * These codes are compared with the ones carried in stored messages, so an entry's code must
	 * stay fixed once in use.
	 */
	MEMBER_ADDED(1, R.string.toktv_chat_status_member_added),
	MEMBER_REMOVED(2, R.string.toktv_chat_status_member_removed),
	SUBJECT_CHANGE(3, R.string.toktv_chat_status_subject_change),
	SUBJECT_CHANGE_ANONYMOUS(4, R.string.toktv_chat_status_subject_change_anonymous),
	VFC_WELCOME_MESSAGE(5, R.string.toktv_chat_status_vfc_welcome);

	private final int code;
	private final int text;

	ChatStatusMessage(int code, int text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Throws IllegalArgumentException for a code not listed here.
	 */
	public static String render(Activity activity, Message.Content.Status status) {
		for (ChatStatusMessage m : values()) {
			if (m.code == status.getCode()) {
				Message.Content.Status.Param[] params = status.getParams();
				// A null params array gives no format arguments, so the text is formatted with
				// none.
				Object[] args = new Object[params != null ? params.length : 0];
				for (int i = 0; i < args.length; i++) {
					args[i] = Message.Content.Status.Param.Type.USER.equals(params[i].getType()) ?
						displayName(activity, params[i].getValue()) : params[i].getValue();
				}
				return activity.getString(m.text, args);
			}
		}
		throw new IllegalArgumentException("unknown status message code " + status.getCode());
	}

	/**
	 * The users named by the USER params; empty when there are none.
	 */
	public static User[] extractUsers(Context context, Message.Content.Status status) {
		List<User> users = new ArrayList<>();
		if (status.getParams() != null) {
			for (Message.Content.Status.Param param : status.getParams()) {
				User user = Message.Content.Status.Param.Type.USER.equals(param.getType()) ?
					user(context, param.getValue()) : null;
				if (user != null) {
					users.add(user);
				}
			}
		}
		return users.toArray(new User[users.size()]);
	}

	/**
	 * Null, with a log line, for an invalid JID.
	 */
	static User user(Context context, String jid) {
		try {
			// Only InvalidJidException is caught; it becomes null so callers can skip the user or
			// fall back to the JID.
			return UserManager.getUserFromJid(context, jid);
		} catch (InvalidJidException e) {
			Log.w(AppConfig.chatLogTag, "invalid user jid in chat message: " + jid, e);
			return null;
		}
	}

	/**
	 * The user's short name, or the JID itself when it is invalid.
	 */
	static String displayName(Context context, String jid) {
		User user = user(context, jid);
		return user != null ? user.getDisplayNameShort() : jid;
	}
}
