/*
 * Global, synchronized map from a storage namespace to the codec that reads and writes that
 * namespace's content; the private storage provider, result and set classes look codecs up here.
 */
package tv.tok.xmpp.privatestorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class StorageCodecRegistry<E> {
    private static final Map<String, StorageCodecRegistry> registry = new HashMap<>();

    public static void register(String namespace, StorageCodecRegistry codec) {
        synchronized (registry) {
            // Registering a second codec for the same namespace replaces the first; lookup returns
            // null for a namespace that was never registered.
            registry.put(namespace, codec);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> StorageCodecRegistry<T> lookup(String namespace) {
        synchronized (registry) {
            //noinspection unchecked
            return registry.get(namespace);
        }
    }

    protected abstract E parseContent(XmlPullParser xml) throws XmlPullParserException, IOException;
    protected abstract XmlStringBuilder toXml(E content);
}
