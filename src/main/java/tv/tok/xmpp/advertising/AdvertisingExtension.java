/*
 * Holds an advertising element with an optional server URL and id. The provider in this package
 * fills the fields directly, and toXML writes them back as one empty element.
 */
package tv.tok.xmpp.advertising;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class AdvertisingExtension implements ExtensionElement
{
	String serverUrl;
	String id;
	
	AdvertisingExtension ()
	{
	}
	
	
	public String getServerUrl ()
	{
		return serverUrl;
	}
	
	
	public String getId ()
	{
		return id;
	}
	
	
	public String getElementName ()
	{
		return "advertising";
	}
	
	
	public String getNamespace ()
	{
		return "toktv:protocol:advertising#manual";
	}
	
	
	public final String toXML ()
	{
		XmlStringBuilder xml = new XmlStringBuilder(this);
		
		// optAttribute skips null values, so a field that was never set adds no attribute.
		xml.optAttribute("serverURL", serverUrl);
		xml.optAttribute("id", id);
		
		xml.closeEmptyElement();
		
		return xml.toString();
	}
}
