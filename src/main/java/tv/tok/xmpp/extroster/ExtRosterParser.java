/*
 * Turns extroster item elements into ExtRosterUser objects for both the IQ result provider and the
 * item extension provider. Each routine starts with the parser on a start tag and walks forward
 * with a depth counter. It stops after consuming the end tag that pairs with that start tag, so
 * the caller resumes right after the element. parseItem reads the item's attributes, parseUser
 * reads the name, avatar, subscription and capabilities children, and parseCapabilities builds the
 * capability list.
 */
package tv.tok.xmpp.extroster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

/**
 * Ext. roster parsing utilities
 */
class ExtRosterParser
{
	/**
	 * Expects the parser on the item start tag. Items whose type is neither user nor bot, or whose
	 * jid is empty, are skipped entirely and yield null.
	 */
	static RosterItem parseItem (XmlPullParser parser) throws XmlPullParserException, IOException, SmackException
	{
		ExtRosterUser mi = null;
		String jid;
		String mitype;
		int elementType;
		int depth;

		jid = parser.getAttributeValue ("", "jid");
		mitype = parser.getAttributeValue ("", "type");
		// jid and type must be read here, before parseUser moves the parser past the item's start
		// tag.
		if (!StringUtils.isEmpty (jid) && "user".equals (mitype))
		{
			mi = parseUser (parser);
			if (mi != null)
				mi.bot = false;
		}
		else if (!StringUtils.isEmpty (jid) && "bot".equals (mitype))
		{
			mi = parseUser (parser);
			if (mi != null)
				mi.bot = true;
		}
		else
		{
			// skip the unsupported item up to its end tag
			depth = 0;
			// Depth starts at 0 inside the item: start tags raise it and end tags lower it, so the
			// loop ends on the item's own end tag. For example, <item><x/></item> goes 1, 0, -1
			// and stops.
			while (depth >= 0)
			{
				elementType = parser.next();
				if (elementType == XmlPullParser.START_TAG)
					depth++;
				else if (elementType == XmlPullParser.END_TAG)
					depth--;
			}
		}

		// The jid is set only after parsing, because parseUser builds a fresh object.
		if (mi != null)
			mi.jid = jid;

		return mi;
	}

	/**
	 * Reads child elements up to and including the enclosing item's end tag. Elements of other
	 * names or namespaces, and anything nested deeper, are skipped but still counted by depth.
	 */
	private static ExtRosterUser parseUser (XmlPullParser parser) throws XmlPullParserException, IOException, SmackException
	{
		ExtRosterUser mi;
		int elementType;
		int depth;
		String tag;
		String ns;
		String tmp;

		mi = new ExtRosterUser ();
		// With no subscription element, or one whose value is empty, the status stays BOTH. An
		// unknown value becomes null here and then NONE after the loop.
		mi.friendStatus = ExtRosterUser.FriendStatus.BOTH;

		depth = 0;
		while (depth >= 0)
		{
			elementType = parser.next();
			if (elementType == XmlPullParser.START_TAG)
			{
				tag = parser.getName();
				ns = parser.getNamespace();
				// Only direct children (depth 0) are read. Their end tags bring depth back to 0
				// through the END_TAG branch.
				if (depth == 0 && ns.equals ("toktv:protocol:extroster") && tag.equals ("name"))
				{
					// Each attribute passes through normalize and then nullIfEmpty, so empty
					// results are stored as null.
					mi.firstName = StringUtils.normalize (parser.getAttributeValue ("", "first"));
					mi.firstName = StringUtils.nullIfEmpty (mi.firstName);
					mi.lastName = StringUtils.normalize (parser.getAttributeValue ("", "last"));
					mi.lastName = StringUtils.nullIfEmpty (mi.lastName);
					mi.nickName = StringUtils.normalize (parser.getAttributeValue ("", "nick"));
					mi.nickName = StringUtils.nullIfEmpty (mi.nickName);
					depth++;
				}
				else if (depth == 0 && ns.equals ("toktv:protocol:extroster") && tag.equals ("avatar"))
				{
					mi.avatarUrl = StringUtils.normalize (parser.getAttributeValue ("", "url"));
					mi.avatarUrl = StringUtils.nullIfEmpty (mi.avatarUrl);
					depth++;
				}
				else if (depth == 0 && ns.equals ("toktv:protocol:extroster") && tag.equals ("subscription"))
				{
					tmp = StringUtils.normalize(parser.getAttributeValue("", "value"));
					tmp = StringUtils.nullIfEmpty (tmp);
					if (tmp != null)
					{
						switch (tmp)
						{
						case "both": mi.friendStatus = ExtRosterUser.FriendStatus.BOTH; break;
						case "from": mi.friendStatus = ExtRosterUser.FriendStatus.FROM; break;
						case "to": mi.friendStatus = ExtRosterUser.FriendStatus.TO; break;
						case "blocked": mi.friendStatus = ExtRosterUser.FriendStatus.BLOCKED; break;
						case "none": mi.friendStatus = ExtRosterUser.FriendStatus.NONE; break;
						default: mi.friendStatus = null; break;
						}
					}
					depth++;
				}
				else if (depth == 0 && ns.equals ("toktv:protocol:extroster") && tag.equals ("capabilities"))
				{
					// special case for capabilities: do not increment depth here,
					// parseCapabilities will consume the end tag paired to the start tag we consumed
					// we must thus NOT increment depth at the end of the parent while
					mi.capabilities = parseCapabilities (parser);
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

		// default status
		if (mi.friendStatus == null)
		{
			mi.friendStatus = ExtRosterUser.FriendStatus.NONE;
		}

		return mi;
	}

	/**
	 * Collects capabilities until the capabilities end tag, which this method consumes; that is
	 * why parseUser does not raise depth for it. Unknown names decode to null and are dropped, and
	 * repeats are kept once: chat, chat, foo yields [CHAT].
	 */
	private static List<ExtRosterCapability> parseCapabilities (XmlPullParser parser) throws XmlPullParserException, IOException, SmackException
	{
		List<ExtRosterCapability> capabilities;
		ExtRosterCapability capability;
		int elementType;
		int depth;
		String tag;
		String ns;

		capabilities = new ArrayList<> ();
		depth = 0;
		while (depth >= 0)
		{
			elementType = parser.next();
			if (elementType == XmlPullParser.START_TAG)
			{
				tag = parser.getName();
				ns = parser.getNamespace();
				if (depth == 0 && ns.equals ("toktv:protocol:extroster") && tag.equals ("capability"))
				{
					// A missing name attribute goes through nullToEmpty before trim, and decode
					// returns null for both empty and unmatched names.
					capability = ExtRosterCapability.decode (StringUtils.nullToEmpty (parser.getAttributeValue ("", "name")).trim());
					if (capability != null && !capabilities.contains (capability))
						capabilities.add (capability);
				}

				// goto next depth level
				depth++;
			}
			else if (elementType == XmlPullParser.END_TAG)
			{
				// back to the previous depth level
				depth--;
			}
		}

		return capabilities;
	}
}
