/*
 * Builds a set IQ in the toktv:protocol:device#token namespace, addressed to the Jeeves host,
 * whose remove child names a device token and fixes os to android.
 */
package tv.tok.xmpp.j;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

/*
Remove FCM/APNS token. Example packet:
<iq type='set' id='1231' to='toktv.example'>
  <query xmlns='toktv:protocol:device#token'>
    <remove token='DEVICE_TOKEN_PLACEHOLDER'/>
  </query>
</iq>
 */
public class RemoveTokenIq extends IQ {
	private String token;

	public RemoveTokenIq(String token) {
		super("query", "toktv:protocol:device#token");
		this.setType(Type.set);
		this.token = token;
	}

	@Override
	public String getTo() {
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();

		xml.halfOpenElement("remove");
		// A null token leaves this attribute out, giving a remove element with only os set.
		xml.optAttribute("token", this.token);
		xml.optAttribute("os", "android");

		xml.closeEmptyElement();

		return xml;
	}
}
