/*
 * Registers and implements the Smack provider that reads a groupphoto element's attributes into a
 * GroupPhotoElement. register() must run before such elements are parsed this way.
 */
package tv.tok.xmpp.k;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class GroupPhotoProvider extends ExtensionElementProvider<GroupPhotoElement> {
	public static void register() {
		ProviderManager.addExtensionProvider("groupphoto", "toktv:protocol:groupphoto#background", new GroupPhotoProvider());
	}

	private GroupPhotoProvider() { }

	@Override
	public GroupPhotoElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		final GroupPhotoElement iq = new GroupPhotoElement();
		iq.backgroundUrl = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "backgroundUrl")));
		// preview and previewSound default to true, and only the exact untrimmed text false turns
		// them off. An absent attribute and the text ' false' both give true.
		iq.preview = !"false".equals(StringUtils.nullToEmpty(parser.getAttributeValue("", "preview")));
		iq.previewSound = !("false".equals(StringUtils.nullToEmpty(parser.getAttributeValue("", "previewSound"))));
		iq.previewSoundUrl = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "previewSoundUrl")));
		// previewVibrate defaults the other way: it is true only for the exact text true, and
		// false when absent or any other value.
		iq.previewVibrate = "true".equals(StringUtils.nullToEmpty(parser.getAttributeValue("", "previewVibrate")));

		return iq;
	}
}
