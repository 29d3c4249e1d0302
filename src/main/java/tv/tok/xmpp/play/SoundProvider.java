/*
 * Registers a Smack extension provider that turns a sound element of the room play namespace into
 * a SoundExtension. It reads only the url attribute and steps past any child content.
 */
package tv.tok.xmpp.play;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class SoundProvider extends ExtensionElementProvider<SoundExtension> {

	public static void register() {
		final SoundProvider provider = new SoundProvider();
		ProviderManager.addExtensionProvider("sound", "toktv:protocol:room#play",
				provider);
	}

	private SoundProvider() {

	}

	@Override
	public SoundExtension parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		int eventType;
		// depth counts open tags below sound. For <sound><a/></sound>, <a> adds 1, </a> takes 1
		// away, and </sound> takes depth from 0 to -1. That ends the loop with the parser on
		// sound's own end tag.
		int depth = 0;

		SoundExtension extension = new SoundExtension();
		extension.url = StringUtils.trimToNull(StringUtils.unescape(parser.getAttributeValue("", "url")));

		// skip the rest of the element
		while (depth >= 0) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				depth++;
				continue;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
				continue;
			}
		}

		return extension;
	}
}
