/*
 * Holds the url of one sound element in the room play namespace, as filled in by SoundProvider in
 * this package, and writes it back as an empty sound element.
 */
package tv.tok.xmpp.play;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class SoundExtension implements ExtensionElement {
	String url;

	SoundExtension() {
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String getNamespace() {
		return "toktv:protocol:room#play";
	}

	@Override
	public String getElementName() {
		return "sound";
	}

	@Override
	public final String toXML() {
		XmlStringBuilder retVal = new XmlStringBuilder(this);
		retVal.optAttribute("url", this.url);
		retVal.closeEmptyElement();
		return retVal.toString();
	}
}
