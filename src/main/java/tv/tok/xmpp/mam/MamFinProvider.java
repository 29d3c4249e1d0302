/*
 * Parses a MAM fin element into a MamFin, once register has added this provider to Smack's
 * ProviderManager. parse reads the complete attribute, then passes a top-level RSM set element to
 * parseResultSet, which reads first, last and count through parseText. Each loop counts depth from
 * its own start element and stops on the matching end tag. Each helper therefore hands the parser
 * back on the end tag of the element it was given.
 */
package tv.tok.xmpp.mam;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;

public class MamFinProvider extends IQProvider<MamFin> {

    private static final String TAG = AppConfig.logTag + ".MAMResponseProvider";

	public static void register() {
		ProviderManager.addIQProvider("fin", "urn:xmpp:mam:1",
				new MamFinProvider());
	}

	private MamFinProvider() {
	}

    private void parseResultSet(XmlPullParser parser, MamFin mamFin)
            throws XmlPullParserException, IOException, SmackException {

        int tag, depthSinceSet = 0;

        while (true) {
            tag = parser.next();
            if (tag == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();

                // parseText consumes through the child's end tag, so matched children leave depth
                // unchanged; unknown children are counted so that their end tags balance.
                if (depthSinceSet == 0 && namespace.equals("http://jabber.org/protocol/rsm") &&
                        name.equals("first")) {

                    mamFin.first = StringUtils.nullIfEmpty(StringUtils.trim(parseText(parser)));

                } else if (depthSinceSet == 0 && namespace.equals("http://jabber.org/protocol/rsm") &&
                        name.equals("last")) {

                    mamFin.last = StringUtils.nullIfEmpty(StringUtils.trim(parseText(parser)));

                } else if (depthSinceSet == 0 && namespace.equals("http://jabber.org/protocol/rsm") &&
                        name.equals("count")) {

                    String s = StringUtils.nullIfEmpty(StringUtils.trim(parseText(parser)));
                    if (s != null) {
                        try {
                            // Non-numeric or out-of-int-range text, such as "abc" or "9999999999",
                            // is logged and count stays null.
                            mamFin.count = Integer.parseInt(s);
                        } catch (NumberFormatException ex) {
                            Log.e(TAG, "Invalid count value in MAM reponse: " + s);
                        }
                    }

                } else {
                    depthSinceSet += 1;
                }

            } else if (tag == XmlPullParser.END_TAG) {
                depthSinceSet -= 1;
                if (depthSinceSet < 0) {
                    break;
                }
            }
        }
    }

    /**
     * Joins the trimmed text that sits directly inside the current element, skips text of nested
     * children, and returns after that element's end tag. For " ab <x>y</x> cd " it appends "ab",
     * goes to depth 1 and ignores y, comes back to 0, appends "cd", and reaches -1 at the end tag,
     * giving "abcd". An empty element gives "".
     */
    private String parseText(XmlPullParser parser)
            throws XmlPullParserException, IOException, SmackException {

        StringBuilder sb = new StringBuilder();
        int tag, depth = 0;

        while (true) {
            tag = parser.next();

            if (depth == 0 && tag == XmlPullParser.TEXT) {
                final String s = StringUtils.nullIfEmpty(StringUtils.trim(parser.getText()));
                if (s != null) {
                    sb.append(s);
                }
            } else if (tag == XmlPullParser.START_TAG) {
                depth += 1;

            } else if (tag == XmlPullParser.END_TAG) {
                depth -= 1;

                if (depth < 0)
                    break;
            }
        }

        return sb.toString();
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.provider.IQProvider#parse(org.xmlpull.v1.XmlPullParser, int)
	 */
	@Override
	public MamFin parse(XmlPullParser parser, int depth)
			throws XmlPullParserException, IOException, SmackException {

        MamFin mamFin = new MamFin();
        // The match ignores case, so TRUE counts as true, while a missing attribute or any other
        // value gives false.
        mamFin.complete = "true".equalsIgnoreCase(parser.getAttributeValue(null, "complete"));

        int tag, depthSinceFin = 0;
		while (true) {
		    tag = parser.next();
		    if (tag == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();

                if (depthSinceFin == 0 && namespace.equals("http://jabber.org/protocol/rsm") &&
                        name.equals("set")) {
                    // parseResultSet returns after the set end tag, so depth is not raised here.
                    parseResultSet(parser, mamFin);
                } else {
                    depthSinceFin += 1;
                }
            } else if (tag == XmlPullParser.END_TAG) {
                depthSinceFin -= 1;
                if (depthSinceFin < 0) {
                    break;
                }
            }
		}
		
		return mamFin;		
	}

}
