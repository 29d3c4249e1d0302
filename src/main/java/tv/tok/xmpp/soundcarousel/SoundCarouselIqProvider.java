/*
 * Parses query IQs in the toktv:protocol:soundcarousel namespace into SoundCarouselResult, sharing
 * SoundCarouselParser with the carousel extension provider so both forms yield the same
 * SoundCarouselList. register installs a single instance with ProviderManager.
 */
package tv.tok.xmpp.soundcarousel;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoundCarouselIqProvider extends IQProvider<SoundCarouselResult>
{
	public static void register ()
	{
		ProviderManager.addIQProvider("query", "toktv:protocol:soundcarousel", new SoundCarouselIqProvider());
	}
	
	
	private SoundCarouselIqProvider ()
	{
	}
	
	
	public SoundCarouselResult parse (XmlPullParser parser, int initialDepth)
	throws XmlPullParserException, IOException, SmackException
	{
		SoundCarouselResult result = new SoundCarouselResult();
		
		result.carousel = SoundCarouselParser.parseSounds(parser);
		
		return result;
	}
}
