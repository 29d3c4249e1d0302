/*
 * Carries the end of a MAM query as a result IQ: the completeness flag and the result-set paging
 * values that MamFinProvider fills in. Serializing nests a fin element, with its set, inside the
 * query child element.
 */
package tv.tok.xmpp.mam;

import org.jivesoftware.smack.packet.IQ;

public class MamFin extends IQ {

	boolean complete;
	String first;
	String last;
	Integer count;

    MamFin() {
        super("query", "urn:xmpp:mam:1");
        setType(Type.result);
    }

	public boolean isComplete() {
		return complete;
	}

	public String getLast() {
		return last;
	}

	public Integer getCount() {
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.packet.IQ#getIQChildElementBuilder(org.jivesoftware
	 * .smack.packet.IQ.IQChildElementXmlStringBuilder)
	 */
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {

		final String NAMESPACE = "urn:xmpp:mam:1";
		
		xml.rightAngleBracket();

		xml.halfOpenElement("fin").xmlnsAttribute(NAMESPACE);
		// Smack writes this attribute only when complete is true.
		xml.optBooleanAttribute("complete", complete);
		xml.rightAngleBracket();

		xml.halfOpenElement("set");
		xml.xmlnsAttribute("http://jabber.org/protocol/rsm");
		xml.rightAngleBracket();
		
		// Each of first, last and count is written only when non-null, so a page with none of them
		// yields an empty set element.
		if (first != null) {
			xml.openElement("first").escape(first).closeElement("first");
		}
		if (last != null) {
			xml.openElement("last").escape(last).closeElement("last");
		}
		if (count != null) {
			xml.openElement("count").append(count.toString())
					.closeElement("count");
		}
		
		xml.closeElement("set");
		xml.closeElement("fin");

		return xml;
	}
}
