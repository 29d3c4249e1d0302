/*
 * Holds the carousel returned for a sound carousel query. SoundCarouselIqProvider sets the list,
 * and the child builder writes each sound back as an empty element with the same attributes the
 * parser reads.
 */
package tv.tok.xmpp.soundcarousel;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.xmpp.soundcarousel.SoundCarouselList.Sound;

public class SoundCarouselResult extends IQ
{
	SoundCarouselList carousel;
	
	SoundCarouselResult ()
	{
		super("query", "toktv:protocol:soundcarousel");
	}
	
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder (IQChildElementXmlStringBuilder xml)
	{
		xml.rightAngleBracket();
		
		// carousel must be set before serialising; parsed results always have it.
		if (carousel.sounds != null)
		{
			for (Sound sound : carousel.sounds)
			{
				xml.halfOpenElement("sound");
				
				xml.optAttribute("name", sound.name);
				xml.optAttribute("author", sound.author);
				xml.optAttribute("soundURL", sound.url);
				xml.optAttribute("iconURL", sound.iconUrl);
				
				if (sound.advertising)
				{
					xml.optAttribute("advertising", "true");
				}
				
				xml.closeEmptyElement();
			}
		}
		
		return xml;
	}
	
	
	public SoundCarouselList getCarousel ()
	{
		return carousel;
	}
}
