/*
 * Completes a group join once the member list arrives: it copies subject, picture and password
 * from the join callback onto the chat, saves those columns together with group_left and ts, then
 * syncs the stored members with the received list.
 */
package tv.tok.chat;

import android.util.Log;

import java.util.Collection;

import tv.tok.AppConfig;
import tv.tok.xmpp.MUCUser;
import tv.tok.xmpp.TokTvClient;

class GroupMembersCallback implements TokTvClient.Callback<Collection<MUCUser>, Exception>
{
	final GroupJoinCallback joinCallback;
	
	GroupMembersCallback(GroupJoinCallback joinCallback)
	{
		this.joinCallback = joinCallback;
	}

	@Override
	public void onSuccess(Collection<MUCUser> rosterEntries)
	{
		joinCallback.chat.setSubject(joinCallback.subject);
		joinCallback.chat.setPictureUrl(joinCallback.pictureUrl);
		joinCallback.chat.setPassword(joinCallback.password);
		ChatManager.updateChat(joinCallback.context, joinCallback.chat,
					"group_subject", "picture_url",
					"group_password", "group_left",
					"ts");
		
		ChatManager.syncGroupMembers(joinCallback.context, joinCallback.chat, rosterEntries, false);
	}

	@Override
	public void onError(Exception e)
	{
		// A failure here is only logged, and the chat's stored fields stay as they were.
		Log.e(AppConfig.chatLogTag, "unable to retrieve group chat members", e);
	}
	
}
