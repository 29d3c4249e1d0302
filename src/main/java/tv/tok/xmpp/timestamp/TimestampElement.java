/*
 * Carries the instant from a tok:timestamp data extension. toXML writes it back in microseconds
 * since the epoch by multiplying the Date's milliseconds by 1000, so 1500 ms becomes "1500000". A
 * null timestamp writes the element with no attribute.
 */
package tv.tok.xmpp.timestamp;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class TimestampElement implements ExtensionElement
{
	Date timestamp;


	TimestampElement ()
	{
	}


	public Date getTimestamp () { return timestamp; }


	@Override
	public String getElementName ()
	{
		return "data";
	}

	@Override
	public String getNamespace ()
	{
		return "tok:timestamp";
	}

	@Override
	public final String toXML()
	{
		Date ts;
		XmlStringBuilder xml = new XmlStringBuilder (this);
		ts = timestamp;
		if (ts != null)
		{
			xml.attribute ("timestamp", String.valueOf (ts.getTime() * 1000));
		}
		xml.closeEmptyElement();
		return xml.toString();
	}
}
