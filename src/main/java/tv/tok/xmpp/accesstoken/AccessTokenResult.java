/*
 * IQ that carries the token and expiration that AccessTokenProvider parses. The fields are
 * package-private so the provider can fill them directly, and serializing writes them back as one
 * access-token element.
 */
package tv.tok.xmpp.accesstoken;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.util.StringUtils;

public class AccessTokenResult extends IQ {
    String token;
    Date expiration;

    AccessTokenResult() {
        super("query", "toktv:protocol:tpaccesstoken#retrieve");
    }

    public String getToken() {
        return token;
    }

    public Date getExpiration() {
        return expiration;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        // Closes the query's start tag before the child is written.
        xml.rightAngleBracket();
        xml.halfOpenElement("access-token");
        if (!StringUtils.isEmpty(token))
            xml.attribute("value", token);

        if (expiration != null)
            xml.attribute("exp",
                    String.valueOf(expiration.getTime() / 1000));

        xml.closeEmptyElement();
        return xml;
    }
}
