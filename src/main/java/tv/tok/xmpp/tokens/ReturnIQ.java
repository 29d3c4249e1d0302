/*
 * Builds a set-type IQ in the room tokens namespace, addressed to getJeevesHost. Its query holds a
 * room element with node, channel and server attributes and an empty return child, and it names no
 * user.
 */
package tv.tok.xmpp.tokens;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class ReturnIQ extends IQ {
	private String node, channel, server;

	public ReturnIQ(String node, String channel, String server) {
		super("query", "toktv:protocol:room#tokens");
		setType(Type.set);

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
		// rightAngleBracket closes the query start tag that Smack has already opened. Null node,
		// channel or server values are left out by optAttribute.
		builder.rightAngleBracket();
		builder.halfOpenElement("room");
		builder.optAttribute("node", node);
		builder.optAttribute("channel", channel);
		builder.optAttribute("server", server);

		builder.rightAngleBracket();
		builder.halfOpenElement("return");
		builder.closeEmptyElement();
		builder.closeElement("room");

		return builder;
	}

}
