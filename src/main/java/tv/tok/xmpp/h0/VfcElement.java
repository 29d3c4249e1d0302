/*
 * Holds one vfc entry's attributes and writes them back as a self-closing vfc element. VfcsParser
 * fills the package-private fields directly, and the public getters expose them read-only outside
 * the package.
 */
package tv.tok.xmpp.h0;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class VfcElement implements ExtensionElement {
	/**
	 * The creator supplies the namespace, so the element echoes the namespace it was parsed under.
	 */
	private String namespace;
	String jid, name, description, welcome, avatar, cover;
	boolean isDefault, isPersisted;
	int members;

	VfcElement(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getNamespace() {
		return this.namespace;
	}

	@Override
	public String getElementName() {
		return "vfc";
	}

	@Override
	public String toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// optAttribute leaves out any string field that is null, which is how the parser stores
		// absent or blank attributes. The two flags and the member count below are always written,
		// as true/false and a number.
		xml.optAttribute("jid", this.jid);
		xml.optAttribute("name", this.name);
		xml.optAttribute("description", this.description);
		xml.optAttribute("welcome", this.welcome);
		xml.optAttribute("avatar", this.avatar);
		xml.optAttribute("cover", this.cover);
		xml.attribute("default", isDefault ? "true" : "false");
		xml.attribute("persisted", isPersisted ? "true" : "false");
		xml.attribute("members", this.members);
		xml.closeEmptyElement();
		return xml.toString();
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getWelcome() {
		return welcome;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getCover() {
		return cover;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public boolean isPersisted() {
		return isPersisted;
	}

	public int getMembers() {
		return members;
	}
}
