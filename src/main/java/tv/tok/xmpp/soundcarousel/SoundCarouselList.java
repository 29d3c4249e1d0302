/*
 * Holds the parsed sounds of a carousel. SoundCarouselParser fills the package-private fields of
 * the list and of each Sound, and code outside the package reads them only through the getters.
 */
package tv.tok.xmpp.soundcarousel;

public class SoundCarouselList
{
	Sound[] sounds;
	
	public Sound[] getSounds ()
	{
		return sounds;
	}
	
	
	public static class Sound
	{
		String name;
		String author;
		String url;
		String iconUrl;
		boolean advertising;
		
		public String getName ()
		{
			return name;
		}
		
		
		public String getAuthor ()
		{
			return author;
		}
		
		
		public String getUrl ()
		{
			return url;
		}
		
		
		public String getIconUrl ()
		{
			return iconUrl;
		}
		
		
		public boolean isAdvertising ()
		{
			return advertising;
		}
	}
}
