/*
 * Looks up the MAM result extension on a stanza and returns it as an ArchivedMessage, or null when
 * it is absent or of another type.
 */
package tv.tok.xmpp.mam;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

public class ArchivedMessages {
	public static ArchivedMessage fromStanza(Stanza stanza) {
		ExtensionElement ext = stanza.getExtension("result",
				"urn:xmpp:mam:1");
		if (ext != null && ext instanceof ArchivedMessage)
			return (ArchivedMessage) ext;
		return null;
	}
}
