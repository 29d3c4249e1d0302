/*
 * Builds a set-type IQ in the room tokens namespace, addressed to getJeevesHost, that lists
 * invited users. Its room element has inviter, node and game attributes plus a fixed janus
 * attribute, and one empty token child per user.
 */
package tv.tok.xmpp.tokens;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;

public class InviteIQ extends IQ {
	private String node;
	private String game;
	private User[] users;
	private String inviter;

	public InviteIQ(String inviter, User[] users, String node, String game) {
		super("query", "toktv:protocol:room#tokens");
		setType(Type.set);

		this.inviter = inviter;
		this.users = users;
		this.node = node;
		this.game = game;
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
		builder.optAttribute("inviter", inviter);
		builder.optAttribute("node", node);
		builder.optAttribute("game", game);
		builder.attribute("janus", "true");

		builder.rightAngleBracket();
		// A null array gives a room with no token children, and null entries are skipped. Each
		// token's to attribute is the user's JID without resource, written in array order.
		if (users != null) {
			for (User user : users) {
				if (user != null) {
					builder.halfOpenElement("token");
					builder.attribute("to", user.getJidWithoutResource());
					builder.closeEmptyElement();
				}
			}
		}
		builder.closeElement("room");

		return builder;
	}

}
