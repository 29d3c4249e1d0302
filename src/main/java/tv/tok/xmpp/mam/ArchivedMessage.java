/*
 * Holds one archived message that arrives as a result extension in the MAM namespace: the query id
 * it answers, the forwarded message and that message's delay timestamp. ArchivedMessageProvider
 * fills the package-private fields, and callers only read them.
 */
package tv.tok.xmpp.mam;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class ArchivedMessage implements ExtensionElement {

    /**
     * Copied from the result's queryid attribute; compare it with MamQuery.getQueryId to tie a
     * result to the query that asked for it.
     */
    String queryId;
    Message message;
    Date timestamp;

    ArchivedMessage() {
        // empty
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.packet.ExtensionElement#getNamespace()
	 */
	@Override
	public String getNamespace() {
		return "urn:xmpp:mam:1";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.packet.ExtensionElement#getElementName()
	 */
	@Override
	public String getElementName() {
		return "result";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.packet.ExtensionElement#toXML()
	 */
	@Override
	public CharSequence toXML() {
		// not implemented
		return "";
	}

	public String getQueryId() {
		return queryId;
	}

	public Message getMessage() {
		return message;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
