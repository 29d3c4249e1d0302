/*
 * Holds one chat message as a plain value object: its identifiers, sender, direction, timestamps,
 * send status, delivery state, type and a typed Content payload. Nearly all setters are
 * package-private, so only code in tv.tok.chat fills a Message, while other packages read it
 * through the public getters. Content is an abstract base whose nested subclasses carry the
 * payload for each kind of message. The field names line up with the columns of the messages table
 * in ChatDatabaseHelper. No getter copies what it returns, so the Dates and arrays handed out are
 * the message's own.
 */
package tv.tok.chat;

import java.util.Arrays;
import java.util.Date;

import tv.tok.user.User;

public class Message {
	/**
	 * id is an integer key, while pid is a separate string identifier; the messages table has its
	 * _id as primary key and an index on pid.
	 */
	private int id;
	private String pid;
	private int chatId;
	private User user;
	private Direction direction;
	private Date timestamp;
	/**
	 * Kept apart from timestamp; the version 4 upgrade fills read_ts for older rows that lacked
	 * it.
	 */
	private Date readTimestamp;
	private Status status;
	private Delivery delivery;
	/**
	 * recipientsCount is the only field whose getter is package-private, so code outside
	 * tv.tok.chat cannot read it.
	 */
	private int recipientsCount;
	private Type type;
	private Content content;

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	void setPid(String pid) {
		this.pid = pid;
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

	public Direction getDirection() {
		return direction;
	}

	void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getReadTimestamp() {
		return readTimestamp;
	}

	void setReadTimestamp(Date readTimestamp) {
		this.readTimestamp = readTimestamp;
	}

	public Status getStatus() {
		return status;
	}

	void setStatus(Status status) {
		this.status = status;
	}

	public Delivery getDelivery() {
		return delivery;
	}

	void setDelivery(Delivery delivery) {
		this.delivery = delivery;
	}

	int getRecipientsCount() {
		return recipientsCount;
	}

	void setRecipientsCount(int recipientsCount) {
		this.recipientsCount = recipientsCount;
	}

	public Type getType() {
		return type;
	}

	void setType(Type type) {
		this.type = type;
	}

	public Content getContent() {
		return content;
	}

	void setContent(Content content) {
		this.content = content;
	}

	/**
	 * The user is printed as its JID without resource, and a null user prints as null instead of
	 * throwing.
	 */
	@Override
	public String toString() {
		return "Message{" +
			"id=" + id +
			", pid='" + pid + '\'' +
			", chatId=" + chatId +
			", user='" + ((user != null) ? user.getJidWithoutResource() : null) + '\'' +
			", direction=" + direction +
			", timestamp=" + timestamp +
			", readTimestamp=" + readTimestamp +
			", status=" + status +
			", delivery=" + delivery +
			", recipientsCount=" + recipientsCount +
			", type=" + type +
			", content=" + content +
			'}';
	}

	/**
	 * Direction.STATUS and Type.STATUS are distinct constants of different enums despite the
	 * shared name.
	 */
	public enum Direction {
		STATUS,
		OUT,
		IN
	}

	public enum Status {
		WIP,
		OK,
		ERROR
	}

	public enum Type {
		STATUS,
		ACTION,
		TEXT,
		PICTURE,
		SOUND,
		AUDIO
	}

	public enum Delivery {
		OUT_NO_ACK,
		OUT_DISPLAYED,
		IN_NO_ACK,
		IN_DISPLAYED_PENDING,
		IN_DISPLAYED_NOTIFIED
	}

	/**
	 * Each nested subclass is the payload for one message kind, and the subclass names echo the
	 * Type constants, such as Text for TEXT and Audio for AUDIO. Nothing in this class ties the
	 * two together, so setContent accepts any Content for any Type.
	 */
	public static abstract class Content {
		/**
		 * Inside this class the name Status means Content.Status, not Message.Status, and inside
		 * Param the name Type means Param.Type, not Message.Type; code elsewhere must qualify
		 * them.
		 */
		public static class Status extends Content {
			private int code;
			private Param[] params;

			public int getCode() {
				return code;
			}

			/**
			 * Unlike the other setters in this file, setCode and setParams here and in Action are
			 * public.
			 */
			public void setCode(int code) {
				this.code = code;
			}

			/**
			 * Returns the stored array itself, so any change a caller makes to it shows up in this
			 * message.
			 */
			public Param[] getParams() {
				return params;
			}

			public void setParams(Param[] params) {
				this.params = params;
			}

			@Override
			public String toString() {
				return "Status{" +
					"code=" + code +
					", params=" + Arrays.toString(params) +
					'}';
			}

			public static class Param {
				private Type type;
				private String value;

				public Type getType() {
					return type;
				}

				void setType(Type type) {
					this.type = type;
				}

				public String getValue() {
					return value;
				}

				void setValue(String value) {
					this.value = value;
				}

				@Override
				public String toString() {
					return "Param{" +
						"type=" + type +
						", value='" + value + '\'' +
						'}';
				}

				/**
				 * A param's value is a plain string whatever its type, so a USER param also
				 * carries its value as text.
				 */
				public static enum Type {
					TEXT,
					USER
				}
			}
		}

		/**
		 * Mirrors Status field for field but has its own Param and Param.Type, so a change to one
		 * does not carry over to the other.
		 */
		public static class Action extends Content {
			private int code;
			private Param[] params;

			public int getCode() {
				return code;
			}

			public void setCode(int code) {
				this.code = code;
			}

			public Param[] getParams() {
				return params;
			}

			public void setParams(Param[] params) {
				this.params = params;
			}

			@Override
			public String toString() {
				return "Action{" +
					"code=" + code +
					", params=" + Arrays.toString(params) +
					'}';
			}

			public static class Param {
				private Type type;
				private String value;

				public Type getType() {
					return type;
				}

				void setType(Type type) {
					this.type = type;
				}

				public String getValue() {
					return value;
				}

				void setValue(String value) {
					this.value = value;
				}

				@Override
				public String toString() {
					return "Param{" +
						"type=" + type +
						", value='" + value + '\'' +
						'}';
				}

				public static enum Type {
					TEXT,
					USER
				}
			}
		}

		public static class Text extends Content {
			private String text;

			public String getText() {
				return text;
			}

			public void setText(String text) {
				this.text = text;
			}

			@Override
			public String toString() {
				return "Text{" +
					"text='" + text + '\'' +
					'}';
			}
		}

		/**
		 * Keeps a local set and a remote set of url and size side by side; the sizes and rotation
		 * are Integer, so null is a valid value distinct from 0.
		 */
		public static class Picture extends Content {
			private String localUrl;
			private Integer localWidth;
			private Integer localHeight;
			private Integer localRotation;
			private String remoteUrl;
			private Integer remoteWidth;
			private Integer remoteHeight;
			private String linkUrl;
			private byte[] thumbnailData;

			public String getLocalUrl() {
				return localUrl;
			}

			void setLocalUrl(String localUrl) {
				this.localUrl = localUrl;
			}

			public Integer getLocalWidth() {
				return localWidth;
			}

			void setLocalWidth(Integer localWidth) {
				this.localWidth = localWidth;
			}

			public Integer getLocalHeight() {
				return localHeight;
			}

			void setLocalHeight(Integer localHeight) {
				this.localHeight = localHeight;
			}

			public Integer getLocalRotation() {
				return localRotation;
			}

			void setLocalRotation(Integer localRotation) {
				this.localRotation = localRotation;
			}

			public String getRemoteUrl() {
				return remoteUrl;
			}

			void setRemoteUrl(String remoteUrl) {
				this.remoteUrl = remoteUrl;
			}

			public Integer getRemoteWidth() {
				return remoteWidth;
			}

			void setRemoteWidth(Integer remoteWidth) {
				this.remoteWidth = remoteWidth;
			}

			public Integer getRemoteHeight() {
				return remoteHeight;
			}

			void setRemoteHeight(Integer remoteHeight) {
				this.remoteHeight = remoteHeight;
			}

			/**
			 * Returns the stored thumbnail array itself, not a copy.
			 */
			public byte[] getThumbnailData() {
				return thumbnailData;
			}

			void setThumbnailData(byte[] thumbnailData) {
				this.thumbnailData = thumbnailData;
			}

			public String getLinkUrl() {
				return linkUrl;
			}

			void setLinkUrl(String linkUrl) {
				this.linkUrl = linkUrl;
			}

			/**
			 * Prints every thumbnail byte through Arrays.toString, so the string grows with the
			 * thumbnail size.
			 */
			@Override
			public String toString() {
				return "Picture{" +
					"localUrl='" + localUrl + '\'' +
					", localWidth=" + localWidth +
					", localHeight=" + localHeight +
					", localRotation=" + localRotation +
					", remoteUrl='" + remoteUrl + '\'' +
					", remoteWidth=" + remoteWidth +
					", remoteHeight=" + remoteHeight +
					", linkUrl=" + linkUrl +
					", thumbnailData=" + Arrays.toString(thumbnailData) +
					'}';
			}
		}

		/**
		 * Holds only url and text fields, and none of its setters is public.
		 */
		public static class Sound extends Content {
			private String iconUrl;
			private String soundUrl;
			private String name;
			private String author;

			public String getIconUrl() {
				return iconUrl;
			}

			void setIconUrl(String iconUrl) {
				this.iconUrl = iconUrl;
			}

			public String getSoundUrl() {
				return soundUrl;
			}

			void setSoundUrl(String soundUrl) {
				this.soundUrl = soundUrl;
			}

			public String getName() {
				return name;
			}

			void setName(String name) {
				this.name = name;
			}

			public String getAuthor() {
				return author;
			}

			void setAuthor(String author) {
				this.author = author;
			}

			@Override
			public String toString() {
				return "Sound{" +
					"iconUrl='" + iconUrl + '\'' +
					", soundUrl='" + soundUrl + '\'' +
					", name='" + name + '\'' +
					", author='" + author + '\'' +
					'}';
			}
		}

		/**
		 * Its type is a String unrelated to the Message.Type enum, and duration is stored as
		 * given, with no range check.
		 */
		public static class Audio extends Content {
			private String localPath;
			private String remoteUrl;
			private String type;
			private long duration;

			public String getLocalPath() {
				return localPath;
			}

			void setLocalPath(String localPath) {
				this.localPath = localPath;
			}

			public String getRemoteUrl() {
				return remoteUrl;
			}

			void setRemoteUrl(String remoteUrl) {
				this.remoteUrl = remoteUrl;
			}

			public String getType() {
				return type;
			}

			void setType(String type) {
				this.type = type;
			}

			public long getDuration() {
				return duration;
			}

			void setDuration(long duration) {
				this.duration = duration;
			}

			@Override
			public String toString() {
				return "Audio{" +
					"localPath='" + localPath + '\'' +
					", remoteUrl='" + remoteUrl + '\'' +
					", type='" + type + '\'' +
					", duration=" + duration +
					'}';
			}
		}
	}
}
