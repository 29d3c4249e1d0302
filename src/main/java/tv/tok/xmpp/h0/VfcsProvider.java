/*
 * Registers and implements the Smack provider that turns vfcs elements in the toktv:protocol:vfc
 * namespace into VfcsElement objects by delegating to VfcsParser.
 */
package tv.tok.xmpp.h0;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VfcsProvider extends ExtensionElementProvider<VfcsElement> {
	public static void register() {
		// This must run before such stanzas arrive for this provider to be used. The private
		// constructor leaves this method as the only way to create an instance.
		ProviderManager.addExtensionProvider("vfcs", "toktv:protocol:vfc", new VfcsProvider());
	}

	private VfcsProvider() { }

	@Override
	public VfcsElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		return VfcsParser.parse(parser, "toktv:protocol:vfc");
	}
}
