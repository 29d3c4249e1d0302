/*
 * Holds one group chat member: the chat it belongs to, the user and their role, filled through
 * package-private setters.
 */
package tv.tok.chat;

import tv.tok.user.User;

/**
 * One row of the group_chat_members table. Equality uses chat id, user and role but not the row
 * id, so a member built from a room occupant matches its stored row only while the role is
 * unchanged.
 */
public class GroupChatMember {
	private int id;
	private int chatId;
	private User user;
	private Role role;

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	public int getChatId() {
		return chatId;
	}

	void setChatId(int chatId) {
		this.chatId = chatId;
	}

	public User getUser() {
		return user;
	}

	void setUser(User user) {
		this.user = user;
	}

	public Role getRole() {
		return role;
	}

	void setRole(Role role) {
		this.role = role;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || GroupChatMember.class != o.getClass()) return false;
		GroupChatMember that = (GroupChatMember) o;
		return chatId == that.chatId && role == that.role &&
			(user != null ? user.equals(that.user) : that.user == null);
	}

	@Override
	public int hashCode() {
		// Role is left out of the hash while equals compares it; that stays consistent because
		// equal members always share chatId and user.
		return 31 * chatId + (user != null ? user.hashCode() : 0);
	}

	public static enum Role {
		MEMBER,
		ADMIN
	}
}
