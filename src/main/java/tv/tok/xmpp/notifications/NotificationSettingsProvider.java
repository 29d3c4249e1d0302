/*
 * Parses a notification settings reply into a NotificationSettings holding one NotificationSetting
 * per direct entry child. parse walks events with a depth counter and hands each entry start tag
 * to parseEntry. parseEntry reads the attributes and then consumes events up to that entry's end
 * tag. The collected list becomes the entries array once the query's end tag is seen.
 */
package tv.tok.xmpp.notifications;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class NotificationSettingsProvider extends IQProvider<NotificationSettings> {

	public static void register() {
		// Needed before the settings reply arrives so Smack routes it to this parser.
		ProviderManager.addIQProvider("query", "toktv:protocol:notifications#settings", new NotificationSettingsProvider());
	}
	
	private NotificationSettingsProvider() {
	}
	
	@Override
	public NotificationSettings parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		boolean done = false;
		NotificationSettings props = new NotificationSettings();
		List<NotificationSettings.NotificationSetting> settings = new ArrayList<NotificationSettings.NotificationSetting>();
	
		int depth=0;
		while (done==false)
		{
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				String elementName = parser.getName();
				String namespace = parser.getNamespace();
				
				// parseEntry consumes the entry's end tag, so depth stays unchanged
				if ((depth == 0) && (namespace.equals("toktv:protocol:notifications#settings")) && (elementName.equals("entry")))
				{
					settings.add(parseEntry(parser));
				}
				else
					depth++;
			} else
			if (eventType == XmlPullParser.END_TAG)
			{
				depth--;
			}
			
			// Trace for <query><entry id="a" active="TRUE"/></query>: entry is handed to
			// parseEntry, depth stays 0, then </query> makes it -1 and parsing ends with one
			// entry.
			if (depth < 0)
				done = true;
		}
		
		// An empty list yields a zero-length array, so entries is never null after parse.
		props.entries = settings.toArray(new NotificationSettings.NotificationSetting[settings.size()]);
		return props;
	}

	/**
	 * Precondition: the parser sits on an entry start tag, because attributes are read before
	 * advancing; on return it sits on that entry's end tag.
	 */
	public NotificationSettings.NotificationSetting parseEntry(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
		boolean done = false;
		NotificationSettings.NotificationSetting entry = new NotificationSettings.NotificationSetting();
	
		entry.id = StringUtils.normalize(StringUtils.clean( parser.getAttributeValue("", "id")));
		entry.description = StringUtils.normalize(StringUtils.clean( parser.getAttributeValue("", "description")));
		// Only a value equal to true ignoring case gives true; a missing or any other value gives
		// false, since the literal's equalsIgnoreCase returns false for null.
		entry.active = "true".equalsIgnoreCase(StringUtils.normalize(StringUtils.clean(parser.getAttributeValue("", "active"))));
		
		// skip to the end of the entry element
		int depth=0;
		while (done==false)
		{
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				depth++;
			} else
			if (eventType == XmlPullParser.END_TAG)
			{
				depth--;
			}
			
			if (depth < 0)
				done = true;
		}
				
		return entry;
	}
}
