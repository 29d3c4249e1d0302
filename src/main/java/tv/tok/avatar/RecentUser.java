/*
 * Recents entry for one user, which RecentManager stores under type 1 keyed by the user's jid
 * without resource. Equality and hash use only the user, so recents.contains and placeSorted match
 * entries whatever their id, priority or timestamp.
 */
package tv.tok.avatar;

import java.util.Date;

import tv.tok.user.User;

public class RecentUser extends RecentItem {

	/*
	 * I N S T A N C E
	 */
	User user;

	public User getUser() {
		return user;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		RecentUser that = (RecentUser) o;
		if (user != null ? !user.equals(that.user)
		    : that.user != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return user != null ? user.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "RecentUser{" + "id=" + id + ", timestamp=" + new Date(this.timestamp) + ", user=" + user + '}';
	}
}
