/*
 * Describes a clear-history request in the tok:chat-delete namespace that names a conversation by
 * its kind and jid. It is serialised as one empty element whose type attribute comes from
 * typeToString.
 */
package tv.tok.xmpp.chatdelete;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ClearHistoryExtension implements ExtensionElement
{
	public enum Type
	{
		CHAT,
		GROUPCHAT
	}
	
	private Type type;
	private String jid;
	
	
	public ClearHistoryExtension (Type type, String jid)
	{
		this.type = type;
		this.jid = jid;
	}
	
	
	/**
	 * Maps the enum to the wire values chat and groupchat. Null maps to null, so optAttribute
	 * leaves out the type attribute.
	 */
	private String typeToString (Type type)
	{
		if (type == null)
		{
			return null;
		}
		
		switch (type)
		{
			case CHAT:
				return "chat";
			
			case GROUPCHAT:
				return "groupchat";
			
			
			default:
				return null;
		}
	}
	
	
	public Type getType ()
	{
		return type;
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
		return "clear-history";
	}
	
	
	public CharSequence toXML ()
	{
		XmlStringBuilder xml = new XmlStringBuilder(this);
		
		xml.optAttribute("type", typeToString(this.type));
		xml.optAttribute("jid", this.jid);
		
		xml.closeEmptyElement();
		
		return xml;
	}
}
