/*
 * Turns the server's reply to an access-token query into an AccessTokenResult, once register() has
 * added an instance to Smack's ProviderManager for that element and namespace. parse reads parser
 * events, counting nesting relative to the query element. It copies the cleaned and normalized jid
 * and password attributes of a direct user child.
 */
package tv.tok.xmpp.accesstoken2;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class AccessTokenProvider extends IQProvider<AccessTokenResult> {

	public static void register() {
		// Must run before the reply arrives, or Smack has no parser for this query and the
		// credentials are never extracted.
		ProviderManager.addIQProvider("query", "toktv:protocol:registration#accesstoken", new AccessTokenProvider());
	}
	
	private AccessTokenProvider() {
	}
	
	@Override
	public AccessTokenResult parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		boolean done = false;
		AccessTokenResult props = new AccessTokenResult();
		int depth=0;
		while (done==false)
		{
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				String elementName = parser.getName();
				String namespace = parser.getNamespace();
				
				// Only direct children of query are read; a user element nested deeper is ignored,
				// and if several user children appear, the last one wins, while none leaves both
				// fields null.
				if ((depth == 0) && (namespace.equals("toktv:protocol:registration#accesstoken")))
				{
					if (elementName.equals("user"))
					{
						props.jid = StringUtils.normalize(StringUtils.clean(parser.getAttributeValue("", "jid")));
						props.password = StringUtils.normalize(StringUtils.clean(parser.getAttributeValue("", "password")));
					}
				}
				depth++;
			} else
			if (eventType == XmlPullParser.END_TAG)
			{
				depth--;
			}
			
			// Depth goes negative only on the query's own end tag; for <query><user/></query>
			// depth runs 0→1→0→-1, so parsing stops with the parser on </query>.
			if (depth < 0)
				done = true;
		}
		
		return props;
	}
	
}
