/*
 * Parses delete-message elements into DeleteMessageExtension. register installs one instance with
 * ProviderManager, and parse reads the type, jid and id attributes, maps the type through
 * parseType, builds the extension, then consumes the element up to its end tag.
 */
package tv.tok.xmpp.chatdelete;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;
import tv.tok.xmpp.chatdelete.DeleteMessageExtension.Type;

public class DeleteMessageExtensionProvider extends ExtensionElementProvider<DeleteMessageExtension>
{
	public static void register ()
	{
		ProviderManager.addExtensionProvider("delete-message", "tok:chat-delete", new DeleteMessageExtensionProvider());
	}
	
	
	private DeleteMessageExtensionProvider ()
	{
	}
	
	
	/**
	 * Matching is exact and case-sensitive on the already trimmed value, so "GroupChat" gives
	 * null, as do an empty string and any other unknown value.
	 */
	private Type parseType (String typeString)
	{
		if (StringUtils.isEmpty(typeString))
		{
			return null;
		}
		
		Type result = null;
		switch (typeString)
		{
			case "chat":
				result = Type.CHAT;
				break;
			
			case "groupchat":
				result = Type.GROUPCHAT;
				break;
			
			
			default:
				result = null;
		}
		
		return result;
	}
	
	
	@Override
	public DeleteMessageExtension parse (XmlPullParser parser, int initialDepth)
	throws XmlPullParserException, IOException, SmackException
	{
		Type type = parseType(
			StringUtils.trim(
				StringUtils.unescape(
					parser.getAttributeValue("", "type")
				)
			)
		);
		
		String jid = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "jid")
			)
		);
		
		String id = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "id")
			)
		);
		
		DeleteMessageExtension result = new DeleteMessageExtension(type, jid, id);
		
		// The element's own end tag takes the depth from 0 to -1. For
		// <delete-message><a/></delete-message> the count goes 1, 0, -1 and the parser stops on
		// the closing tag.
		int parserDepth = 0;
		while (parserDepth >= 0)
		{
			int eventType = parser.next();
			
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					parserDepth++;
					break;
				
				case XmlPullParser.END_TAG:
					parserDepth--;
					break;
			}
		}
		
		return result;
	}
}
