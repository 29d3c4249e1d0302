/*
 * Handles the result of joining a group chat room. On success it clears the room's callback,
 * requests the member list through a GroupMembersCallback that reads this object's fields, and
 * marks the chat as recent. On failure it either deletes the chat or writes it back as not left.
 */
package tv.tok.chat;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

import tv.tok.AppConfig;
import tv.tok.avatar.RecentManager;
import tv.tok.xmpp.TokTvClient;

final class GroupJoinCallback implements TokTvClient.Callback<Void, Exception>
{
	final TokTvClient client;
	final String roomJid;
	final Chat chat;
	final String subject;
	final String pictureUrl;
	final String password;
	final Context context;
	final Date date;
	final boolean removeChatOnFailure;

	GroupJoinCallback(
				TokTvClient client,
				String roomJid,
				Chat chat,
				String subject,
				String pictureUrl,
				String password,
				Context context,
				Date date,
				boolean removeChatOnFailure)
	{
		this.client = client;
		this.roomJid = roomJid;
		this.chat = chat;
		this.subject = subject;
		this.pictureUrl = pictureUrl;
		this.password = password;
		this.context = context;
		this.date = date;
		this.removeChatOnFailure = removeChatOnFailure;
	}

	@Override
	public void onSuccess(Void object)
	{
		client.setRoomCallback(roomJid, null);
		client.fetchMembers(roomJid, new GroupMembersCallback(this));

		// The chat is touched with the date given at construction, not the current time.
		RecentManager.touchChat(context, chat, date);
	}

	@Override
	public void onError(Exception e)
	{
		Log.e(AppConfig.chatLogTag, "unable join group chat on invite", e);

		if (e instanceof XMPPException.XMPPErrorException) {
			XMPPError err = ((XMPPException.XMPPErrorException) e).getXMPPError();
			if (err != null) {
				// Only an error of type AUTH clears the room callback; other errors leave it
				// registered.
				if (XMPPError.Type.AUTH.equals(err.getType())) {
					client.setRoomCallback(roomJid, null);
				}
			}
		}

		// Deletion passes false and no completion; otherwise only the group_left column is
		// written.
		if (removeChatOnFailure) {
			ChatManager.deleteChat(context, chat, false, null);
		} else {
			chat.setLeft(false);
			ChatManager.updateChat(context, chat, "group_left");
		}
	}

}
