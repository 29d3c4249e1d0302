/*
 * Carries the jid and password that FacebookRegistrationProvider writes into its package-private
 * fields.
 */
package tv.tok.xmpp.facebook;

import org.jivesoftware.smack.packet.IQ;

public class FacebookRegistrationResult extends IQ {

	String jid;
	String password;
	
	FacebookRegistrationResult() {
		super("query", "toktv:protocol:facebook#registration");
	}
	
	public String getJid() {
		return jid;
	}

	public String getPassword() {
		return password;
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		
		// Writes the same user element shape the provider parses, skipping null attributes.
		xml.rightAngleBracket();
		xml.halfOpenElement("user");
		xml.optAttribute("jid", jid);
		xml.optAttribute("password", password);
		xml.closeEmptyElement();
		return xml;
	}
}
