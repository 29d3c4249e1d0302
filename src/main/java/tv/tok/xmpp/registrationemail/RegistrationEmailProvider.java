/*
 * Parses the server's reply to an email registration request into a RegistrationEmailResult, once
 * register has added this provider to Smack's ProviderManager for the query element in the
 * registration namespace. It walks the children of query and takes jid and password from a
 * top-level user element.
 */
package tv.tok.xmpp.registrationemail;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

/**
 * Handle a response to a request to create an account via email.
 *
 */
public class RegistrationEmailProvider extends IQProvider<RegistrationEmailResult> {

    public static void register() {
        ProviderManager.addIQProvider("query", "toktv:protocol:registration#email",
                new RegistrationEmailProvider());
    }

    private RegistrationEmailProvider() {
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.provider.IQProvider#parse(org.xmlpull.v1.XmlPullParser, int)
     */
    @Override
    public RegistrationEmailResult parse(XmlPullParser parser, int depth) throws XmlPullParserException,
            IOException, SmackException {
        RegistrationEmailResult response = new RegistrationEmailResult();
        int tag, depthSinceQuery = 0;

        while (true) {
            tag = parser.next();
            if (tag == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();

                // Attribute values are trimmed. The user element is not consumed, so depth still
                // rises below and its end tag lowers it again. With several user elements the last
                // one wins, and with none both fields stay null.
                if (depthSinceQuery == 0 && namespace.equals("toktv:protocol:registration#email")
                        && name.equals("user")) {
                    response.jid = StringUtils.nullIfEmpty(StringUtils.trim(parser.getAttributeValue("", "jid")));
                    response.password = StringUtils.nullIfEmpty(StringUtils.trim(parser.getAttributeValue("", "password")));
                }
                depthSinceQuery += 1;
            } else if (tag == XmlPullParser.END_TAG) {
                depthSinceQuery -= 1;
                // Below zero means the end tag of query itself.
                if (depthSinceQuery < 0)
                    break;
            }
        }

        return response;
    }
}
