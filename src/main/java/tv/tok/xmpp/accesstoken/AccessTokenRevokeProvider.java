/*
 * Registers a parser for revoke replies and turns each one into an empty AccessTokenRevokeResult,
 * since nothing inside the reply is read.
 */
package tv.tok.xmpp.accesstoken;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccessTokenRevokeProvider extends IQProvider<AccessTokenRevokeResult> {
    public static void register() {
        ProviderManager.addIQProvider("query",
                "toktv:protocol:tpaccesstoken#revoke",
                new AccessTokenRevokeProvider());
    }

    @Override
    public AccessTokenRevokeResult parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {

        AccessTokenRevokeResult result = new AccessTokenRevokeResult();

        // Skips everything inside the query: nested start tags raise depth and end tags lower it.
        // The query's own end tag drives depth to -1, so the parser stops exactly on that tag with
        // the reply fully consumed.
        for (int depth = 0; depth >= 0; ) {
            switch (parser.next()) {
                case (XmlPullParser.START_TAG):
                    depth++;
                    break;

                case (XmlPullParser.END_TAG):
                    depth--;
                    break;
            }
        }

        return result;
    }
}
