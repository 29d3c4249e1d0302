/*
 * Parses the extroster query IQ into an ExtRosterResult and registers itself for that element and
 * namespace. The loop walks the query's children with a depth counter, hands each direct item
 * child to ExtRosterParser.parseItem, and ends after consuming the query's own end tag.
 */
package tv.tok.xmpp.extroster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPP extended roster IQ result XML parser
 */
public class ExtRosterResultProvider extends IQProvider<ExtRosterResult>
{
	public static void register()
	{
		ProviderManager.addIQProvider ("query", "toktv:protocol:extroster", new ExtRosterResultProvider ());
	}


	private ExtRosterResultProvider ()
	{
	}


	@Override
	public ExtRosterResult parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
		ExtRosterResult result;
		List<RosterItem> items;
		RosterItem item;
		int elementType;
		int depth;
		String tag;
		String ns;

		items = new ArrayList<> ();
		depth = 0;
		while (depth >= 0)
		{
			elementType = parser.next();
			if (elementType == XmlPullParser.START_TAG)
			{
				tag = parser.getName();
				ns = parser.getNamespace();
				// Depth is not raised for an item because parseItem consumes the item's end tag.
				// Null items are dropped, and so is any item equal to one already kept (same class
				// and jid), so the first copy wins.
				if (depth == 0 && ns.equals ("toktv:protocol:extroster") && tag.equals ("item"))
				{
					item = ExtRosterParser.parseItem (parser);
					if (item != null && !items.contains (item))
						items.add (item);
				}
				else
				{
					// goto next depth level
					depth++;
				}
			}
			else if (elementType == XmlPullParser.END_TAG)
			{
				// next depth level: goodbye
				depth--;
			}
		}

		result = new ExtRosterResult();
		result.items = items;

		return result;
	}
}
