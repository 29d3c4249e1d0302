/*
 * Turns the content of a carousel element or soundcarousel query into a SoundCarouselList.
 * parseSounds walks the children and hands each direct sound element to parseSound, which reads
 * its attributes and consumes it. Both leave the parser on the end tag of the element they started
 * in, as Smack's providers require.
 */
package tv.tok.xmpp.soundcarousel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;
import tv.tok.xmpp.soundcarousel.SoundCarouselList.Sound;

class SoundCarouselParser
{
	/**
	 * Expects the parser on the start tag of the enclosing element. The result always has a
	 * non-null array, which is empty when no sound elements were found.
	 */
	static SoundCarouselList parseSounds (XmlPullParser parser)
	throws XmlPullParserException, IOException
	{
		List<SoundCarouselList.Sound> sounds = new ArrayList<SoundCarouselList.Sound>();
		
		int parserDepth = 0;
		while (parserDepth >= 0)
		{
			int eventType = parser.next();
			
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					String namespace = parser.getNamespace();
					
					if (parserDepth == 0 && namespace.equals("toktv:protocol:soundcarousel") && name.equals("sound"))
					{
						// parseSound consumes the element up to its end tag, so the depth stays the same
						sounds.add(parseSound(parser));
						break;
					}
					
					parserDepth++;
					break;
				
				case XmlPullParser.END_TAG:
					parserDepth--;
					break;
			}
		}
		
		SoundCarouselList carousel = new SoundCarouselList();
		
		carousel.sounds = sounds.toArray(new SoundCarouselList.Sound[0]);
		
		return carousel;
	}
	
	
	/**
	 * Called with the parser on a sound start tag. advertising is true only for the exact string
	 * true after trimming, so "TRUE" or a missing attribute gives false.
	 */
	private static Sound parseSound (XmlPullParser parser)
	throws XmlPullParserException, IOException
	{
		Sound result = new Sound();
		
		result.name = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "name")
			)
		);
		
		result.author = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "author")
			)
		);
		
		result.url = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "soundURL")
			)
		);
		
		result.iconUrl = StringUtils.trim(
			StringUtils.unescape(
				parser.getAttributeValue("", "iconURL")
			)
		);
		
		result.advertising = 
			"true".equals(
				StringUtils.trim(
					StringUtils.unescape(
						parser.getAttributeValue("", "advertising")
					)
				)
			);
		
		int parserDepth = 0;
		while (parserDepth >= 0)
		{
			int eventType = parser.next();
			
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					parserDepth++;
					break;
				
				case XmlPullParser.END_TAG:
					parserDepth--;
					break;
			}
		}
		
		return result;
	}
}
