package tv.tok.xmpp.h0;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

/*
Add VFC to activity maintained by Jeeves, eg.:

<iq type='set' id='e8f7a' to='toktv.example'>
  <query xmlns='toktv:protocol:vfc#persist'>
    <vfc jid='12345678@channel.toktv.example'/>
  </query>
</iq>

 */
public class VfcPersistIq extends IQ {
	private String jid;

	public VfcPersistIq(String jid) {
		super("query", "toktv:protocol:vfc#persist");
		this.setType(Type.set);

		this.jid = jid;
	}

	@Override
	public String getTo() {
		// Always the Jeeves host; setTo has no effect on the recipient.
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();

		xml.halfOpenElement("vfc");
		// A null jid gives a bare vfc element with no attribute.
		xml.optAttribute("jid", this.jid);
		xml.closeEmptyElement();

		return xml;
	}
}
