/*
 * Describes a delete-invite element in the tok:chat-delete namespace that carries one jid,
 * serialised as an empty element; a null jid leaves the attribute out.
 */
package tv.tok.xmpp.chatdelete;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DeleteInviteExtension implements ExtensionElement
{
	private String jid;
	
	
	public DeleteInviteExtension (String jid)
	{
		this.jid = jid;
	}
	
	
	public String getJid ()
	{
		return jid;
	}
	
	
	public String getNamespace ()
	{
		return "tok:chat-delete";
	}
	
	
	public String getElementName ()
	{
		return "delete-invite";
	}
	
	
	public CharSequence toXML ()
	{
		XmlStringBuilder xml = new XmlStringBuilder(this);
		
		xml.optAttribute("jid", this.jid);
		
		xml.closeEmptyElement();
		
		return xml;
	}
}
