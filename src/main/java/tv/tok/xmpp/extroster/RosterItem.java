/*
 * Base for extroster items. Identity is the jid alone: equals and hashCode make list lookups such
 * as contains treat two items of the same class and jid as one.
 */
package tv.tok.xmpp.extroster;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * Roster item
 */
public abstract class RosterItem implements ExtensionElement
{
	String jid;

	public String getJid() { return jid; }


	@Override
	public boolean equals (Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		RosterItem that = (RosterItem) o;
		return jid.equals (that.jid);
	}

	@Override
	public int hashCode ()
	{
		return jid.hashCode ();
	}


	@Override
	public String getNamespace ()
	{
		return "toktv:protocol:extroster";
	}

	@Override
	public String getElementName ()
	{
		return "item";
	}
}
