/*
 * Chat-marker extension that reports a message as displayed. It serializes as an empty displayed
 * element in the urn:xmpp:chat-markers:0 namespace, carrying the message id.
 */
package tv.tok.xmpp.chatmarkers;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DisplayedMarker implements ExtensionElement {
    private String messageId;

    public DisplayedMarker(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:chat-markers:0";
    }

    @Override
    public String getElementName() {
        return "displayed";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute leaves out id when messageId is null.
        xml.optAttribute("id", messageId);
        xml.closeEmptyElement();
        return xml;
    }
}
