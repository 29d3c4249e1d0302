/*
 * Maps the numeric codes of action messages to string resources and formats them. render scans the
 * values for the matching code and passes the params to getString as format arguments, turning
 * USER params into short names; extractUsers collects the users behind USER params. Both reuse the
 * package-private user and displayName helpers of ChatStatusMessage, so invalid JIDs are handled
 * the same way in both enums.
 */
package tv.tok.chat;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.user.User;

/**
 * The codes of VFC action messages, as stored in Message.Content.Action, and their texts. The
 * cell shows the acting user's name before the text; params fill it as in ChatStatusMessage.
 */
public enum ChatActionMessage {
	VFC_USER_JOINS(1, R.string.toktv_chat_action_vfc_user_joins),
	VFC_USER_LEAVES(2, R.string.toktv_chat_action_vfc_user_leaves);

	private final int code;
	private final int text;

	ChatActionMessage(int code, int text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Throws IllegalArgumentException for a code not listed here.
	 */
	public static String render(Activity activity, Message.Content.Action action) {
		for (ChatActionMessage m : values()) {
			if (m.code == action.getCode()) {
				Message.Content.Action.Param[] params = action.getParams();
				// A null params array gives no format arguments rather than failing.
				Object[] args = new Object[params != null ? params.length : 0];
				for (int i = 0; i < args.length; i++) {
					args[i] = Message.Content.Action.Param.Type.USER.equals(params[i].getType()) ?
						ChatStatusMessage.displayName(activity, params[i].getValue()) :
						params[i].getValue();
				}
				return activity.getString(m.text, args);
			}
		}
		throw new IllegalArgumentException("unknown action message code " + action.getCode());
	}

	/**
	 * The users named by the USER params; empty when there are none.
	 */
	public static User[] extractUsers(Context context, Message.Content.Action action) {
		List<User> users = new ArrayList<>();
		if (action.getParams() != null) {
			for (Message.Content.Action.Param param : action.getParams()) {
				User user = Message.Content.Action.Param.Type.USER.equals(param.getType()) ?
					ChatStatusMessage.user(context, param.getValue()) : null;
				if (user != null) {
					users.add(user);
				}
			}
		}
		return users.toArray(new User[users.size()]);
	}
}
