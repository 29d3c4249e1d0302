/*
 * Holds a private storage reply: the storage namespace and the object that the namespace's
 * registered codec decoded, which it can re-serialize through the same codec.
 */
package tv.tok.xmpp.privatestorage;

import org.jivesoftware.smack.packet.IQ;

public class PrivateStorageResult extends IQ {
    String namespace;
    Object content;

    PrivateStorageResult() {
        super("query", "jabber:iq:private");
        setType(Type.result);
    }

    /**
     * Unchecked cast: the caller must request the type that the namespace's codec produces, or a
     * ClassCastException arises where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T> T getContent() {
        return (T) content;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("storage");
        xml.xmlnsAttribute(namespace);
        xml.rightAngleBracket();

        StorageCodecRegistry codec;
        // Any encoding failure is swallowed, which leaves the storage element empty.
        if (content != null && (codec = StorageCodecRegistry.lookup(namespace)) != null) {
            try {
                //noinspection unchecked
                xml.append(codec.toXml(content));
            } catch (Throwable __) {
                // ignored
            }
        }

        xml.closeElement("storage");
        return xml;
    }
}
