/*
 * Builds an XMPP IQ set that reports an action of the given type to the host from
 * TokTvEnvironment. It is written as one action element carrying the type and the device
 * identifier.
 */
package tv.tok.xmpp.logactions;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class LogActionRequest extends IQ {

    private String type;

    public LogActionRequest(String type) {
        super("query", "toktv:protocol:log#actions");
        setType(Type.set);
        this.type = type;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("action");
        // A null type is dropped, leaving only clientId on the element when AppConfig.deviceId is
        // set.
        xml.optAttribute("type", type);
        // clientId always comes from AppConfig.deviceId. Each attribute is omitted when its value
        // is null.
        xml.optAttribute("clientId", AppConfig.deviceId);
        xml.closeEmptyElement();
        return xml;
    }
}
