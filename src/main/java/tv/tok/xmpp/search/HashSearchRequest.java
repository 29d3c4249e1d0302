/*
 * Builds a get IQ in the toktv:protocol:search#hash namespace, addressed to the host that
 * TokTvEnvironment reports. Its query holds one user element with the given hash, and
 * HashSearchProvider parses the reply.
 */
package tv.tok.xmpp.search;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class HashSearchRequest extends IQ
{
	private String hash;
	
	public HashSearchRequest (String hash)
	{
		super("query", "toktv:protocol:search#hash");
		
		super.setType(Type.get);
		this.hash = hash;
	}
	
	
	public String getTo ()
	{
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
	}
	
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder (IQChildElementXmlStringBuilder xml)
	{
		xml.rightAngleBracket();
		xml.halfOpenElement("user");
		
		xml.optAttribute("hash", hash);
		
		xml.closeEmptyElement();
		
		return xml;
	}
}
