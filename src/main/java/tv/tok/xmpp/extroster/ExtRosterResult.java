/*
 * Holds the roster items parsed from an extroster query result. ExtRosterResultProvider fills
 * items; while items is null, serialization writes an empty query.
 */
package tv.tok.xmpp.extroster;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ext. roster IQ result
 */
public class ExtRosterResult extends IQ
{
	List<RosterItem> items;


	ExtRosterResult ()
	{
		super ("query", "toktv:protocol:extroster");
	}


	public List<RosterItem> getItems ()
	{
		return items;
	}


	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
	{
		xml.rightAngleBracket();
		if (items != null)
			for (RosterItem item : items)
				xml.append (item.toXML());
		return xml;
	}
}
