/*
 * Wraps a SoundCarouselList as a carousel extension element. SoundCarouselExtensionProvider sets
 * the list, and toXML writes one empty sound element per entry inside the carousel element.
 */
package tv.tok.xmpp.soundcarousel;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

import tv.tok.xmpp.soundcarousel.SoundCarouselList.Sound;

public class SoundCarouselExtension implements ExtensionElement
{
	SoundCarouselList carousel;
	
	SoundCarouselExtension ()
	{
	}
	
	
	public String getNamespace ()
	{
		return "toktv:protocol:soundcarousel";
	}
	
	
	public String getElementName ()
	{
		return "carousel";
	}
	
	
	public final String toXML ()
	{
		XmlStringBuilder xml = new XmlStringBuilder();
		
		xml.halfOpenElement(this).xmlnsAttribute(getNamespace());
		xml.rightAngleBracket();
		
		// carousel itself must already be set, since only its sounds array is checked for null
		// here.
		if (carousel.sounds != null)
		{
			for (Sound sound : carousel.sounds)
			{
				xml.halfOpenElement("sound");
				
				xml.optAttribute("name", sound.name);
				xml.optAttribute("author", sound.author);
				xml.optAttribute("soundURL", sound.url);
				xml.optAttribute("iconURL", sound.iconUrl);
				
				// advertising is written only when true; when the element is parsed back, a
				// missing attribute means false.
				if (sound.advertising)
				{
					xml.optAttribute("advertising", "true");
				}
				xml.closeEmptyElement();
			}
		}
		
		xml.closeElement(this);
		return xml.toString();
	}
	
	
	public SoundCarouselList getCarousel ()
	{
		return carousel;
	}
}
