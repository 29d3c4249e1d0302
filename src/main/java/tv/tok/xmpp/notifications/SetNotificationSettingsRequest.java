/*
 * Sends a set-type query to the environment's host with one entry per map pair, giving the setting
 * id and whether it is active.
 */
package tv.tok.xmpp.notifications;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class SetNotificationSettingsRequest extends IQ {

	private Map<String, Boolean> settings;
	
	public SetNotificationSettingsRequest(Map<String, Boolean> settings) {
		super("query", "toktv:protocol:notifications#settings");
		setType(Type.set);
		this.settings = settings;
	}

	@Override
	public String getTo() {
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost(); 
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		// A null map sends an empty query; entries are written in the map's iteration order.
		if (settings != null) {
			for (Map.Entry<String, Boolean> e : settings.entrySet()) {
				xml.halfOpenElement("entry");
				xml.optAttribute("id", e.getKey());
				// The Boolean is unboxed, so every map value must be non-null or this throws a
				// NullPointerException.
				xml.optAttribute("active", e.getValue() ? "true" : "false");
				xml.closeEmptyElement();
			}
		}
		return xml;
	}

}
