/*
 * Holds a parsed advertising reply built by LogAdvertisingProvider for one event. Its expire comes
 * from the reply or stays at -1.
 */
package tv.tok.xmpp.logadvertising;

import org.jivesoftware.smack.packet.IQ;

public class LogAdvertisingResponse extends IQ {

    int expire = -1;

    LogAdvertisingResponse(LogAdvertisingEvent event) {
        super("query", LogAdvertisingNamespaces.getNamespace(event));
    }

    public int getExpire() {
        return expire;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Unlike LogActionResponse, a 0 is written here; only the -1 default is left out.
        if (expire > -1) {
            xml.halfOpenElement("expire");
            xml.attribute("after", String.valueOf(expire));
            xml.closeEmptyElement();
        }
        return xml;
    }
}
