/*
 * Parses the server's reply to an access-token query into an AccessTokenResult. register()
 * installs this provider in Smack's ProviderManager for the query element in the retrieve
 * namespace, so it has to run before such replies arrive. parse() walks the events inside the
 * query, reads the value and exp attributes of an access-token child found directly under it, and
 * stops on the query's closing tag.
 */
package tv.tok.xmpp.accesstoken;

import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;

public class AccessTokenProvider extends IQProvider<AccessTokenResult> {
    public static void register() {
        ProviderManager.addIQProvider("query",
                "toktv:protocol:tpaccesstoken#retrieve",
                new AccessTokenProvider());
    }

    @Override
    public AccessTokenResult parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {

        AccessTokenResult result = new AccessTokenResult();

        // depth counts the elements open below the query; the query's own closing tag takes it to
        // -1, which ends the loop with the parser on that tag.
        for (int depth = 0; depth >= 0; ) {
            switch (parser.next()) {
                case (XmlPullParser.START_TAG):
                    final String n = parser.getName();
                    final String ns = parser.getNamespace();
                    // Only an access-token directly inside the query counts; an element with the
                    // same name deeper down is skipped because depth is then above 0.
                    if (depth == 0 && n.equals("access-token") &&
                            "toktv:protocol:tpaccesstoken#retrieve".equals(ns)) {
                        String token = parser.getAttributeValue("",
                                "value");
                        String expiration = parser.getAttributeValue("",
                                "exp");

                        // A missing or empty attribute leaves the matching field null.
                        if (!StringUtils.isEmpty(token))
                            result.token = token;

                        if (!StringUtils.isEmpty(expiration))
                            try {
                                // exp holds seconds, so it is multiplied by 1000L as a long to get
                                // milliseconds: exp="1000" gives a Date 1,000,000 ms after the
                                // epoch. A value that does not parse is logged and leaves
                                // expiration null.
                                result.expiration = new Date(Integer.parseInt(expiration) * 1000L);
                            } catch (Exception x) {
                                Log.e(AppConfig.logTag,
                                        "Invalid expiration date returned while querying for a TP Service Access Token: "
                                                + expiration, x);
                            }
                    }
                    // Raised for every start tag, matched or not, so each end tag below balances
                    // it.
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
