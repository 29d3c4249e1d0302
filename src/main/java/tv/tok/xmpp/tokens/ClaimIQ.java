/*
 * Builds a set-type IQ in the room tokens namespace, sent to the getJeevesHost address. It carries
 * a room element with node, channel and server attributes and one empty claim child.
 */
package tv.tok.xmpp.tokens;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;

public class ClaimIQ extends IQ {
	private User user;
	private String node, channel, server;

	public ClaimIQ(User user, String node, String channel, String server) {
		super("query", "toktv:protocol:room#tokens");
		setType(Type.set);

		this.user = user;
		this.node = node;
		this.channel = channel;
		this.server = server;
	}

	@Override
	public String getTo() {
		TokTvEnvironment env = TokTvEnvironment.getInstance(AppConfig.appContext);
		return env.getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
		builder.rightAngleBracket();
		builder.halfOpenElement("room");
		builder.optAttribute("node", node);
		builder.optAttribute("channel", channel);
		builder.optAttribute("server", server);

		builder.rightAngleBracket();
		builder.halfOpenElement("claim");
		// Without a user, the claim element goes out with no from attribute. With a user, from
		// carries the user's JID without resource.
		if (user != null) {
			builder.attribute("from", user.getJidWithoutResource());
		}
		builder.closeEmptyElement();

		builder.closeElement("room");

		return builder;
	}

}
