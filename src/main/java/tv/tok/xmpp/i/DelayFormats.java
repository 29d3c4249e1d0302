/*
 * Holds the shared jabber:x:delay stamp format: a compact date, a literal T, then the time, in
 * GMT.
 */
package tv.tok.xmpp.i;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/*package*/ abstract class DelayFormats {
	static final SimpleDateFormat stampFormat;

	static {
		stampFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
		stampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
}
