/*
 * Sends an XMPP IQ set in the same namespace as LocationRequest, but its location element carries
 * not-authorized="true" and no coordinates.
 */
package tv.tok.xmpp.location;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class LocationUnauthorizedRequest extends IQ {

    public LocationUnauthorizedRequest() {
        super("query", "toktv:protocol:location");
        setType(Type.set);
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("location");
        // The constructor takes no data, so the child element is the same for every instance.
        xml.attribute("not-authorized", "true");
        xml.closeEmptyElement();
        return xml;
    }
}
