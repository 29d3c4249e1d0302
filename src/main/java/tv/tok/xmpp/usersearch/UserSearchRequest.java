/*
 * Builds a set IQ in the toktv:protocol:search#user namespace, sent to the host reported by
 * TokTvEnvironment. Its query holds one user element with the given email, and a null email leaves
 * the attribute out.
 */
package tv.tok.xmpp.usersearch;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class UserSearchRequest extends IQ
{
	private String email;
	
	public UserSearchRequest (String email)
	{
		super("query", "toktv:protocol:search#user");
		
		super.setType(Type.set);
		this.email = email;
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
		
		xml.optAttribute("email", email);
		
		xml.closeEmptyElement();
		
		return xml;
	}
}
