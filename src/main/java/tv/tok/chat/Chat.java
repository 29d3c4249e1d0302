/*
 * Models a chat of one of three kinds, private, group or VFC, as a plain holder whose Type decides
 * which fields carry meaning: the user for private chats, the group id, subject and password for
 * groups, and the vfc fields for VFCs. Most fields have several public getter names that all read
 * the same field, so changing a field changes every alias with it. Only getName and isLowPriority
 * derive anything, both by branching on the type.
 */
package tv.tok.chat;

import java.util.Date;

import tv.tok.user.User;

/**
 * One row of the chats table. Setters are package-private, so only ChatManager fills a Chat;
 * equality and hash use only the row id.
 */
public class Chat {
	/**
	 * Defaults to 0 until set, so two Chats that were never given an id compare equal.
	 */
	private int id;
	private Type type;
	private User user;
	private String groupId;
	private String groupSubject;
	private String groupPassword;
	private boolean left;
	private String vfcId;
	private String vfcName;
	private String vfcDescription;
	private String vfcWelcome;
	private boolean vfcDefault;
	private boolean vfcPersisted;
	private int vfcMembers;
	private String pictureUrl;
	private String coverUrl;
	private Date ts;
	/**
	 * Counts as loaded with the row; this class never recalculates them.
	 */
	private int messageCount;
	private int unreadCount;
	private Date lastMessageTs;

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	/**
	 * The id under which ChatManager keeps update listeners.
	 */
	public int getKey() {
		return id;
	}

	public Type getType() {
		return type;
	}

	void setType(Type type) {
		this.type = type;
	}

	/**
	 * The other party of a private chat; null for group and VFC chats.
	 */
	public User getUser() {
		return user;
	}

	public User getOtherUser() {
		return user;
	}

	public User getContact() {
		return user;
	}

	void setUser(User user) {
		this.user = user;
	}

	/**
	 * group_id holds the room JID.
	 */
	public String getGroupId() {
		return groupId;
	}

	public String getGroupJid() {
		return groupId;
	}

	public String getJid() {
		return groupId;
	}

	void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupSubject() {
		return groupSubject;
	}

	public String getSubject() {
		return groupSubject;
	}

	void setGroupSubject(String groupSubject) {
		this.groupSubject = groupSubject;
	}

	/**
	 * Writes the same field as setGroupSubject, so either setter fills a group's subject.
	 */
	void setSubject(String subject) {
		this.groupSubject = subject;
	}

	public String getGroupPassword() {
		return groupPassword;
	}

	void setGroupPassword(String groupPassword) {
		this.groupPassword = groupPassword;
	}

	/**
	 * Alias of setGroupPassword writing the same field.
	 */
	void setPassword(String password) {
		this.groupPassword = password;
	}

	/**
	 * The subject of a group chat, the name of a VFC, the other user's long name for a private
	 * chat.
	 */
	public String getName() {
		// The check is made on the constant, so a null type skips both branches and returns
		// groupSubject instead of throwing.
		if (Type.VFC.equals(type)) {
			return vfcName;
		}
		if (Type.PRIVATE.equals(type)) {
			// A private chat without a loaded user gives a null name.
			return user != null ? user.getDisplayNameLong() : null;
		}
		return groupSubject;
	}

	public String getDisplayName() {
		return getName();
	}

	/**
	 * True once the user has left the group room.
	 */
	public boolean isLeft() {
		return left;
	}

	public boolean hasLeft() {
		return left;
	}

	public boolean isExited() {
		return left;
	}

	void setLeft(boolean left) {
		this.left = left;
	}

	/**
	 * vfc_id holds the VFC JID.
	 */
	public String getVfcId() {
		return vfcId;
	}

	public String getVfcJid() {
		return vfcId;
	}

	void setVfcId(String vfcId) {
		this.vfcId = vfcId;
	}

	/**
	 * A VFC that can only be entered with a permission carries that permission's name as its id
	 * (see VFCActivity.start).
	 */
	public String getAccessRequirement() {
		return vfcId;
	}

	public String getVfcName() {
		return vfcName;
	}

	void setVfcName(String vfcName) {
		this.vfcName = vfcName;
	}

	public String getVfcDescription() {
		return vfcDescription;
	}

	public String getDescription() {
		return vfcDescription;
	}

	void setVfcDescription(String vfcDescription) {
		this.vfcDescription = vfcDescription;
	}

	public String getVfcWelcome() {
		return vfcWelcome;
	}

	void setVfcWelcome(String vfcWelcome) {
		this.vfcWelcome = vfcWelcome;
	}

	public boolean isVfcDefault() {
		return vfcDefault;
	}

	void setVfcDefault(boolean vfcDefault) {
		this.vfcDefault = vfcDefault;
	}

	/**
	 * A VFC is persisted once the user has opened it; until then it is unseen and sorts above
	 * everything else in the chat list and in recents.
	 */
	public boolean isVfcPersisted() {
		return vfcPersisted;
	}

	public boolean isPersisted() {
		return vfcPersisted;
	}

	public boolean isSeen() {
		return vfcPersisted;
	}

	public boolean isLowPriority() {
		// Any non-VFC chat is low priority, and a VFC only once persisted; e.g. an unopened VFC
		// gives false and any group chat gives true.
		return !Type.VFC.equals(type) || vfcPersisted;
	}

	void setVfcPersisted(boolean vfcPersisted) {
		this.vfcPersisted = vfcPersisted;
	}

	public int getVfcMembers() {
		return vfcMembers;
	}

	public int getMemberCount() {
		return vfcMembers;
	}

	public int getMembersCount() {
		return vfcMembers;
	}

	void setVfcMembers(int vfcMembers) {
		this.vfcMembers = vfcMembers;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public Date getTs() {
		return ts;
	}

	void setTs(Date ts) {
		this.ts = ts;
	}

	public int getMessageCount() {
		return messageCount;
	}

	void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	/**
	 * Null while the chat has no message. The chat list sorts by it.
	 */
	public Date getLastMessageTs() {
		return lastMessageTs;
	}

	public Date getLastActivityDate() {
		return lastMessageTs;
	}

	void setLastMessageTs(Date lastMessageTs) {
		this.lastMessageTs = lastMessageTs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || Chat.class != o.getClass()) return false;
		return id == ((Chat) o).id;
	}

	@Override
	public int hashCode() {
		// Returning the id keeps hashCode consistent with equals, which also compares the id
		// alone.
		return id;
	}

	@Override
	public String toString() {
		// Shows only identifying fields; names, counts and timestamps are left out.
		return "Chat{id=" + id + ", type=" + type + ", user=" + user + ", groupId='" + groupId +
			"', vfcId='" + vfcId + "'}";
	}

	public static enum Type {
		PRIVATE,
		GROUP,
		VFC
	}
}
