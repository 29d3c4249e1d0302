/*
 * Holds the reply parsed by LogActionProvider, which fills the package-private type and expire
 * fields directly. Only expire has a getter.
 */
package tv.tok.xmpp.logactions;

import org.jivesoftware.smack.packet.IQ;

public class LogActionResponse extends IQ {

    String type;
    int expire;

    LogActionResponse() {
        super("query", "toktv:protocol:log#actions");
    }

    public int getExpire() {
        return expire;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("action");
        xml.optAttribute("type", type);
        // Only positive values are written back, so neither the -1 set for a missing or bad value
        // nor the default 0 appears.
        if (expire > 0) {
            xml.attribute("expire", String.valueOf(expire));
        }
        xml.closeEmptyElement();
        return xml;
    }
}
