/*
 * Holds one group photo descriptor (an id, a server URL and share texts) and writes it back out as
 * the <groupphoto> XML that GroupPhotoParser reads. GroupPhotoParser fills the package-private
 * fields directly; the constructor is package-private and there are no setters, so outside code
 * only reads through the getters. toXML writes the attributes first, then a <sharetexts> wrapper
 * holding the default text and one alt-tagged entry per stored platform.
 */
package tv.tok.xmpp.groupphoto;

import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

import tv.tok.util.StringUtils;

/**
 * Usage:
 *
 * <groupphoto id="value" serverURL="value">
 *     <sharetexts>
 *         <sharetext><![CDATA[{value:default}]]></sharetext>
 *         <sharetext alt="facebook"><![CDATA[{value:facebook}]]></sharetext>
 *         <sharetext alt="twitter"><![CDATA[{value:twitter}]]></sharetext>
 *         <sharetext alt="instagram"><![CDATA[{value:instagram}]]></sharetext>
 *         <sharetext alt="wechat"><![CDATA[{value:wechat}]]></sharetext>
 *     </sharetexts>
 * </groupphoto>
 */
public class GroupPhoto implements ExtensionElement {

    /**
     * Null when absent: the parser turns a missing or blank attribute into null, and optAttribute
     * then leaves it out of the output.
     */
    String id;
    String serverUrl;
    /**
     * Final and created once, so the parser fills it in place and getShareTexts returns this same
     * live object.
     */
    final ShareTexts shareTexts = new ShareTexts();

    GroupPhoto() {
    }

    public String getId() {
        return id;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public ShareTexts getShareTexts() {
        return shareTexts;
    }

    @Override
    public String getNamespace() {
        return "toktv:protocol:groupphoto";
    }

    @Override
    public String getElementName() {
        return "groupphoto";
    }

    @Override
    public final String toXML() {
        // The constructor already opens the element with its namespace.
        XmlStringBuilder xml = new XmlStringBuilder(this);

        xml.optAttribute("id", id);
        xml.optAttribute("serverURL", serverUrl);
        xml.rightAngleBracket();

        xml.openElement("sharetexts");

        // Blank texts are skipped, matching the parser, which never stores them.
        if (!StringUtils.isEmpty(shareTexts.defaultText)) {
            xml.openElement("sharetext").escape(shareTexts.defaultText).closeElement("sharetext");
        }

        // Entries come out in HashMap iteration order, so the order of platforms in the XML is not
        // fixed.
        for (Map.Entry<ShareTexts.Platform, String> entry : shareTexts.textsByPlatform.entrySet()) {
            String text = entry.getValue();
            if (StringUtils.isEmpty(text)) {
                continue;
            }
            String alt = null;
            switch (entry.getKey()) {
                case FACEBOOK:
                    alt = "facebook";
                    break;
                case TWITTER:
                    alt = "twitter";
                    break;
                case INSTAGRAM:
                    alt = "instagram";
                    break;
                case WECHAT:
                    alt = "wechat";
                    break;
            }

            if (alt != null) {
                xml.halfOpenElement("sharetext").attribute("alt", alt).rightAngleBracket();
                xml.escape(text).closeElement("sharetext");
            }
        }

        xml.closeElement("sharetexts");
        xml.closeElement(this);

        return xml.toString();
    }
}
