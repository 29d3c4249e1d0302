package tv.tok.xmpp.extroster;

import tv.tok.util.StringUtils;

/**
 * defines the capabilities of an ext. roster user
 */
public enum ExtRosterCapability
{
	/**
	 * the user can chat
	 */
	CHAT,

	/**
	 * the user can push-to-talk in chat
	 */
	CHAT_PTT,

	/**
	 * the user can send/receive sounds
	 */
	CHAT_SOUNDS,

	/**
	 * the user can send/receive pictures
	 */
	CHAT_PICTURES,

	/**
	 * the user can talk 
	 */
	TALK,
	
	/**
	 * the user supports WebRTC talk
	 */
	TALK_WEBRTC,
	
	/**
	 * the user supports s2v talk
	 */
	TALK_S2V,

	/**
	 * the user is a bot
	 */
	BOT,


	/**
	 * the user is permanent
	 */
	PERMANENT,
	;


	/**
	 * Uses an exact, case-sensitive match, and null, empty or unknown strings give null. No string
	 * maps to BOT, so decode never returns it.
	 */
	public static ExtRosterCapability decode (String capabilityString)
	{
		if (!StringUtils.isEmpty (capabilityString))
		{
			switch (capabilityString)
			{
			case "chat": return CHAT;
			case "chat.pictures": return CHAT_PICTURES;
			case "chat.sounds": return CHAT_SOUNDS;
			case "chat.ptt": return CHAT_PTT;
			case "talk": return TALK;
			case "talk.webrtc": return TALK_WEBRTC;
			case "talk.s2v": return TALK_S2V;
			case "permanent": return PERMANENT;
			}
		}
		return null;
	}


	/**
	 * Inverse of decode, so keep both switches in step. BOT and null give null, which means BOT is
	 * dropped when a user is serialized.
	 */
	public static String encode (ExtRosterCapability ec)
	{
		if (ec != null)
		{
			switch (ec)
			{
			case CHAT: return "chat";
			case CHAT_PICTURES: return "chat.pictures";
			case CHAT_SOUNDS: return "chat.sounds";
			case CHAT_PTT: return "chat.ptt";
			case TALK: return "talk";
			case TALK_WEBRTC: return "talk.webrtc";
			case TALK_S2V: return "talk.s2v";
			case PERMANENT: return "permanent";
			}
		}
		return null;
	}
}
