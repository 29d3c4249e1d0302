/*
 * Builds a jabber:iq:private get query whose only child is an empty storage element in the
 * namespace the subclass supplies, asking the server for the data stored under it.
 */
package tv.tok.xmpp.privatestorage;

import org.jivesoftware.smack.packet.IQ;

/**
 * The private storage GET request.
 */
public abstract class PrivateStorageGet extends IQ {
    private String namespace;

    protected PrivateStorageGet(String namespace) {
        super("query", "jabber:iq:private");
        setType(Type.get);
        this.namespace = namespace;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("storage");
        xml.xmlnsAttribute(namespace);
        xml.closeEmptyElement();
        return xml;
    }
}
