/*
 * Turns an advertising element into an AdvertisingExtension. register installs a single instance
 * with Smack's ProviderManager under the element name and namespace, and parse reads both
 * attributes and then skips the element's content.
 */
package tv.tok.xmpp.advertising;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class AdvertisingExtensionProvider extends ExtensionElementProvider<AdvertisingExtension>
{
	public static void register ()
	{
		ProviderManager.addExtensionProvider("advertising", "toktv:protocol:advertising#manual", new AdvertisingExtensionProvider());
	}
	
	
	/**
	 * Private, so instances come only from register.
	 */
	private AdvertisingExtensionProvider ()
	{
	}
	
	
	public AdvertisingExtension parse (XmlPullParser parser, int initialDepth)
	throws XmlPullParserException, IOException, SmackException
	{
		AdvertisingExtension result = new AdvertisingExtension();
		
		// The parser returns null for a missing attribute; present values are unescaped and
		// trimmed before they are stored.
		result.id = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "id")
			)
		);
		
		result.serverUrl = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "serverURL")
			)
		);
		
		// Depth counts nested elements opened below the advertising element. Its own end tag drops
		// the count to -1, which ends the loop with the parser on that end tag:
		// <advertising><x/></advertising> goes 1, 0, -1.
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
