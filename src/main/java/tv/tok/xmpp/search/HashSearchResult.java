/*
 * Holds the email found by a hash search. HashSearchProvider fills the package-private field, and
 * the child builder writes it back as an empty user element inside query.
 */
package tv.tok.xmpp.search;

import org.jivesoftware.smack.packet.IQ;

public class HashSearchResult extends IQ
{
	String email;
	
	HashSearchResult ()
	{
		super("query", "toktv:protocol:search#hash");
	}
	
	
	public String getEmail ()
	{
		return email;
	}
	
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder (IQChildElementXmlStringBuilder xml)
	{
		xml.rightAngleBracket();
		xml.halfOpenElement("user");
		xml.optAttribute("email", email);
		xml.closeEmptyElement();
		
		return xml;
	}
}
