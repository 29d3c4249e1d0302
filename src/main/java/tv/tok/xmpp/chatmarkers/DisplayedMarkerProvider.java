/*
 * Registers a parser for displayed chat markers and builds a DisplayedMarker from the element's id
 * attribute.
 */
package tv.tok.xmpp.chatmarkers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class DisplayedMarkerProvider extends ExtensionElementProvider<DisplayedMarker> {
    public static void register() {
        ProviderManager.addExtensionProvider("displayed", "urn:xmpp:chat-markers:0",
                new DisplayedMarkerProvider());
    }

    private DisplayedMarkerProvider() {
    }

    @Override
    public DisplayedMarker parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {

        // The id is read before the parser advances, while it still sits on the start tag.
        String id = StringUtils.trimToNull(StringUtils.orEmpty(parser.getAttributeValue("", "id")));
        DisplayedMarker dm = new DisplayedMarker(id);

        // Skips any content of the displayed element; its own end tag brings depth to -1 and stops
        // the loop there.
        for (int depth = 0; depth >= 0; )
            switch (parser.next()) {
                case (XmlPullParser.START_TAG):
                    depth++;
                    break;

                case (XmlPullParser.END_TAG):
                    depth--;
                    break;
            }

        return dm;
    }
}
