/*
 * Records one marker of a given type, with DISPLAYED the only type, that a user placed on a
 * message at a given time, and its fields match the columns of the message_markers table. Identity
 * rests on id alone, which has a package-private setter and no getter.
 */
package tv.tok.chat;

import java.util.Date;

import tv.tok.user.User;

public class MessageMarker {
	private int id;
	private int messageId;
	private Type type;
	private User user;
	private Date timestamp;

	void setId(int id) {
		this.id = id;
	}

	public int getMessageId() {
		return messageId;
	}

	void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public Type getType() {
		return type;
	}

	void setType(Type type) {
		this.type = type;
	}

	public User getUser() {
		return user;
	}

	void setUser(User user) {
		this.user = user;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public boolean equals(Object o) {
		// Only id is compared, so two markers that both keep the default id 0 are equal even when
		// message, user and type differ. hashCode returns id so that hash-based collections agree
		// with this equality.
		if (this == o) return true;
		if (o == null || MessageMarker.class != o.getClass()) return false;
		MessageMarker that = (MessageMarker) o;
		return id == that.id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "MessageMarker{" +
			"id=" + id +
			", messageId=" + messageId +
			", type=" + type +
			", user=" + user +
			", timestamp=" + timestamp +
			'}';
	}

	public static enum Type {
		DISPLAYED
	}
}
