/*
 * Registers and implements the parser for the data element in tok:timestamp, reading its timestamp
 * attribute as microseconds into a TimestampElement. It reads only attributes of the start tag and
 * returns an element on every path. Missing, negative or unparseable values leave the timestamp
 * null and log a warning instead of failing.
 */
package tv.tok.xmpp.timestamp;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;

@SuppressLint("LongLogTag")
public class TimestampProvider extends ExtensionElementProvider<TimestampElement>
{
	static final private String TAG = AppConfig.logTag + ".TimestampProvider";


	public static void register()
	{
		ProviderManager.addExtensionProvider("data", "tok:timestamp", new TimestampProvider ());
	}


	private TimestampProvider ()
	{
	}


	@Override
	public TimestampElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
		TimestampElement mi;
		String timestamp;

		timestamp = parser.getAttributeValue("", "timestamp");
		timestamp = StringUtils.normalize (timestamp);
		timestamp = StringUtils.nullIfEmpty (timestamp);

		mi = new TimestampElement();

		if (timestamp != null)
		{
			try
			{
				// Integer division drops the sub-millisecond part, so 1500999 microseconds becomes
				// a Date at 1500 ms. Non-numeric or out-of-range text throws
				// NumberFormatException, which is caught below.
				long t = Long.parseLong(timestamp);
				if (t >= 0)
				{
					// Java time is in milliseconds since January 1 1970 00:00:00.000 UTC
					// the tok:timestamp value is the same except that it's in microseconds
					mi.timestamp = new Date(t / 1000);
				}
				else
				{
					Log.w(TAG, "invalid timestamp received in data tok:timestamp tag: " + timestamp);
				}
			}
			catch (Exception ex)
			{
				Log.w(TAG, "invalid timestamp received in data tok:timestamp tag: " + timestamp);
			}
		}
		else
		{
			Log.w(TAG, "null timestamp received in data tok:timestamp tag");
		}

		return mi;
	}
}
