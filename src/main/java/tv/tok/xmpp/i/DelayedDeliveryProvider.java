/*
 * Parses the stamp attribute of a jabber:x:delay x element into a DelayedDeliveryElement, once
 * register() has added this provider to Smack. An element is always returned; a missing or
 * unreadable stamp is logged as a warning and the stamp stays null.
 */
package tv.tok.xmpp.i;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;

@SuppressLint("LongLogTag")
public class DelayedDeliveryProvider extends ExtensionElementProvider<DelayedDeliveryElement> {
	private static final String TAG = AppConfig.logTag + ".DelayedDeliveryProvider";

	public static void register() {
		ProviderManager.addExtensionProvider("x", "jabber:x:delay", new DelayedDeliveryProvider());
	}

	private DelayedDeliveryProvider() { }

	@Override
	public DelayedDeliveryElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		String raw = StringUtils.trimToNull(
			StringUtils.nullToEmpty(parser.getAttributeValue("", "stamp"))
		);
		final DelayedDeliveryElement dde = new DelayedDeliveryElement();
		// Parse errors are caught here, so a malformed stamp yields an element without a stamp
		// instead of an exception from parse.
		if (raw != null) {
			try {
				dde.stamp = DelayFormats.stampFormat.parse(raw);
			} catch (Exception e) {
				Log.w(TAG, "invalid timestamp received in x jabber:x:delay tag: " + raw);
			}
		} else {
			Log.w(TAG, "null timestamp received in x jabber:x:delay tag");
		}

		return dde;
	}
}
