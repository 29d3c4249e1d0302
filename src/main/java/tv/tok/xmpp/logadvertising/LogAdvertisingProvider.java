/*
 * Parses replies to advertising log requests into LogAdvertisingResponse, using one provider
 * instance per LogAdvertisingEvent. register() creates a provider for every event and registers it
 * under that event's namespace. The namespace of an incoming reply therefore decides which
 * instance parses it and which event the response records. parse reads an optional expire
 * element's after attribute from the query's direct children.
 */
package tv.tok.xmpp.logadvertising;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;

public class LogAdvertisingProvider extends IQProvider<LogAdvertisingResponse> {

    private static final String TAG = AppConfig.logTag + ".LogActionProvider";

    public static void register() {
        for (LogAdvertisingEvent e : LogAdvertisingEvent.values()) {
            LogAdvertisingProvider provider = new LogAdvertisingProvider(e);
            ProviderManager.addIQProvider("query", LogAdvertisingNamespaces.getNamespace(e), provider);
        }
    }


    /**
     * Fixed for each instance; it sets the namespace a child must be in and is passed on to the
     * response.
     */
    private LogAdvertisingEvent event;

    private LogAdvertisingProvider(LogAdvertisingEvent event) {
        this.event = event;
    }

    @Override
    public LogAdvertisingResponse parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        String namespace = LogAdvertisingNamespaces.getNamespace(event);

        LogAdvertisingResponse el = new LogAdvertisingResponse(event);
        // depth 0 holds the direct children of the query element; the loop ends on its closing tag
        int depth = 0;
        // For <query><expire after="30"/></query>, the expire start tag raises depth to 1. Its end
        // tag returns depth to 0, and the query end tag ends the loop at -1.
        while (depth >= 0) {
            int xmlEventType = parser.next();
            switch (xmlEventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    String xmlns = parser.getNamespace();
                    if (depth == 0) {
                        if (xmlns.equals(namespace)) {
                            if (name.equals("expire")) {
                                // "30" becomes 30. A missing or unparseable value gives -1, the
                                // same default the response already holds.
                                String s = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "after")));
                                if (s != null) {
                                    try {
                                        el.expire = Integer.parseInt(s);
                                    } catch (Exception e) {
                                        Log.e(TAG, "invalid expire value in logadvertising response: " + s, e);
                                        el.expire = -1;
                                    }
                                } else {
                                    el.expire = -1;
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
