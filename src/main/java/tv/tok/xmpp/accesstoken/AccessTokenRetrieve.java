/*
 * Builds the get IQ that asks for an access token, optionally for a named service. It is addressed
 * to the host the environment returns and carries this device's id.
 */
package tv.tok.xmpp.accesstoken;

import android.support.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;

public class AccessTokenRetrieve extends IQ {
    private String service;

    public AccessTokenRetrieve(@Nullable String service) {
        super("query", "toktv:protocol:tpaccesstoken#retrieve");
        setType(Type.get);
        this.service = service;
    }

    @Override
    public String getTo() {
        // Looked up on every call rather than stored in the packet.
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        // Attributes belong on the query element itself, so they must be added before
        // rightAngleBracket closes its start tag.
        if (!StringUtils.isEmpty(service))
            xml.attribute("service", service);

        xml.attribute("device-id",
                AppConfig.deviceId);

        xml.rightAngleBracket();
        return xml;
    }
}
