/*
 * Reads delete-invite elements into DeleteInviteExtension. register installs one shared instance
 * with ProviderManager for that element name and namespace, and parse takes the jid attribute,
 * unescaped and trimmed, before consuming the element.
 */
package tv.tok.xmpp.chatdelete;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class DeleteInviteExtensionProvider extends ExtensionElementProvider<DeleteInviteExtension>
{
	public static void register ()
	{
		ProviderManager.addExtensionProvider("delete-invite", "tok:chat-delete", new DeleteInviteExtensionProvider());
	}
	
	
	private DeleteInviteExtensionProvider ()
	{
	}
	
	
	@Override
	public DeleteInviteExtension parse (XmlPullParser parser, int initialDepth)
	throws XmlPullParserException, IOException, SmackException
	{
		String jid = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "jid")
			)
		);
		
		DeleteInviteExtension result = new DeleteInviteExtension(jid);
		
		// Consumes everything up to the element's own end tag, where the depth reaches -1, so
		// Smack resumes after it; nested children are counted but ignored.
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
