/*
 * Sends lists of emails and phone numbers in one XMPP IQ set in the log#friends namespace. Each
 * non-null value becomes its own empty element: me for the first two arrays and friend for the
 * last two. Each element carries either an email or a phone attribute.
 */
package tv.tok.xmpp.logfriends;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class LogFriendsRequest extends IQ {

    private String[] emails;
    private String[] phones;
    private String[] friendEmails;
    private String[] friendPhones;

    public LogFriendsRequest(String[] emails, String[] phones, String[] friendEmails, String[] friendPhones) {
        super("query", "toktv:protocol:log#friends");
        setType(Type.set);
        this.emails = emails;
        this.phones = phones;
        this.friendEmails = friendEmails;
        this.friendPhones = friendPhones;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The order is fixed: emails, then phones under me, then friend emails, then friend
        // phones. For emails {"a"}, phones null and friendPhones {"1", null}, the body is <me
        // email="a"/><friend phone="1"/>.
        xml.rightAngleBracket();
        if (emails != null) {
            for (String v : emails) {
                // Skipping null entries means optAttribute never produces an element with no
                // attribute. A null or empty array adds nothing, so four empty arrays give an
                // empty query.
                if (v == null) continue;
                xml.halfOpenElement("me");
                xml.optAttribute("email", v);
                xml.closeEmptyElement();
            }
        }
        if (phones != null) {
            for (String v : phones) {
                if (v == null) continue;
                xml.halfOpenElement("me");
                xml.optAttribute("phone", v);
                xml.closeEmptyElement();
            }
        }
        if (friendEmails != null) {
            for (String v : friendEmails) {
                if (v == null) continue;
                xml.halfOpenElement("friend");
                xml.optAttribute("email", v);
                xml.closeEmptyElement();
            }
        }
        if (friendPhones != null) {
            for (String v : friendPhones) {
                if (v == null) continue;
                xml.halfOpenElement("friend");
                xml.optAttribute("phone", v);
                xml.closeEmptyElement();
            }
        }
        return xml;
    }
}
