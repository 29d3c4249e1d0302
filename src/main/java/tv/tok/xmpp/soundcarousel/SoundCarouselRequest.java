/*
 * Builds an empty get query in the toktv:protocol:soundcarousel namespace, addressed to the host
 * from TokTvEnvironment. SoundCarouselIqProvider parses the reply into SoundCarouselResult.
 */
package tv.tok.xmpp.soundcarousel;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class SoundCarouselRequest extends IQ
{
	public SoundCarouselRequest ()
	{
		super("query", "toktv:protocol:soundcarousel");
		
		super.setType(Type.get);
	}
	
	
	public String getTo ()
	{
		return TokTvEnvironment.getInstance(AppConfig.appContext).getJeevesHost();
	}
	
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder (IQChildElementXmlStringBuilder xml)
	{
		xml.rightAngleBracket();
		
		return xml;
	}
}
