/*
 * Holds a list of vfc entries plus a history size, serialised as a vfcs element whose children are
 * each VfcElement's own XML.
 */
package tv.tok.xmpp.h0;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class VfcsElement implements ExtensionElement {
	private String namespace;
	int historySize;
	/**
	 * This is null when the parser found no vfc children; the parser only assigns it a non-empty
	 * array.
	 */
	VfcElement[] elements;

	VfcsElement(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getNamespace() {
		return this.namespace;
	}

	@Override
	public String getElementName() {
		return "vfcs";
	}

	@Override
	public String toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);

		if (this.historySize >= 0) {
			xml.attribute("historySize", this.historySize);
		}

		// With no entries the element is written self-closing instead of as an open and close tag
		// pair.
		if (this.elements != null && this.elements.length > 0) {
			xml.rightAngleBracket();
			for (VfcElement vfc : this.elements) {
				xml.append(vfc.toXML());
			}
			xml.closeElement(this);

		} else {
			xml.closeEmptyElement();
		}

		return xml.toString();
	}

	public int getHistorySize() {
		return historySize;
	}

	public VfcElement[] getElements() {
		return elements;
	}
}
