/*
 * Builds a HashSearchResult from a query IQ in the toktv:protocol:search#hash namespace. register
 * installs one instance with ProviderManager, and parse walks the query's children, taking the
 * email attribute of a direct user child.
 */
package tv.tok.xmpp.search;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class HashSearchProvider extends IQProvider<HashSearchResult>
{
	public static void register ()
	{
		ProviderManager.addIQProvider("query", "toktv:protocol:search#hash", new HashSearchProvider());
	}
	
	
	private HashSearchProvider ()
	{
	}
	
	
	public HashSearchResult parse (XmlPullParser parser, int initialDepth)
	throws XmlPullParserException, IOException, SmackException
	{
		HashSearchResult result = new HashSearchResult();
		
		int parserDepth = 0;
		// The loop ends on the query's own end tag, when the depth falls to -1.
		while (parserDepth >= 0)
		{
			int eventType = parser.next();
			
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					String namespace = parser.getNamespace();
					
					// A user element counts only when it sits directly under query, checked at
					// depth 0 before the increment. If several appear, the last one's email wins.
					if (parserDepth == 0 && namespace.equals("toktv:protocol:search#hash") && name.equals("user"))
					{
						result.email = StringUtils.trim(
							StringUtils.unescape(
								parser.getAttributeValue("", "email")
							)
						);
					}
					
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
