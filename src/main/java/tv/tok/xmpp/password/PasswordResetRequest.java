/*
 * Builds a set-type password reset query for the environment's host, naming the user's jid without
 * resource and the language.
 */
package tv.tok.xmpp.password;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;

public class PasswordResetRequest extends IQ {

	private User user;
	private String language;
	
	public PasswordResetRequest(User user, String language) {
		super("query", "toktv:protocol:password#reset");
		setType(Type.set);
		this.user = user;
		this.language = language;
	}

	@Override
	public String getTo() {
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost(); 
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.halfOpenElement("user");
		// A null user still sends the user element, only without the jid attribute; lang is
		// dropped when language is null.
		if (user != null)
			xml.attribute("jid", user.getJidWithoutResource());
		xml.optAttribute("lang", language);
		xml.closeEmptyElement();
		return xml;
	}

}
