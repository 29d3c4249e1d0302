/*
 * Reads a <groupphoto> element into a GroupPhoto through three nested pull loops: the group photo
 * loop hands <sharetexts> to parseShareTexts, which hands each <sharetext> to parseShareText. Each
 * loop counts depth from zero and stops when the end tag of its own element drives the count to
 * -1. On return the parser therefore sits on that end tag, which keeps the caller's own count
 * right. Elements the loops do not recognize are skipped by counting rather than rejected.
 */
package tv.tok.xmpp.groupphoto;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

class GroupPhotoParser {

    /**
     * Parses a <groupphoto> element with its id, serverURL and <sharetexts>.
     */
    static GroupPhoto parseGroupPhoto(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {

        GroupPhoto gp = new GroupPhoto();

        // Attributes are read before the first next(), while the parser is still on the
        // <groupphoto> start tag; blank values become null.
        gp.id = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "id")));
        gp.serverUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "serverURL")));

        int openElements = 0;
        // User entry point, parser should ALREADY PASSED this StartTag.
        while (openElements >= 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String ns = parser.getNamespace();
                // Only direct children qualify, so a <sharetexts> nested inside an unknown element
                // is skipped. The sub-parser consumes through </sharetexts>, and the continue
                // keeps that end tag from lowering the count. Trace for
                // <groupphoto><a/><sharetexts>..</sharetexts></groupphoto>: the count goes 0, 1,
                // 0, then the wrapper is delegated, then -1 and the loop exits.
                if ((openElements == 0)
                        && ns.equals("toktv:protocol:groupphoto")
                        && (name.equals("sharetexts"))) {
                    parseShareTexts(parser, gp);
                    continue;
                }
                openElements += 1;
            } else if (event == XmlPullParser.END_TAG) {
                openElements -= 1;
            }
        } // while

        return gp;
    }

    private static void parseShareTexts(XmlPullParser parser, GroupPhoto groupPhoto) throws XmlPullParserException, IOException, SmackException {
        // We are right on the <sharetexts> START tag.
        int openElements = 0;
        while (openElements >= 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String ns = parser.getNamespace();
                if ((openElements == 0)
                        && ns.equals("toktv:protocol:groupphoto")
                        && (name.equals("sharetext"))) {
                    parseShareText(parser, groupPhoto);
                    continue;
                }
                openElements += 1;
            } else if (event == XmlPullParser.END_TAG) {
                openElements -= 1;
            }
        } // while
    }

    private static void parseShareText(XmlPullParser parser, GroupPhoto groupPhoto) throws XmlPullParserException, IOException, SmackException {
        // We are on the <sharetext> START tag now.
        String alt = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "alt")));

        StringBuilder sb = new StringBuilder();

        int openElements = 0;
        while (openElements >= 0) {
            int event = parser.next();
            // Only text directly inside <sharetext> is kept. With next(), CDATA sections also
            // arrive as TEXT events, and several events are appended in order.
            if (event == XmlPullParser.TEXT) {
                if (openElements == 0) {
                    // KEEP whatever the server sent:
                    String text = parser.getText();
                    sb.append(text);
                }
            } else if (event == XmlPullParser.START_TAG) {
                openElements += 1;
            } else if (event == XmlPullParser.END_TAG) {
                openElements -= 1;
            }
        } // while

        // Trimmed only after joining. An empty result stores nothing, so an earlier value is kept.
        String text = sb.toString().trim();
        if (text.length() <= 0) {
            return;
        }

        if (alt == null) {
            groupPhoto.shareTexts.defaultText = text;
        } else {
            // Matching is case-sensitive and happens after trimming: alt=" twitter " is stored
            // under TWITTER, while alt="Twitter" matches nothing and its text is dropped. A
            // repeated alt overwrites the earlier text.
            switch (alt) {
                case "facebook":
                    groupPhoto.shareTexts.textsByPlatform.put(ShareTexts.Platform.FACEBOOK, text);
                    break;
                case "twitter":
                    groupPhoto.shareTexts.textsByPlatform.put(ShareTexts.Platform.TWITTER, text);
                    break;
                case "instagram":
                    groupPhoto.shareTexts.textsByPlatform.put(ShareTexts.Platform.INSTAGRAM, text);
                    break;
                case "wechat":
                    groupPhoto.shareTexts.textsByPlatform.put(ShareTexts.Platform.WECHAT, text);
                    break;
            }
        }
    }
}
