/*
 * Parses the reply to a Facebook registration query into a FacebookRegistrationResult, once
 * register() has added an instance to Smack's ProviderManager. parse reads parser events and
 * counts nesting relative to the query element. It takes jid and password, cleaned and normalized,
 * from a direct user child in the same namespace and stops after the query's end tag.
 */
package tv.tok.xmpp.facebook;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class FacebookRegistrationProvider extends IQProvider<FacebookRegistrationResult> {

	public static void register() {
		// Must be called before the registration reply arrives, since Smack picks the parser by
		// element name and namespace.
		ProviderManager.addIQProvider("query", "toktv:protocol:facebook#registration", new FacebookRegistrationProvider());
	}
	
	private FacebookRegistrationProvider() {
	}
	
	@Override
	public FacebookRegistrationResult parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		boolean done = false;
		FacebookRegistrationResult props = new FacebookRegistrationResult();
		int depth=0;
		while (done==false)
		{
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				String elementName = parser.getName();
				String namespace = parser.getNamespace();
				
				// A user element at a deeper level is skipped; with several direct user children
				// the last one's values are kept, and with none both fields stay null.
				if ((depth == 0) && (namespace.equals("toktv:protocol:facebook#registration")))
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
			
			// Only the closing query tag can drive depth below zero: <query><user/></query> goes
			// 0→1→0→-1.
			if (depth < 0)
				done = true;
		}
		
		return props;
	}	
}
