/*
 * Applies chat updates to the VFCActivity by swapping the new chat into the activity and its
 * message adapter. It refreshes the title and the member-count subtitle, and makes a title tap
 * open group info through GroupInfoClickListener, which reaches the activity back through this
 * listener.
 */
package tv.tok.ui.vfc;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.util.StringUtils;

class ChatLoadListener implements ChatManager.ChatUpdateListener {
	final VFCActivity activity;

	ChatLoadListener(VFCActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChatUpdated(Chat chat) {
		// Finishes the screen when the update has no chat or when the chat the activity already
		// holds is not of VFC type.
		if (chat == null || !Chat.Type.VFC.equals(activity.chat.getType())) {
			activity.finish();
			return;
		}

		activity.chat = chat;
		activity.messageAdapter.setChat(chat);
		activity.setTitle(StringUtils.nullToEmpty(activity.chat.getName()));

		final int count = activity.chat.getMemberCount();
		// The count is passed twice: once to pick the plural form and once to fill its
		// placeholder, so 3 members selects the plural entry for 3 and formats it with 3.
		final String subtitle = activity.getResources().getQuantityString(R.plurals.toktv_vfc_members, count, count);
		activity.setSubtitle(subtitle);
		activity.setTitleClickListener(new GroupInfoClickListener(this));
	}
}
