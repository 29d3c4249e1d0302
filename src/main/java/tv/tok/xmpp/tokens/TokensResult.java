/*
 * IQ holding the rooms parsed by TokensProvider; only code in this package can create it, through
 * the package-private constructor. Its child builder writes the rooms back via
 * RoomCodec.appendRoom, and writes no rooms when the array is null.
 */
package tv.tok.xmpp.tokens;

import org.jivesoftware.smack.packet.IQ;

public class TokensResult extends IQ {
	RoomData[] rooms;

	TokensResult() {
		super("query", "toktv:protocol:room#tokens");
	}

	public RoomData[] getRooms() {
		return rooms;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
		builder.rightAngleBracket();

		if (rooms != null) {
			for (RoomData room : rooms) {
				RoomCodec.appendRoom(room, builder);
			}
		}

		return builder;
	}

}
