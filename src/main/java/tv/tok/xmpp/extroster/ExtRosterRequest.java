/*
 * Builds the get IQ that asks the host reported by TokTvEnvironment for the extended roster. With
 * no jid the query is empty. With a jid it carries one item naming that user, marked
 * subscribe="true" only when subscribe was requested.
 */
package tv.tok.xmpp.extroster;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;

/**
 * XMPP extended roster IQ
 */
public class ExtRosterRequest extends IQ
{
	private String jid;
	private boolean subscribe;


	public ExtRosterRequest ()
	{
		super ("query", "toktv:protocol:extroster");
		setType (IQ.Type.get);
	}

	public ExtRosterRequest (String jid, boolean subscribe)
	{
		this ();
		this.jid = jid;
		this.subscribe = subscribe;
	}

	@Override
	public String getTo()
	{
		return TokTvEnvironment.getInstance (AppConfig.appContext).getJeevesHost();
	}


	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
	{
		xml.rightAngleBracket();

		if (!StringUtils.isEmpty (jid))
		{
			xml.halfOpenElement ("item");
			xml.attribute ("jid", jid);
			if (subscribe)
				xml.attribute ("subscribe", "true");
			xml.closeEmptyElement();
		}

		return xml;
	}
}
