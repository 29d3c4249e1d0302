/*
 * Builds the set-type IQ that sends an access token to the environment's host, as a query holding
 * one empty user element.
 */
package tv.tok.xmpp.accesstoken2;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class AccessTokenRequest extends IQ {

	private String accessToken;
	
	public AccessTokenRequest(String accessToken) {
		super("query", "toktv:protocol:registration#accesstoken");
		setType(Type.set);
		this.accessToken = accessToken;
	}

	@Override
	public String getTo() {
		// The host is looked up from TokTvEnvironment on each call instead of being stored with
		// the request.
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost(); 
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.halfOpenElement("user");
		// optAttribute drops the attribute when accessToken is null, so an empty user element is
		// still sent.
		xml.optAttribute("accesstoken", accessToken);
		xml.closeEmptyElement();
		return xml;
	}
}
