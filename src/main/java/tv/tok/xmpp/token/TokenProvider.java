/*
 * Parses the attachments token query result into a TokenResult holding the serverURL attribute and
 * the text of the token element. parse walks the query with a depth counter and calls parseFields
 * on each token element in the namespace. parseFields reads the attribute, gathers the text and
 * consumes the token's end tag, which is why parse does not raise depth for it.
 */
package tv.tok.xmpp.token;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPP Token IQ provider
 */
public class TokenProvider extends IQProvider<TokenResult>
{
	public static void register()
	{
		ProviderManager.addIQProvider ("query", "toktv:protocol:attachments#token", new TokenProvider());
	}


	private TokenProvider ()
	{
	}


	@Override
	public TokenResult parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
		TokenResult result;
		int elementType;
		int depth;
		String tag;
		String ns;

		result = new TokenResult();
		depth = 0;
		while (depth >= 0)
		{
			elementType = parser.next();
			if (elementType == XmlPullParser.START_TAG)
			{
				tag = parser.getName();
				ns = parser.getNamespace();
				// There is no depth check, so a token element nested deeper is read as well, and a
				// later token element overwrites the fields of an earlier one.
				if (ns.equals("toktv:protocol:attachments#token") && tag.equals("token"))
				{
					// parseFields consumes the end tag of the token element
					parseFields(parser, result);
				}
				else
				{
					// goto next depth level
					depth++;
				}
			}
			else if (elementType == XmlPullParser.END_TAG)
			{
				// back to the previous depth level
				depth--;
			}
		}

		return result;
	}

	public void parseFields(XmlPullParser parser, TokenResult mi) throws XmlPullParserException, IOException, SmackException
	{
		StringBuilder str;
		int depth;
		int elementType;

		mi.serverUrl = parser.getAttributeValue("", "serverURL");

		str = null;
		depth = 0;
		while (depth >= 0)
		{
			elementType = parser.next();
			// Only text directly inside token counts. Text inside nested elements is skipped and
			// the pieces around them are joined, so <token>ab<x>c</x>d</token> gives "abd".
			if (elementType == XmlPullParser.TEXT && depth == 0)
			{
				if (str == null)
				{
					str = new StringBuilder();
				}
				str.append(parser.getText());
			}
			else if (elementType == XmlPullParser.START_TAG)
			{
				// goto next depth level
				depth++;
			}
			else if (elementType == XmlPullParser.END_TAG)
			{
				// back to the previous depth level
				depth--;
			}
		}

		// A token element with no text leaves token null rather than empty.
		mi.token = (str != null) ? str.toString() : null;
	}
}
