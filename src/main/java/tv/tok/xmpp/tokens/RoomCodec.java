/*
 * Reads and writes the room element shared by the token IQs and events. parseRoom expects the
 * parser on a room start tag and copies its attributes. It then sends token, retract, claim and
 * return children, plus the first janus found directly under room, to small readers that each stop
 * on their own end tag, and skips other content. It returns with the parser on room's end tag, so
 * callers keep their own depth count. appendRoom writes a RoomData back out.
 */
package tv.tok.xmpp.tokens;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

class RoomCodec {

	/**
	 * Attributes are read before any parser.next call, while the parser still sits on the room
	 * start tag. The four entry arrays are always set, and are empty when no children match. janus
	 * stays null when there is no janus child.
	 */
	static RoomData parseRoom(XmlPullParser parser) throws XmlPullParserException, IOException {
		RoomData room = new RoomData();

		room.node = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "node")));
		room.channel = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "channel")));
		room.server = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "server")));
		room.port = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "port")));
		room.role = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "role")));
		room.claimed = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "claimed")));

		RoomData.JanusEntry janus = null;
		int eventType;
		// depth counts open tags that no reader handled. Trace
		// <room><token/><x><token/></x></room>: the first token is read and consumed, and <x>
		// takes depth to 1. The inner token is not at depth 0, so it is not read and takes depth
		// to 2. The end tags then bring depth to 1, 0 and -1, which ends the loop on room's end
		// tag.
		int depth = 0;
		List<RoomData.TokenEntry> tokens = new ArrayList<>();
		List<RoomData.RetractEntry> retracts = new ArrayList<>();
		List<RoomData.ClaimEntry> claims = new ArrayList<>();
		List<RoomData.ReturnEntry> returns = new ArrayList<>();
		while (depth >= 0) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();

				if (depth == 0 && ns.equals("toktv:protocol:room#tokens")) {
					if ("token".equals(name)) {
						tokens.add(parseToken(parser));
						continue;
					} else if ("retract".equals(name)) {
						retracts.add(parseRetract(parser));
						continue;
					} else if ("claim".equals(name)) {
						claims.add(parseClaim(parser));
						continue;
					} else if ("return".equals(name)) {
						returns.add(parseReturn(parser));
						continue;
					} else if ("janus".equals(name) && (janus == null)) {
						janus = parseJanus(parser);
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

		room.tokens = tokens.toArray(new RoomData.TokenEntry[tokens.size()]);
		room.retracts = retracts.toArray(new RoomData.RetractEntry[retracts.size()]);
		room.claims = claims.toArray(new RoomData.ClaimEntry[claims.size()]);
		room.returns = returns.toArray(new RoomData.ReturnEntry[returns.size()]);
		room.janus = janus;

		return room;
	}

	/**
	 * Token is the only entry kind with both from and to. Like the other entry readers, it reads
	 * its attributes first, and skipElement then moves the parser to the entry's end tag.
	 */
	private static RoomData.TokenEntry parseToken(XmlPullParser parser) throws XmlPullParserException, IOException {
		RoomData.TokenEntry token = new RoomData.TokenEntry();

		token.from = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "from")));
		token.to = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "to")));
		skipElement(parser);

		return token;
	}

	private static RoomData.RetractEntry parseRetract(XmlPullParser parser) throws XmlPullParserException, IOException {
		RoomData.RetractEntry retract = new RoomData.RetractEntry();

		retract.from = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "from")));
		skipElement(parser);

		return retract;
	}

	private static RoomData.ClaimEntry parseClaim(XmlPullParser parser) throws XmlPullParserException, IOException {
		RoomData.ClaimEntry claim = new RoomData.ClaimEntry();

		claim.from = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "from")));
		skipElement(parser);

		return claim;
	}

	private static RoomData.ReturnEntry parseReturn(XmlPullParser parser) throws XmlPullParserException, IOException {
		RoomData.ReturnEntry ret = new RoomData.ReturnEntry();

		ret.from = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "from")));
		skipElement(parser);

		return ret;
	}

	/**
	 * Reads the token and mode attributes, then gathers iceserver children lying directly under
	 * janus. Blank texts are dropped, and duplicates are kept once in first-seen order. So two
	 * iceserver elements with the same text give one array element.
	 */
	private static RoomData.JanusEntry parseJanus(XmlPullParser parser) throws XmlPullParserException, IOException {
		RoomData.JanusEntry janus = new RoomData.JanusEntry();

		janus.token = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "token")));
		janus.mode = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "mode")));

		int eventType;
		int depth = 0;
		List<String> iceServers = new ArrayList<>();
		while (depth >= 0) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();

				if (depth == 0 && ns.equals("toktv:protocol:room#tokens") && "iceserver".equals(name)) {
					String iceServer;
					if ("iceserver".equals(name) && !StringUtils.isBlank(iceServer = parseIceServer(parser)) && !iceServers.contains(iceServer)) {
						iceServers.add(iceServer);
					}
					continue;
				}

				depth++;
				continue;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
				continue;
			}
		}

		janus.iceServers = iceServers.toArray(new String[iceServers.size()]);
		return janus;
	}

	/**
	 * Collects only the text lying directly inside one iceserver element; text inside nested
	 * elements is ignored. Each direct piece, after unescape and trimToNull, is appended with no
	 * separator unless it is null. For example, pieces ab and cd around a nested <b>x</b> give
	 * abcd. The method returns on the element's end tag.
	 */
	private static String parseIceServer(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType;
		int depth = 0;
		StringBuilder builder = new StringBuilder();
		while (depth >= 0) {
			eventType = parser.next();
			if ((depth == 0) && (eventType == XmlPullParser.TEXT)) {
				String text = StringUtils.trimToNull(StringUtils.unescape(parser.getText()));

				if (text != null) {
					builder.append(text);
				}
			} else if (eventType == XmlPullParser.START_TAG) {
				depth++;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
			}
		}

		return builder.toString().trim();
	}

	/**
	 * Consumes everything up to and including the end tag of the element the parser is on,
	 * whatever it contains. Nested tags raise and lower depth, and that end tag takes depth to -1.
	 */
	private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType;
		int depth = 0;
		while (depth >= 0) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				depth++;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
			}
		}
	}

	/**
	 * Writes room with its node, channel, server, port and role attributes, omitting null ones. It
	 * then writes empty token, retract, claim and return children, grouped by kind in that order,
	 * so any interleaving of kinds in parsed input is not kept. A null array writes nothing for
	 * its kind.
	 */
	static void appendRoom(RoomData room, XmlStringBuilder xml) {
		xml.halfOpenElement("room");
		xml.optAttribute("node", room.node);
		xml.optAttribute("channel", room.channel);
		xml.optAttribute("server", room.server);
		xml.optAttribute("port", room.port);
		xml.optAttribute("role", room.role);

		xml.rightAngleBracket();
		if (room.tokens != null) {
			for (RoomData.TokenEntry token : room.tokens) {
				xml.halfOpenElement("token");
				xml.optAttribute("from", token.from);
				xml.optAttribute("to", token.to);
				xml.closeEmptyElement();
			}
		}

		if (room.retracts != null) {
			for (RoomData.RetractEntry retract : room.retracts) {
				xml.halfOpenElement("retract");
				xml.optAttribute("from", retract.from);
				xml.closeEmptyElement();
			}
		}

		if (room.claims != null) {
			for (RoomData.ClaimEntry claim : room.claims) {
				xml.halfOpenElement("claim");
				xml.optAttribute("from", claim.from);
				xml.closeEmptyElement();
			}
		}

		if (room.returns != null) {
			for (RoomData.ReturnEntry ret : room.returns) {
				xml.halfOpenElement("return");
				xml.optAttribute("from", ret.from);
				xml.closeEmptyElement();
			}
		}

		xml.closeElement("room");
	}
}
