/*
 * Builds a get-type IQ with an empty query in the room tokens namespace, sent to getJeevesHost. A
 * query reply in the same namespace is what TokensProvider parses into a TokensResult.
 */
package tv.tok.xmpp.tokens;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class TokensGetIQ extends IQ {

	public TokensGetIQ() {
		super("query", "toktv:protocol:room#tokens");
		setType(Type.get);
	}

	@Override
	public String getTo() {
		TokTvEnvironment env = TokTvEnvironment.getInstance(AppConfig.appContext);
		return env.getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
		builder.rightAngleBracket();

		return builder;
	}

}
