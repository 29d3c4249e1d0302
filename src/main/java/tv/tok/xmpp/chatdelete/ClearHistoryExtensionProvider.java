/*
 * Parses clear-history elements back into ClearHistoryExtension. register installs one instance
 * with ProviderManager, and parse reads the type and jid attributes, converts the type string
 * through parseType, then consumes the element's content.
 */
package tv.tok.xmpp.chatdelete;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;
import tv.tok.xmpp.chatdelete.ClearHistoryExtension.Type;

public class ClearHistoryExtensionProvider extends ExtensionElementProvider<ClearHistoryExtension>
{
	public static void register ()
	{
		ProviderManager.addExtensionProvider("clear-history", "tok:chat-delete", new ClearHistoryExtensionProvider());
	}
	
	
	private ClearHistoryExtensionProvider ()
	{
	}
	
	
	/**
	 * Inverse of ClearHistoryExtension's typeToString. An empty or unknown value such as "private"
	 * yields null rather than an error, so callers must handle a null type.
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
	public ClearHistoryExtension parse (XmlPullParser parser, int initialDepth)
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
		
		ClearHistoryExtension result = new ClearHistoryExtension(type, jid);
		
		// Skips any child elements: each start tag raises the depth and each end tag lowers it.
		// The element's own end tag takes it to -1 and stops the loop.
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
