/*
 * Holds one extended roster entry, a user or a bot, as filled by ExtRosterParser, and writes it
 * back in the same item XML the parser reads. Its fields are package-private, so the parser sets
 * them directly and other code reads them through the getters.
 */
package tv.tok.xmpp.extroster;

import java.util.List;

import org.jivesoftware.smack.util.XmlStringBuilder;

import tv.tok.util.StringUtils;

/**
 * An extended user in the user's roster
 */
public class ExtRosterUser extends RosterItem
{
	/**
	 * Parsing leaves this non-null: BOTH when there is no subscription element, NONE for an
	 * unknown value.
	 */
	FriendStatus friendStatus;

	/**
	 * first name
	 */
	String firstName;
	/**
	 * last name
	 */
	String lastName;
	/**
	 * nick name (alias)
	 */
	String nickName;

	/**
	 * avatar url
	 */
	String avatarUrl;


	public enum FriendStatus
	{
		NONE,
		BOTH,
		TO,
		FROM,
		BLOCKED,
	}

	/**
	 * true if the roster item is a bot
	 */
	boolean bot;

	/**
	 * capabilities of the item
	 */
	List<ExtRosterCapability> capabilities;


	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getAvatarUrl()
	{
		return avatarUrl;
	}

	public FriendStatus getFriendStatus()
	{
		return friendStatus;
	}

	public boolean isBot()
	{
		return bot;
	}

	public List<ExtRosterCapability> getCapabilities()
	{
		return capabilities;
	}


	@Override
	public String toString ()
	{
		return "ExtRosterUser{" +
			"jid='" + jid + '\'' +
			", firstName='" + firstName + '\'' +
			", lastName='" + lastName + '\'' +
			", nickName='" + nickName + '\'' +
			", avatarUrl='" + avatarUrl + '\'' +
			", friendStatus=" + friendStatus +
			", bot=" + bot +
			", capabilities=" + capabilities +
			'}';
	}


	@Override
	public final String toXML()
	{
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement (this);

		// optAttribute leaves jid out when it is null. The type attribute is written on every
		// item, as bot or user, matching the two types parseItem accepts.
		xml.optAttribute ("jid", jid);
		if (bot)
			xml.attribute ("type", "bot");
		else
			xml.attribute ("type", "user");
		xml.rightAngleBracket();

		// The name element appears only when at least one of the three names is non-empty, and
		// within it each null name is omitted.
		if (!StringUtils.isEmpty (firstName) || !StringUtils.isEmpty (lastName) || !StringUtils.isEmpty (nickName))
		{
			xml.halfOpenElement ("name");
			xml.optAttribute ("first", firstName);
			xml.optAttribute ("last", lastName);
			xml.optAttribute ("nick", nickName);
			xml.closeEmptyElement();
		}

		if (!StringUtils.isEmpty (avatarUrl))
		{
			xml.halfOpenElement ("avatar");
			xml.optAttribute ("url", avatarUrl);
			xml.closeEmptyElement();
		}

		// Subscription is written on every item, so a parsed and rewritten user keeps its status.
		xml.halfOpenElement ("subscription");
		switch (friendStatus)
		{
		case BOTH: xml.optAttribute ("value", "both"); break;
		case FROM: xml.optAttribute ("value", "from"); break;
		case TO: xml.optAttribute ("value", "to"); break;
		case BLOCKED: xml.optAttribute ("value", "blocked"); break;
		case NONE: xml.optAttribute ("value", "none"); break;
		}
		xml.closeEmptyElement();

		// An empty or null list writes no capabilities element. Capabilities that encode maps to
		// null, such as BOT, are left out.
		if (capabilities!=null && capabilities.size() > 0)
		{
			xml.openElement ("capabilities");
			for (ExtRosterCapability ec : capabilities)
			{
				String cap;
				cap = ExtRosterCapability.encode (ec);
				if (cap != null)
				{
					xml.halfOpenElement ("capability");
					xml.attribute ("name", cap);
					xml.closeEmptyElement();
				}
			}
			xml.closeElement ("capabilities");
		}

		xml.closeElement (this);

		return xml.toString();
	}
}
