/*
 * Registers a Smack extension provider for event elements of the room tokens namespace and parses
 * each into an EventExtension. It walks the children, hands a room child lying directly under
 * event to RoomCodec.parseRoom, and skips everything else by depth counting.
 */
package tv.tok.xmpp.tokens;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EventProvider extends ExtensionElementProvider<EventExtension> {

	public static void register() {
		final EventProvider provider = new EventProvider();
		ProviderManager.addExtensionProvider("event", "toktv:protocol:room#tokens",
				provider);
	}

	private EventProvider() {

	}

	@Override
	public EventExtension parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {

		int eventType;
		int depth = 0;

		EventExtension event = new EventExtension();
		while (depth >= 0) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();

				// Only a room at depth 0 in this namespace is parsed. parseRoom consumes up to
				// that room's end tag, so depth stays put. If there are several such rooms the
				// last one wins, because each overwrites event.room.
				if (depth == 0 && ns.equals("toktv:protocol:room#tokens")) {
					if ("room".equals(name)) {
						event.room = RoomCodec.parseRoom(parser);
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

		return event;
	}
}
