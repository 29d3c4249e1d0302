/*
 * Describes a delete-message element in the tok:chat-delete namespace that identifies one message
 * by conversation kind, jid and message id. It writes them as attributes of a single empty
 * element.
 */
package tv.tok.xmpp.chatdelete;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DeleteMessageExtension implements ExtensionElement
{
	public enum Type
	{
		CHAT,
		GROUPCHAT
	}
	
	private Type type;
	private String jid;
	private String id;
	
	
	public DeleteMessageExtension (Type type, String jid, String id)
	{
		this.type = type;
		this.jid = jid;
		this.id = id;
	}
	
	
	/**
	 * Converts the enum to the strings chat or groupchat, which
	 * DeleteMessageExtensionProvider.parseType reads back. Null gives null, and the type attribute
	 * is then omitted.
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
	
	
	public String getId ()
	{
		return id;
	}
	
	
	public String getNamespace ()
	{
		return "tok:chat-delete";
	}
	
	
	public String getElementName ()
	{
		return "delete-message";
	}
	
	
	public CharSequence toXML ()
	{
		XmlStringBuilder xml = new XmlStringBuilder(this);
		
		xml.optAttribute("type", typeToString(this.type));
		xml.optAttribute("jid", this.jid);
		xml.optAttribute("id", this.id);
		
		xml.closeEmptyElement();
		
		return xml;
	}
}
