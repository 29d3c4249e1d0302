/*
 * Carries the send time of a delayed stanza. DelayedDeliveryProvider sets the stamp, and toXML
 * formats it with the shared DelayFormats pattern.
 */
package tv.tok.xmpp.i;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Legacy delayed delivery element (jabber:x:delay).
 */
public class DelayedDeliveryElement implements ExtensionElement {
	Date stamp;

	DelayedDeliveryElement() { }

	public Date getStamp() {
		return this.stamp;
	}

	@Override
	public String getElementName() {
		return "x";
	}

	@Override
	public String getNamespace() {
		return "jabber:x:delay";
	}

	@Override
	public final String toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// A null stamp, as left by a missing or unparseable attribute, gives a bare self-closing x
		// element.
		if (this.stamp != null) {
			xml.attribute("stamp", DelayFormats.stampFormat.format(this.stamp));
		}
		xml.closeEmptyElement();
		return xml.toString();
	}
}
