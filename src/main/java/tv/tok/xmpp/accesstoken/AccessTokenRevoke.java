/*
 * Builds the set IQ that revokes an access token, optionally limited to one service, and sends it
 * to the same host as the retrieve request; AccessTokenRevokeProvider parses the reply.
 */
package tv.tok.xmpp.accesstoken;

import android.support.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;

public class AccessTokenRevoke extends IQ {
    private String service;

    public AccessTokenRevoke(@Nullable String service) {
        super("query", "toktv:protocol:tpaccesstoken#revoke");
        setType(Type.set);
        this.service = service;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        // A null or empty service adds no attribute; unlike the retrieve request, no device id is
        // sent.
        if (!StringUtils.isEmpty(service))
            xml.attribute("service", service);

        xml.rightAngleBracket();
        return xml;
    }
}
