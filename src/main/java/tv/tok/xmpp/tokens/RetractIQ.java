/*
 * Builds a set-type IQ in the room tokens namespace, addressed to getJeevesHost. It holds a room
 * element with node, channel and server attributes and one empty retract child.
 */
package tv.tok.xmpp.tokens;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;

public class RetractIQ extends IQ {
	private User user;
	private String node, channel, server;

	public RetractIQ(User user, String node, String channel, String server) {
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
		builder.halfOpenElement("retract");
		// With a null user the retract element goes out without a to attribute. Otherwise to is
		// the user's JID without resource.
		if (user != null) {
			builder.attribute("to", user.getJidWithoutResource());
		}
		builder.closeEmptyElement();

		builder.closeElement("room");

		return builder;
	}

}
