/*
 * Builds an IQ of type set, addressed to the Jeeves host, that sends a first name, last name and
 * nickname. They go as attributes of one empty name element in the profile namespace.
 */
package tv.tok.xmpp.profile;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;

public class SetProfile extends IQ {
    private String firstName;
    private String lastName;
    private String nickname;

    public SetProfile(String firstName, String lastName, String nickname) {
        super("query", "toktv:protocol:extroster#profile");
        setType(Type.set);
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();
        builder.halfOpenElement("name");
        // Null and empty values are both omitted: ("A", "", null) writes only first="A", and with
        // all three empty the element is just <name/>.
        if (!StringUtils.isEmpty(firstName))
            builder.attribute("first", firstName);
        if (!StringUtils.isEmpty(lastName))
            builder.attribute("last", lastName);
        if (!StringUtils.isEmpty(nickname))
            builder.attribute("nick", nickname);
        builder.closeEmptyElement();
        return builder;
    }
}
