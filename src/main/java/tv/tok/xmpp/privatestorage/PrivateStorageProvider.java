/*
 * Parses jabber:iq:private query replies into PrivateStorageResult, choosing the content decoder
 * from StorageCodecRegistry by the storage element's namespace. register must run before replies
 * arrive, or Smack will not use this provider.
 */
package tv.tok.xmpp.privatestorage;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static tv.tok.util.StringUtils.isEmpty;

public class PrivateStorageProvider extends IQProvider<PrivateStorageResult> {
    public static void register() {
        ProviderManager.addIQProvider("query", "jabber:iq:private", new PrivateStorageProvider());
    }

    private PrivateStorageProvider() {
        // no-op
    }

    @Override
    public PrivateStorageResult parse(XmlPullParser xml, int __)
            throws XmlPullParserException, IOException, SmackException {
        PrivateStorageResult iq = new PrivateStorageResult();

        int depth = 0;
        while (depth >= 0) {
            int next = xml.next();

            if (next == XmlPullParser.START_TAG) {
                String name = xml.getName();
                String namespace = xml.getNamespace();
                StorageCodecRegistry codec;

                // Only the first storage child directly under query whose namespace has a
                // registered codec is decoded. Any other child is skipped by depth counting, and
                // content stays null if none matches.
                if (
                        depth == 0 &&
                        name.equals("storage") &&
                        !isEmpty(namespace) &&
                        iq.content == null &&
                        (codec = StorageCodecRegistry.lookup(namespace)) != null
                ) {
                    // depth is not raised in this branch because the codec receives the parser on
                    // the storage start tag and must consume everything up to and including the
                    // storage end tag.
                    iq.namespace = namespace;

                    //noinspection unchecked
                    iq.content = codec.parseContent(xml);
                } else {
                    depth++;
                }

            } else if (next == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        return iq;
    }
}
