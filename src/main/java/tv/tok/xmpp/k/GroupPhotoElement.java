/*
 * Holds a group photo's background settings: the background URL, the preview flag, and the sound
 * and vibrate options. It writes them back as a self-closing groupphoto element, and
 * GroupPhotoProvider fills the package-private fields.
 */
package tv.tok.xmpp.k;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupPhotoElement implements ExtensionElement {
	String backgroundUrl;
	boolean preview, previewSound;
	String previewSoundUrl;
	boolean previewVibrate;

	GroupPhotoElement() { }

	public String getBackgroundUrl() {
		return this.backgroundUrl;
	}

	public boolean isPreview() {
		return preview;
	}

	public boolean isPreviewSound() {
		return previewSound;
	}

	public String getPreviewSoundUrl() {
		return previewSoundUrl;
	}

	public boolean isPreviewVibrate() {
		return previewVibrate;
	}

	@Override
	public String getNamespace() {
		return "toktv:protocol:groupphoto#background";
	}

	@Override
	public String getElementName() {
		return "groupphoto";
	}

	@Override
	public String toXML() {
		final XmlStringBuilder xml = new XmlStringBuilder(this);

		// The two URLs are left out when null, while the three flags are always written as true or
		// false. Parsing this output with GroupPhotoProvider therefore gives the same values back.
		xml.optAttribute("backgroundUrl", this.backgroundUrl);
		xml.attribute("preview", preview ? "true" : "false");
		xml.attribute("previewSound", previewSound ? "true" : "false");
		xml.optAttribute("previewSoundUrl", previewSoundUrl);
		xml.attribute("previewVibrate", previewVibrate ? "true" : "false");

		xml.closeEmptyElement();
		return xml.toString();
	}
}
