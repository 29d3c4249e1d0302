/*
 * Holds the jid and password parsed from an access-token reply; the package-private fields let
 * AccessTokenProvider fill them directly.
 */
package tv.tok.xmpp.accesstoken2;

import org.jivesoftware.smack.packet.IQ;

public class AccessTokenResult extends IQ {

	String jid;
	String password;
	
	AccessTokenResult() {
		super("query", "toktv:protocol:registration#accesstoken");
	}
	
	public String getJid() {
		return jid;
	}
	
	public String getPassword() {
		return password;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder yml) {
		
		// Serializes back to the same user element the provider reads, leaving out either
		// attribute that is null.
		yml.rightAngleBracket();
		yml.halfOpenElement("user");
		yml.optAttribute("jid", jid);
		yml.optAttribute("password", password);
		yml.closeEmptyElement();
		return yml;
	}
}
