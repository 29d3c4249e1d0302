/*
 * Builds an IQ of type set, addressed to the host returned by the environment's getJeevesHost. Its
 * query child carries one empty user element. optAttribute skips a null value, so a null privacy
 * writes no attribute.
 */
package tv.tok.xmpp.emailregistration;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class EmailRegistration extends IQ {

    private String privacy;


    public EmailRegistration(String privacy) {
        super("query", "toktv:protocol:log#emailregistration");
        setType(Type.set);

        this.privacy = privacy;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();
        builder.halfOpenElement("user");
        builder.optAttribute("privacy", privacy);
        builder.closeEmptyElement();
        return builder;
    }
}
