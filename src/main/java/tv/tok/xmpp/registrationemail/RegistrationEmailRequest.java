/*
 * Builds the set IQ that asks the server to create an account for an email address, sending the
 * address and optional first and last names as attributes of one empty user element.
 */
package tv.tok.xmpp.registrationemail;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

/**
 * Request to the server to create an account for the given email address.
 *
 */
public class RegistrationEmailRequest extends IQ {

    private String email;

    private String firstName;

    private String lastName;

    public RegistrationEmailRequest(String email, String firstName, String lastName) {
        super("query", "toktv:protocol:registration#email");

        this.setType(IQ.Type.set);

        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.packet.IQ#getTo()
     */
    @Override
    public String getTo() {
        // The destination always comes from the environment's getJeevesHost, whatever setTo was
        // given.
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.packet.IQ#getIQChildElementBuilder(org.jivesoftware.smack.packet.IQ.IQChildElementXmlStringBuilder)
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("user");
        // Null values are left out as attributes.
        xml.optAttribute("email", email);
        xml.optAttribute("firstname", firstName);
        xml.optAttribute("lastname", lastName);
        xml.closeEmptyElement();
        return xml;
    }

}
