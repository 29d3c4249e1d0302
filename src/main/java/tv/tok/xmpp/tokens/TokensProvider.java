/*
 * Registers a Smack IQ provider for query elements of the room tokens namespace and parses each
 * into a TokensResult. It walks the query's children, sends every room directly under query to
 * RoomCodec.parseRoom in document order, and skips all other content by depth counting.
 */
package tv.tok.xmpp.tokens;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TokensProvider extends IQProvider<TokensResult> {

	public static void register() {
		final TokensProvider provider = new TokensProvider();
		ProviderManager.addIQProvider("query", "toktv:protocol:room#tokens",
				provider);
	}

	private TokensProvider() {

	}

	@Override
	public TokensResult parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {

		int eventType;
		int depth = 0;

		List<RoomData> rooms = new ArrayList<RoomData>();
		while (depth >= 0) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();

				// parseRoom stops on room's end tag, so depth needs no change here. A room nested
				// deeper than this is skipped, not parsed, and an empty query gives an empty rooms
				// array.
				if (depth == 0 && ns.equals("toktv:protocol:room#tokens")) {
					if ("room".equals(name)) {
						rooms.add(RoomCodec.parseRoom(parser));
						continue;
					}
				}

				depth++;
				continue;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
				continue;
			}
		}

		TokensResult result = new TokensResult();
		result.rooms = rooms.toArray(new RoomData[rooms.size()]);
		return result;
	}
}
