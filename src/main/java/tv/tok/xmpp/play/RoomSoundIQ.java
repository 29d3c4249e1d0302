/*
 * Builds a set-type IQ that asks the host returned by getJeevesHost to play a sound. The query
 * holds one room element with server and channel attributes, and that room element wraps an empty
 * sound element carrying the url.
 */
package tv.tok.xmpp.play;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvEnvironment;
import tv.tok.AppConfig;

public class RoomSoundIQ extends IQ {
	private String url, server, channel;

	public RoomSoundIQ(String server, String channel, String url) {
		super("query", "toktv:protocol:room#play");
		setType(Type.set);

		this.url = url;
		this.server = server;
		this.channel = channel;
	}

	/**
	 * Overrides any recipient set on the packet. Each call looks up the environment again and
	 * returns its getJeevesHost value.
	 */
	@Override
	public String getTo() {
		TokTvEnvironment env = TokTvEnvironment.getInstance(AppConfig.appContext);
		return env.getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
		builder.rightAngleBracket();

		builder.halfOpenElement("room");
		builder.optAttribute("server", server);
		builder.optAttribute("channel", channel);
		builder.rightAngleBracket();

		builder.halfOpenElement("sound");
		builder.optAttribute("url", url);
		builder.closeEmptyElement();

		builder.closeElement("room");

		return builder;
	}

}
