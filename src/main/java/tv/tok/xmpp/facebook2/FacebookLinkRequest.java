/*
 * Builds an XMPP IQ set that sends a Facebook access token to the host returned by
 * TokTvEnvironment. The token goes on a single user element inside the query.
 */
package tv.tok.xmpp.facebook2;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class FacebookLinkRequest extends IQ {

    private String accessToken;

    public FacebookLinkRequest(String accessToken) {
        super("query", "toktv:protocol:facebook#link");
        setType(Type.set);
        this.accessToken = accessToken;
    }

    @Override
    public String getTo() {
        // The recipient is looked up on each call rather than stored in the request.
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("user");
        // A null token leaves a bare user element, because optAttribute omits null values.
        xml.optAttribute("facebookaccesstoken", accessToken);
        xml.closeEmptyElement();
        return xml;
    }
}
