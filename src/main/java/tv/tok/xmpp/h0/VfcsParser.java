/*
 * Reads a vfcs element into a VfcsElement from a pull parser positioned on its start tag. It reads
 * the historySize attribute first, then each direct vfc child in the given namespace, and stops
 * once the closing vfcs tag is consumed. Attribute strings are trimmed and blanks become null.
 */
package tv.tok.xmpp.h0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class VfcsParser {
	public static VfcsElement parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException, SmackException {
		VfcsElement vfcs = new VfcsElement(namespace);

		// A missing, blank, non-numeric or negative historySize leaves the field at its int
		// default of 0.
		final String hs = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "historySize")));
		if (!StringUtils.isEmpty(hs)) {
			try {
				final int historySize = Integer.parseInt(hs);
				if (historySize >= 0) {
					vfcs.historySize = historySize;
				}
			} catch (Throwable ignored) { }
		}

		final List<VfcElement> arr = new ArrayList<VfcElement>();
		// depth counts open tags below vfcs, so 0 means a direct child, and the closing vfcs tag
		// drives it to -1 and ends the loop. For <vfcs><vfc/><vfc/></vfcs> it goes 0,1,0,1,0,-1
		// and collects two entries.
		int depth = 0;
		int eventType;
		while(depth >= 0) {
			if ((eventType = parser.next()) == XmlPullParser.START_TAG) {
				final String name = parser.getName();
				final String ns = parser.getNamespace();

				// Tags nested inside a vfc, or in another namespace, only move depth and are not
				// collected.
				if (depth == 0 && ns.equals(namespace) && "vfc".equals(name)) {
					final VfcElement vfc = new VfcElement(namespace);
					vfc.jid = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "jid")));
					vfc.name = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "name")));
					vfc.description = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "description")));
					vfc.welcome = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "welcome")));
					vfc.avatar = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "avatar")));
					vfc.cover = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "cover")));
					// Only the exact trimmed text true sets a flag; any other value, or no
					// attribute, gives false.
					vfc.isDefault = "true".equals(StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "default"))));
					vfc.isPersisted = "true".equals(StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "persisted"))));

					String membersAttr = StringUtils.trimToNull(StringUtils.nullToEmpty(parser.getAttributeValue("", "members")));
					if (membersAttr != null) {
						try {
							vfc.members = Integer.parseInt(membersAttr);
						} catch (NumberFormatException e) {
							vfc.members = 0;
						}
					} else {
						vfc.members = 0;
					}

					arr.add(vfc);
				}

				++depth;
			} else if (eventType == XmlPullParser.END_TAG) {
				--depth;
			}
		}

		final int l;
		if ((l = arr.size()) > 0) {
			vfcs.elements = arr.toArray(new VfcElement[l]);
		}

		return vfcs;
	}
}
