/*
 * Carries the room data of an event element in the room tokens namespace. EventProvider fills room
 * when parsing, and toXML writes the element back with the room serialized by
 * RoomCodec.appendRoom.
 */
package tv.tok.xmpp.tokens;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class EventExtension implements ExtensionElement {
	RoomData room;

	EventExtension() {
	}

	@Override
	public String getNamespace() {
		return "toktv:protocol:room#tokens";
	}

	@Override
	public String getElementName() {
		return "event";
	}
	
	public RoomData getRoom() {
		return room;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder retVal = new XmlStringBuilder(this);

		retVal.rightAngleBracket();
		if (room != null) {
			RoomCodec.appendRoom(room, retVal);
		}
		retVal.closeElement(this);

		return retVal.toString();
	}
}
