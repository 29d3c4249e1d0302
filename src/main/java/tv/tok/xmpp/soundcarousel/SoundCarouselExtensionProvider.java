/*
 * Registers one instance with ProviderManager for carousel elements in the
 * toktv:protocol:soundcarousel namespace. It builds a SoundCarouselExtension whose list comes from
 * SoundCarouselParser, which also consumes the element up to its end tag.
 */
package tv.tok.xmpp.soundcarousel;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoundCarouselExtensionProvider extends ExtensionElementProvider<SoundCarouselExtension>
{
	public static void register ()
	{
		ProviderManager.addExtensionProvider("carousel", "toktv:protocol:soundcarousel", new SoundCarouselExtensionProvider());
	}
	
	
	/**
	 * Private, so the registered instance is the only one.
	 */
	private SoundCarouselExtensionProvider()
	{
	}
	
	
	@Override
	public SoundCarouselExtension parse (XmlPullParser parser, int initialDepth)
	throws XmlPullParserException, IOException, SmackException
	{
		SoundCarouselExtension result = new SoundCarouselExtension();
		
		result.carousel = SoundCarouselParser.parseSounds(parser);
		
		return result;
	}
}
