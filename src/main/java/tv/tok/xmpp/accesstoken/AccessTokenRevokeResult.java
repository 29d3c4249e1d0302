/*
 * IQ with an empty revoke query, which AccessTokenRevokeProvider returns for each revoke reply.
 */
package tv.tok.xmpp.accesstoken;

import org.jivesoftware.smack.packet.IQ;

public class AccessTokenRevokeResult extends IQ {
    AccessTokenRevokeResult() {
        super("query", "toktv:protocol:tpaccesstoken#revoke");
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }
}
