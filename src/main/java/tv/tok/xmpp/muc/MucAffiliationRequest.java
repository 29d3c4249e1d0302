/*
 * Builds a get-type IQ in the MUC admin namespace for a caller-given address, optionally filtered
 * by one affiliation.
 */
package tv.tok.xmpp.muc;

import org.jivesoftware.smack.packet.IQ;

public class MucAffiliationRequest extends IQ {

	private String to;
	private String affiliation;
	
	public MucAffiliationRequest(String to, String affiliation) {
		super("query", "http://jabber.org/protocol/muc#admin");
		setType(Type.get);
		this.to = to; 
		this.affiliation = affiliation;
	}

	@Override
	public String getTo() {
		// Unlike the other requests here, the address comes from the constructor, not the
		// environment host.
		return to; 
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		// With a null affiliation the query is sent empty; otherwise exactly one item element
		// carries it.
		if(affiliation != null) {
			xml.halfOpenElement("item");
			xml.attribute("affiliation", affiliation);
			xml.closeEmptyElement();
		}
		return xml;
	}
}
