/*
 * Builds a MAM query IQ of type set that asks an archive for messages, optionally filtered by a
 * start time and paged with RSM max and after values. Each instance gets a fresh query id, sent as
 * queryid, so returned results can be matched through getQueryId.
 */
package tv.tok.xmpp.mam;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;

import tv.tok.util.StringUtils;

@SuppressLint("SimpleDateFormat")
public class MamQuery extends IQ {

    /**
     * Second precision in UTC, with no fraction part, unlike the stamp format
     * ArchivedMessageProvider parses.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private String queryId;

    private Date start;

    private int max;

    private String after;

	public MamQuery(String to, Date start, String after, int max) {
		super("query", "urn:xmpp:mam:1");
		this.setType(IQ.Type.set);
		// With an empty or null recipient, no to attribute is set.
		if (!StringUtils.isEmpty(to))
            this.setTo(to);
		this.queryId = StanzaIdUtil.newStanzaId();
		this.start = start;
		this.after = after;
		this.max = max;
	}

    public String getQueryId() {
        return queryId;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.packet.IQ#getIQChildElementBuilder(org.jivesoftware
	 * .smack.packet.IQ.IQChildElementXmlStringBuilder)
	 */
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
	    xml.attribute("queryid", queryId);
		xml.rightAngleBracket();
		// The data form, with its hidden FORM_TYPE field, is written only when a start time is
		// given.
		if (start != null) {
			xml.halfOpenElement("x");
			xml.xmlnsAttribute("jabber:x:data");
			xml.attribute("type", "submit");
			xml.rightAngleBracket();
			xml.halfOpenElement("field");
			xml.attribute("var", "FORM_TYPE");
			xml.attribute("type", "hidden");
			xml.rightAngleBracket();
			xml.openElement("value");
			xml.append("urn:xmpp:mam:1");
			xml.closeElement("value");
			xml.closeElement("field");

			if (start != null) {
				xml.halfOpenElement("field");
				xml.attribute("var", "start");
				xml.rightAngleBracket();
				xml.openElement("value");
				xml.escape(dateFormat.format(start));
                xml.closeElement("value");
                xml.closeElement("field");
			}

			xml.closeElement("x");
		}

        // A max of zero or less is left out, and the whole set element is left out when there is
        // no after either; max 50 with no after yields a set holding only max 50.
        if (max > 0 || after != null) {
            xml.halfOpenElement("set");
            xml.xmlnsAttribute("http://jabber.org/protocol/rsm");
            xml.rightAngleBracket();

            if (max > 0) {
                xml.openElement("max");
                xml.append(String.valueOf(max));
                xml.closeElement("max");
            }

            if (after != null) {
                xml.openElement("after");
                xml.escape(after);
                xml.closeElement("after");
            }

            xml.closeElement("set");
        }
		return xml;
	}
}
