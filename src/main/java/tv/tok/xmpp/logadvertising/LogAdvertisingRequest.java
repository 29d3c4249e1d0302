/*
 * Sends an advertising event as an XMPP IQ set whose namespace comes from
 * LogAdvertisingNamespaces. The caller's parameters are written as attributes of a single ad
 * element.
 */
package tv.tok.xmpp.logadvertising;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class LogAdvertisingRequest extends IQ {

    /**
     * The caller's map itself is kept, not a copy.
     */
    private Map<String, String> params;

    public LogAdvertisingRequest(LogAdvertisingEvent event, Map<String, String> params) {
        super("query", LogAdvertisingNamespaces.getNamespace(event));
        setType(Type.set);
        this.params = params;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("ad");
        if (params != null) {
            // Attributes appear in the map's iteration order, and entries with null values are
            // dropped by optAttribute. A null map gives a bare ad element.
            for (Map.Entry<String, String> e : params.entrySet()) {
                xml.optAttribute(e.getKey(), e.getValue());
            }
        }
        xml.closeEmptyElement();
        return xml;
    }
}
