/*
 * Builds the set-type IQ that registers through a Facebook access token, sent to the environment's
 * host with a user element carrying the token and a privacy value.
 */
package tv.tok.xmpp.facebook;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class FacebookRegistrationRequest extends IQ {

	private String facebookAccessToken;
	private String privacy;
	
	public FacebookRegistrationRequest(String facebookAccessToken, String privacy) {
		super("query", "toktv:protocol:facebook#registration");
		setType(Type.set);
		this.facebookAccessToken = facebookAccessToken;
		this.privacy = privacy;
	}

	@Override
	public String getTo() {
		// Read from TokTvEnvironment on each call rather than fixed at construction.
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost(); 
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.halfOpenElement("user");
		// Either attribute is left out when its value is null, but the user element is always
		// written.
		xml.optAttribute("facebookaccesstoken", facebookAccessToken);
		xml.optAttribute("privacy", privacy);
		xml.closeEmptyElement();
		return xml;
	}
	
	
	
}
