/*
 * Builds the vCard-avatar presence extension, an <x> element whose <photo> child carries the
 * avatar hash, and writes it as XML in toXML. VCardUpdateProvider creates instances through the
 * package-private constructor.
 */
package tv.tok.xmpp.vcard;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

import tv.tok.AppConfig;

/**
 * For XEP-0153: vCard Avatars
 *
 * <x xmlns='vcard-temp:x:update'>
 *     <photo>sha1-hash-of-avatar</photo>
 * </x>
 */
public class VCardUpdateExtension implements ExtensionElement {

    private static final String logTag = AppConfig.logTag + '.' + VCardUpdateExtension.class.getSimpleName();

    String photoHash;

    VCardUpdateExtension() {
    }

    public VCardUpdateExtension(String photoHash) {
        this.photoHash = photoHash;
    }

    @Override
    public String getNamespace() {
        return "vcard-temp:x:update";
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public final String toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();

        xml.openElement("photo");
        // The <photo> element is always written. When photoHash is null it stays empty, which
        // XEP-0153 reads as having no avatar.
        xml.optAppend(photoHash);
        xml.closeElement("photo");

        xml.closeElement(this);
        return xml.toString();
    }


}
