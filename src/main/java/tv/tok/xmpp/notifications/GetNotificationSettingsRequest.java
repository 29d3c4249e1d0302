/*
 * Sends an empty get-type query to the environment's host; NotificationSettingsProvider parses the
 * reply for this element and namespace.
 */
package tv.tok.xmpp.notifications;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class GetNotificationSettingsRequest extends IQ {

	public GetNotificationSettingsRequest() {
		super("query", "toktv:protocol:notifications#settings");
		setType(Type.get);
	}

	@Override
	public String getTo() {
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost(); 
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		// Only closes the query start tag; the request carries no children.
		xml.rightAngleBracket();
		return xml;
	}
}
