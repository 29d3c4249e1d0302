/*
 * Holds the notification entries parsed from a settings reply and can write them back as entry
 * elements. NotificationSettingsProvider fills the package-private array directly.
 */
package tv.tok.xmpp.notifications;

import org.jivesoftware.smack.packet.IQ;

public class NotificationSettings extends IQ {

	/**
	 * Stays null until the provider sets it; the provider always assigns an array, empty when the
	 * reply has no entries.
	 */
	NotificationSetting[] entries;

	NotificationSettings() {
		super("query", "toktv:protocol:notifications#settings");
	}

	public NotificationSetting[] getEntries() {
		return entries;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		if (entries != null) {
			for (NotificationSetting setting : entries) {
				xml.halfOpenElement("entry");
				xml.optAttribute("id", setting.id);
				xml.optAttribute("description", setting.description);
				// active is always written as the literal true or false, which the provider reads
				// back case-insensitively.
				xml.optAttribute("active", setting.active ? "true" : "false");
				xml.closeEmptyElement();
			}
		}
		return xml;
	}
	
	/**
	 * Plain holder with getters only; its fields are set by parseEntry in the same package.
	 */
	public static class NotificationSetting {
		
		String id;
		String description;
		boolean active;
		
		public String getId() {
			return id;
		}
		public String getDescription() {
			return description;
		}
		public boolean isActive() {
			return active;
		}
		
	}
	
}
