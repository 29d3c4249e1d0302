package tv.tok.xmpp.registrationemail;

import org.jivesoftware.smack.packet.IQ;

/**
 * Response to a request for account creation via email, carrying the
 * new jid and password.
 *
 */
public class RegistrationEmailResult extends IQ {

    /**
     * Package-private so RegistrationEmailProvider can fill them. Either is null when the server
     * omits or blanks it.
     */
    String jid;
    String password;

    /**
     * Created only by the provider.
     */
    RegistrationEmailResult() {
        super("query", "toktv:protocol:registration#email");
    }

    public String getJid() {
        return jid;
    }

    public String getPassword() {
        return password;
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.packet.IQ#getIQChildElementBuilder(org.jivesoftware.smack.packet.IQ.IQChildElementXmlStringBuilder)
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.openElement("user");
        xml.optAttribute("jid", jid);
        xml.optAttribute("password", password);
        xml.closeEmptyElement();
        return xml;
    }
}
