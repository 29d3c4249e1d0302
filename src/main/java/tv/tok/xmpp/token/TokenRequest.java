/*
 * Builds the empty get query that asks the host reported by TokTvEnvironment for an attachments
 * token. TokenProvider parses the reply into a TokenResult.
 */
package tv.tok.xmpp.token;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

/**
 * XMPP Token IQ
 */
public class TokenRequest extends IQ
{
	public TokenRequest ()
	{
		super ("query", "toktv:protocol:attachments#token");
		setType (IQ.Type.get);
	}

	@Override
	public String getTo()
	{
		return TokTvEnvironment.getInstance (AppConfig.appContext).getJeevesHost();
	}


	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
	{
		xml.rightAngleBracket();
		return xml;
	}
}
