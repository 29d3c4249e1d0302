/*
 * Registers with Smack as the parser for <x xmlns='vcard-temp:x:update'> and turns that element
 * into a VCardUpdateExtension holding the photo hash. parse walks the children of <x> with a depth
 * counter and hands a direct <photo> child to parsePhotoText, which collects its text and stops on
 * </photo>. photoHash stays null when there is no photo or the photo has no text.
 */
package tv.tok.xmpp.vcard;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class VCardUpdateProvider extends ExtensionElementProvider<VCardUpdateExtension> {

    public static void register() {
        String namespace = "vcard-temp:x:update";
        String elementName = "x";

        ExtensionElementProvider<VCardUpdateExtension> provider = new VCardUpdateProvider();

        ProviderManager.addExtensionProvider(elementName, namespace, provider);
    }

    private VCardUpdateProvider() {
    }

    private static String parsePhotoText(XmlPullParser parser)
            throws XmlPullParserException, IOException, SmackException {
        // Think of '<photo>hash</photo>' as a leaf element.
        int depth = 0;
        StringBuilder sb = new StringBuilder();
        while (depth >= 0) {
            int event = parser.next();
            // Each text fragment at depth 0 is trimmed on its own and whitespace-only fragments
            // are dropped, so " abc " yields "abc". Text inside nested elements is ignored.
            if (depth == 0 && event == XmlPullParser.TEXT) {
                String text = parser.getText();
                text = StringUtils.trim(text);
                text = StringUtils.emptyToNull(text);
                if (text != null) {
                    sb.append(text);
                }
                continue;
            }
            if (event == XmlPullParser.START_TAG) {
                depth += 1;
            } else if (event == XmlPullParser.END_TAG) {
                depth -= 1;
            }
        }
        // Returns null rather than an empty string, so an empty <photo/> and a missing one both
        // leave photoHash null.
        return (sb.length() > 0 ? sb.toString() : null);
    }


    @Override
    public VCardUpdateExtension parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {

        String photoHash = null;

        int depth = 0;
        while (depth >= 0) {

            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {

                String name = parser.getName();
                String ns = parser.getNamespace();

                switch (depth) {
                    case 0:
                        // Each direct <photo> overwrites photoHash, so the last one wins. The
                        // continue skips the depth change because parsePhotoText has already
                        // consumed </photo>.
                        if (ns.equals("vcard-temp:x:update") && name.equals("photo")) {
                            photoHash = parsePhotoText(parser);
                            continue;
                        }
                        break;
                } // switch
                depth += 1;

            } else if (event == XmlPullParser.END_TAG) {
                depth -= 1;
            }

        } // while

        VCardUpdateExtension xVCard = new VCardUpdateExtension();
        xVCard.photoHash = photoHash;

        return xVCard;
    }
}
