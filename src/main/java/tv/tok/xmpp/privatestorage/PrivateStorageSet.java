package tv.tok.xmpp.privatestorage;

import org.jivesoftware.smack.packet.IQ;

/**
 * The private storage set request IQ.
 */
public abstract class PrivateStorageSet<E> extends IQ {
    private String namespace;
    private E content;

    /**
     * Content is encoded by the codec registered for namespace when the IQ is serialized, not
     * here.
     */
    protected PrivateStorageSet(String namespace, E content) {
        super("query", "jabber:iq:private");
        setType(Type.set);
        this.namespace = namespace;
        this.content = content;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("storage");
        xml.xmlnsAttribute(namespace);
        xml.rightAngleBracket();

        // Null content or no codec each yield an empty storage element, which is then sent
        // without any error being raised. An encoding exception is rethrown.
        if (content != null) {
            try {
                StorageCodecRegistry codec = StorageCodecRegistry.lookup(namespace);
                if (codec != null) {
                    xml.append(codec.toXml(content));
                }
            } catch (Throwable __) {
                throw new IllegalStateException("Unable to encode private storage content for " + namespace, __);
            }
        }

        xml.closeElement("storage");
        return xml;
    }
}
