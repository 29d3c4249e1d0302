/*
 * Builds a set IQ in the toktv:protocol:vars namespace that carries one named variable. It is
 * addressed to the Jeeves host from the app environment, and Smack calls getIQChildElementBuilder
 * during serialisation to write the var child.
 */
package tv.tok.xmpp.h;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;

/**
 * Set query parameters, eg.:
 * <pre>
 * {@code
 * <iq to='toktv.example' type='set' id='123'>
 *   <query xmlns='toktv:protocol:vars'>
 *     <var name='send_callback'>http://callback.example/callback.php?device_id={DEVICE_ID}&user_id={USER_ID}&type={TYPE}&amount={AMOUNT}&currency={CURRENCY}&custom_data={CUSTOM_DATA}</var>
 *   </query>
 * </iq>
 * }
 * </pre>
 */
public class VarIq extends IQ {
	private String varName, varValue;

	public VarIq(String varName, String varValue) {
		super("query", "toktv:protocol:vars");
		this.setType(Type.set);
		this.varName = varName;
		this.varValue = varValue;
	}

	@Override
	public String getTo() {
		// The host is looked up on each call rather than stored, so the address follows whatever
		// the environment reports when the stanza is sent.
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.halfOpenElement("var");
		xml.optAttribute("name", this.varName);
		// A null or empty value gives a self-closing element, e.g. name send_callback with value
		// "" gives <var name='send_callback'/>. Otherwise the value is escaped as element text.
		if (StringUtils.isEmpty(this.varValue)) {
			xml.closeEmptyElement();
		} else {
			xml.rightAngleBracket();
			xml.escape(this.varValue);
			xml.closeElement("var");
		}
		return xml;
	}
}
