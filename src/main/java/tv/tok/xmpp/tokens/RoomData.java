/*
 * Plain holder for one parsed room: string attributes, an optional janus entry, and arrays of
 * token, retract, claim and return entries. The fields are package-private, so code in this
 * package such as RoomCodec fills them, and callers outside read them through getters.
 */
package tv.tok.xmpp.tokens;

public class RoomData {
	/**
	 * port is kept as the attribute text, not as a number.
	 */
	String node, channel, server, port, claimed, role;
	JanusEntry janus;
	/**
	 * The getters return these arrays themselves, not copies, so changes made by a caller show in
	 * this RoomData.
	 */
	TokenEntry[] tokens;
	RetractEntry[] retracts;
	ClaimEntry[] claims;
	ReturnEntry[] returns;

	public String getNode() {
		return node;
	}

	public String getChannel() {
		return channel;
	}

	public String getServer() {
		return server;
	}

	public String getPort() {
		return port;
	}

	public JanusEntry getJanus() {
		return janus;
	}

	public String getRole() {
		return role;
	}

	public String getClaimed() {
		return claimed;
	}

	public TokenEntry[] getTokens() {
		return tokens;
	}

	public RetractEntry[] getRetracts() {
		return retracts;
	}

	public ClaimEntry[] getClaims() {
		return claims;
	}

	public ReturnEntry[] getReturns() {
		return returns;
	}

	public static class TokenEntry {
		String from, to;

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}
	}

	public static class RetractEntry {
		String from;

		public String getFrom() {
			return from;
		}
	}

	public static class ClaimEntry {
		String from;

		public String getFrom() {
			return from;
		}
	}

	public static class ReturnEntry {
		String from;

		public String getFrom() {
			return from;
		}
	}
	
	public static class JanusEntry {
		String token, mode;
		String[] iceServers;
		
		public String getToken() {
			return token;
		}
		
		public String getMode() {
			return mode;
		}
		
		public String[] getIceServers() {
			return iceServers;
		}
	}
}
