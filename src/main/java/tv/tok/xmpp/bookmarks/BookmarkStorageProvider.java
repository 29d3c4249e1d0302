/*
 * Converts between BookmarkStorage and the XML of the storage:bookmarks private-storage namespace.
 * register() installs one instance in StorageCodecRegistry under that namespace. parseContent
 * reads each direct conference child through parseBookmark, which uses parseText for nick and
 * password, and toXml writes the bookmarks back in the same shape. Timestamps are microseconds in
 * the XML and milliseconds in Date.
 */
package tv.tok.xmpp.bookmarks;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.xmpp.privatestorage.StorageCodecRegistry;

import static tv.tok.util.StringUtils.isEmpty;
import static tv.tok.util.StringUtils.orEmpty;
import static tv.tok.util.StringUtils.trimToNull;

public class BookmarkStorageProvider extends StorageCodecRegistry<BookmarkStorage> {
    public static void register() {
        StorageCodecRegistry.register("storage:bookmarks", new BookmarkStorageProvider());
    }

    private BookmarkStorageProvider() {
    }

    /**
     * Expects the parser on a conference start tag and leaves it on that element's end tag.
     */
    private BookmarkStorage.Bookmark parseBookmark(@NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException {

        BookmarkStorage.Bookmark b = new BookmarkStorage.Bookmark();
        // Attributes are read before any call to next(), because they are only available while the
        // parser sits on the start tag.
        b.jid = trimToNull(orEmpty(parser.getAttributeValue(null, "jid")));
        b.name = trimToNull(orEmpty(parser.getAttributeValue(null, "name")));
        // Only the exact text true turns autojoin on; anything else, including a missing
        // attribute, means false.
        b.autojoin = "true".equals(trimToNull(orEmpty(
                parser.getAttributeValue(null, "autojoin"))));
        String tstr;
        if (null != (tstr = trimToNull(orEmpty(parser.getAttributeValue(null, "timestamp"))))) {
            try {
                // timestamp attribute is in microseconds
                long tval = Long.parseLong(tstr);
                // Dividing by 1000 turns microseconds into milliseconds, so 5000000 becomes a Date
                // 5000 ms after the epoch; a negative or non-numeric value leaves timestamp null.
                if (tval >= 0) b.timestamp = new Date(tval / 1000);
            } catch (NumberFormatException ign) {
            }
        }

        for (int x = 0; x >= 0; ) {
            switch (parser.next()) {
                case (XmlPullParser.START_TAG):
                    final String n = parser.getName();
                    final String ns = parser.getNamespace();
                    // parseText reads nick or password through its own end tag, so depth is not
                    // raised for them; any other child raises depth and is skipped.
                    if (x == 0 && n.equals("nick") &&
                            "storage:bookmarks".equals(ns)) {
                        b.nickname = trimToNull(orEmpty(parseText(parser)));
                    } else
                    if (x == 0 && n.equals("password") &&
                            "storage:bookmarks".equals(ns)) {
                        b.password = trimToNull(orEmpty(parseText(parser)));
                    } else
                        x++;
                    break;

                case (XmlPullParser.END_TAG):
                    x--;
                    break;
            }
        }

        return b;
    }

    /**
     * Collects only the text found directly inside the current element and ends on that element's
     * end tag. For <password>a<i>b</i>c</password>, the pieces a and c are appended, while b
     * arrives at depth 1 and is ignored. Each piece passes through trimToNull(orEmpty(...)) before
     * it is appended.
     */
    private String parseText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x >= 0; ) {
            int t;
            switch (t = parser.next()) {
                case (XmlPullParser.TEXT):
                    if (x == 0) {
                        String n = trimToNull(orEmpty(parser.getText()));
                        if (n != null) sb.append(n);
                        break;
                    }
                    // Fall through

                case (XmlPullParser.COMMENT):
                case (XmlPullParser.CDSECT):
                    break;

                case (XmlPullParser.START_TAG):
                    x++;
                    break;

                case (XmlPullParser.END_TAG):
                    x--;
                    break;
            }
        }

        return sb.toString();
    }

    @Override
    protected BookmarkStorage parseContent(@NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException {

        BookmarkStorage bs = new BookmarkStorage();

        // Only conference elements directly under the storage element become bookmarks. They are
        // appended as read, so a repeated jid yields two entries.
        for (int x = 0; x >= 0; ) {
            switch (parser.next()) {
                case (XmlPullParser.START_TAG):
                    final String n = parser.getName();
                    final String ns = parser.getNamespace();
                    if (x == 0 && n.equals("conference") &&
                            "storage:bookmarks".equals(ns)) {
                        bs.bookmarks.add(parseBookmark(parser));
                    } else
                        x++;
                    break;

                case (XmlPullParser.END_TAG):
                    x--;
                    break;
            }
        }

        return bs;
    }

    @NonNull
    @Override
    protected XmlStringBuilder toXml(BookmarkStorage value) {
        XmlStringBuilder xml = new XmlStringBuilder();

        // A null storage produces an empty builder.
        if (value != null)
            for (BookmarkStorage.Bookmark b : value.getBookmarks()) {
                xml.halfOpenElement("conference");
                xml.optAttribute("jid", b.jid);
                xml.optAttribute("name", b.name);
                // autojoin is always written, as true or false.
                xml.optAttribute("autojoin", b.autojoin ? "true" : "false");
                // Milliseconds are multiplied by 1000 to give the microseconds that parseBookmark
                // divides back.
                xml.optAttribute("timestamp", b.timestamp == null ?
                        null : String.valueOf(b.timestamp.getTime() * 1000));
                xml.rightAngleBracket();
                // nick and password are always emitted, as empty elements when unset, and their
                // text is escaped.
                if (isEmpty(b.nickname))
                    xml.emptyElement("nick");
                else {
                    xml.openElement("nick");
                    xml.escape(b.nickname);
                    xml.closeElement("nick");
                }
                if (isEmpty(b.password))
                    xml.emptyElement("password");
                else {
                    xml.openElement("password");
                    xml.escape(b.password);
                    xml.closeElement("password");
                }
                xml.closeElement("conference");
            }

        return xml;
    }
}
