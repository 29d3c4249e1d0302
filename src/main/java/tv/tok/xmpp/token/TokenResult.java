/*
 * Holds the server URL and token from an attachments token reply. TokenProvider sets both, and
 * either may be null. Serialization omits serverURL when it is null and the text when the
 * normalized token is null.
 */
package tv.tok.xmpp.token;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.util.StringUtils;

/**
 * XMPP Token IQ result
 */
public class TokenResult extends IQ
{
	String serverUrl;
	String token;


	TokenResult ()
	{
		super ("query", "toktv:protocol:attachments#token");
	}


	public String getServerUrl() { return serverUrl; }
	public String getToken() { return token; }


	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
	{
		xml.halfOpenElement ("token");
		xml.optAttribute ("serverURL", serverUrl);
		xml.rightAngleBracket();
		xml.optAppend (StringUtils.normalize (token));
		xml.closeElement ("token");
		return xml;
	}
}
