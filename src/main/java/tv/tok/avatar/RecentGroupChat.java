/*
 * Recents entry for one chat, which RecentManager stores under type 3 keyed by the chat's
 * getVfcId(). Equality ignores id, priority and timestamp, and getClass() keeps it distinct from a
 * RecentChat holding the same chat.
 */
package tv.tok.avatar;

import java.util.Date;

import tv.tok.chat.Chat;

public class RecentGroupChat extends RecentItem {

	/*
	 * I N S T A N C E
	 */
	Chat chat;

	public Chat getChat() {
		return chat;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		RecentGroupChat that = (RecentGroupChat) o;
		if (chat != null ? !chat.equals(that.chat) : that.chat != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return chat != null ? chat.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "RecentVFC{" + "id=" + id + ", timestamp=" + new Date(this.timestamp) + ", chat=" + chat + '}';
	}
}
