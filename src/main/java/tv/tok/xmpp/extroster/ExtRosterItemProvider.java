/*
 * Plugs the ext. roster item parser into Smack, so that an "item" extension in the
 * toktv:protocol:extroster namespace is turned into a RosterItem by ExtRosterParser.parseItem.
 * register must be called before stanzas carrying such items are parsed.
 */
package tv.tok.xmpp.extroster;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPP ext. roster item extension provider
 */
public class ExtRosterItemProvider extends ExtensionElementProvider<RosterItem>
{
	public static void register ()
	{
		ProviderManager.addExtensionProvider ("item", "toktv:protocol:extroster", new ExtRosterItemProvider ());
	}


	private ExtRosterItemProvider ()
	{
	}


	@Override
	public RosterItem parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
		return ExtRosterParser.parseItem (parser);
	}
}
