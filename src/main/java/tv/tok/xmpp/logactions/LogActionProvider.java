/*
 * Parses server replies in the log#actions namespace into LogActionResponse, once register() has
 * added this provider to Smack's ProviderManager. parse walks the query's children with a depth
 * counter. It reads type and expire only from an action element in that namespace at the top level
 * and skips everything else. Results are written straight into the package-private fields of
 * LogActionResponse.
 */
package tv.tok.xmpp.logactions;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;

public class LogActionProvider extends IQProvider<LogActionResponse> {

    private static final String TAG = AppConfig.logTag + ".LogActionProvider";

    /**
     * Replies are handled by this provider only after this call; Smack finds it by the query
     * element name and namespace.
     */
    public static void register() {
        LogActionProvider provider = new LogActionProvider();
        ProviderManager.addIQProvider("query", "toktv:protocol:log#actions", provider);
    }

    private LogActionProvider() {
    }

    @Override
    public LogActionResponse parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        String namespace = "toktv:protocol:log#actions";
        LogActionResponse el = new LogActionResponse();
        // depth 0 holds the direct children of the query element; the loop ends on its closing tag
        int depth = 0;
        // For <query><action type="x" expire="60"/></query>, the action start tag is seen at depth
        // 0 and raises depth to 1. Its end tag lowers depth to 0, and the query end tag makes it
        // -1, which ends the loop. Text and other events leave depth unchanged.
        while (depth >= 0) {
            int xmlEventType = parser.next();
            switch (xmlEventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    String xmlns = parser.getNamespace();
                    if (depth == 0) {
                        if (xmlns.equals(namespace)) {
                            // Only top-level action elements in this namespace are read; if
                            // several appear, the values of the last one win.
                            if (name.equals("action")) {
                                el.type = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "type")));
                                {
                                    // A value that parses as an int is stored, so "60" gives 60. A
                                    // value such as "abc" is logged and gives -1, as does a
                                    // missing attribute.
                                    String s = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "expire")));
                                    if (s != null) {
                                        try {
                                            el.expire = Integer.parseInt(s);
                                        } catch (Exception e) {
                                            Log.e(TAG, "invalid expire value in logaction response: " + s, e);
                                            el.expire = -1;
                                        }
                                    } else {
                                        el.expire = -1;
                                    }
                                }
                            }
                        }
                    }
                    depth++;
                } break;
                case XmlPullParser.END_TAG: {
                    depth--;
                } break;
            }
        }
        return el;
    }
}
