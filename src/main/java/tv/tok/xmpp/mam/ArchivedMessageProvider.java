/*
 * Turns a MAM result extension into an ArchivedMessage, once register has added this provider to
 * Smack's ProviderManager. parse reads the queryid attribute, then walks the children of result
 * and hands a top-level forwarded element to parseForwarded. parseForwarded pulls out the
 * forwarded message and the stamp of its delay element. Both loops count depth from their own
 * start element and stop on its matching end tag, so the parser is left on that tag.
 */
package tv.tok.xmpp.mam;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

@SuppressLint("SimpleDateFormat")
public class ArchivedMessageProvider extends ExtensionElementProvider<ArchivedMessage> {

    /**
     * A stamp must carry a fractional-seconds part and a literal Z, and the static block below
     * makes the parsed value UTC; a stamp that fails to parse leaves timestamp null.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static void register() {
        ProviderManager.addExtensionProvider("result",
                "urn:xmpp:mam:1", new ArchivedMessageProvider());
    }

    private ArchivedMessageProvider() {
    }

    private void parseForwarded(XmlPullParser parser, ArchivedMessage archivedMessage)
            throws XmlPullParserException, IOException, SmackException {

        int tag, depthSinceForwarded = 0;

        while (true) {
            tag = parser.next();
            if (tag == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();

                // Only direct children of forwarded are read; a message or delay nested deeper is
                // skipped.
                if (depthSinceForwarded == 0 && namespace.equals("jabber:client") &&
                        name.equals("message")) {

                    // Any exception from parseMessage is swallowed, leaving message null.
                    try {
                        archivedMessage.message = PacketParserUtils.parseMessage(parser);
                    } catch (Exception ex) {
                    }
                    // the message element has been consumed, depth is unchanged
                    continue;
                } else if (depthSinceForwarded == 0 && namespace.equals("urn:xmpp:delay") &&
                        name.equals("delay")) {
                    String stamp = parser.getAttributeValue(null, "stamp");
                    if (!StringUtils.isEmpty(stamp)) {
                        try {
                            archivedMessage.timestamp = dateFormat.parse(stamp);
                        } catch (ParseException ignore) {

                        }
                    }
                }

                // Every other start tag, delay included, raises depth, and its end tag lowers it
                // again. For forwarded holding a delay and then a message, delay takes depth from
                // 0 to 1 and back to 0, message keeps it at 0, and the end of forwarded gives -1,
                // which stops the loop.
                depthSinceForwarded += 1;
            } else if (tag == XmlPullParser.END_TAG) {
                depthSinceForwarded -= 1;
                if (depthSinceForwarded < 0) {
                    break;
                }
            }
        }
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.provider.ExtensionElementProvider#parse(org.xmlpull
	 * .v1.XmlPullParser, int)
	 */
	@Override
	public ArchivedMessage parse(XmlPullParser parser, int depth)
			throws XmlPullParserException, IOException, SmackException {

        ArchivedMessage archivedMessage = new ArchivedMessage();
        archivedMessage.queryId = StringUtils.nullIfEmpty(StringUtils.trim(parser
                .getAttributeValue(null, "queryid")));


        int tag, depthSinceResult = 0;
		while (true) {
		    tag = parser.next();
		    if (tag == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();

                // parseForwarded returns after consuming the forwarded end tag, so depth stays as
                // it is; other elements are counted so that their end tags balance.
                if (depthSinceResult == 0 && namespace.equals("urn:xmpp:forward:0") && name.equals("forwarded")) {
                    parseForwarded(parser, archivedMessage);
                } else {
                    depthSinceResult += 1;
                }
            } else if (tag == XmlPullParser.END_TAG) {
                depthSinceResult -= 1;
                // Below zero means the end tag of result itself.
                if (depthSinceResult < 0) {
                    break;
                }
            }
		}

		return archivedMessage;
	}

}
