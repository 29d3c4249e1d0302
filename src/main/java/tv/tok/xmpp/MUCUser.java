/*
 * An immutable pair of a User and a Role. TokTvClient's roomMembers fills it with MODERATOR for
 * owner and admin affiliations and PARTICIPANT for member ones.
 */
package tv.tok.xmpp;

import tv.tok.user.User;

/**
 * A room occupant as TokTvClient reports it: the user and the occupant's MUC role.
 */
public class MUCUser {
	private final User user;
	private final Role role;

	public MUCUser(User user, Role role) {
		this.user = user;
		this.role = role;
	}

	public User getUser() {
		return user;
	}

	public Role getRole() {
		return role;
	}

	/**
	 * The MUC roles of XEP-0045.
	 */
	public static enum Role {
		MODERATOR,
		PARTICIPANT,
		VISITOR,
		NONE
	}
}
