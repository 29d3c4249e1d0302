package tv.tok.xmpp.j;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

/*
Store FCM/APNS token for Jeeves push notifications. Example packet:

<iq type='set' id='1234' to='toktv.example'>
  <query xmlns='toktv:protocol:device#token'>
    <add os='android' token='DEVICE_TOKEN_PLACEHOLDER'/>
  </query>
</iq>
 */
public class AddTokenIq extends IQ {
	private String token;

	public AddTokenIq(String token) {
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

		xml.halfOpenElement("add");
		// A null token leaves the attribute out, unlike os, which is always sent.
		xml.optAttribute("token", this.token);
		// Fixed to "android". RemoveTokenIq sends the same value.
		xml.attribute("os", "android");
		xml.closeEmptyElement();

		return xml;
	}
}
