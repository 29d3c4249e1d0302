/*
 * Parses the <query> child of a groupphoto IQ result into a GroupPhotoResult and hands the
 * <groupphoto> element to GroupPhotoParser. The loop counts depth from zero and ends when </query>
 * drives it to -1. Unknown elements are skipped by counting.
 */
package tv.tok.xmpp.groupphoto;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupPhotoResultProvider extends IQProvider<GroupPhotoResult> {

    public static void register() {

        String namespace = "toktv:protocol:groupphoto";
        String elementName = "query";

        IQProvider<GroupPhotoResult> provider = new GroupPhotoResultProvider();

        ProviderManager.addIQProvider(elementName, namespace, provider);
    }

    private GroupPhotoResultProvider() {
    }

    @Override
    public GroupPhotoResult parse(XmlPullParser parser, int depth_already) throws XmlPullParserException, IOException, SmackException {

        GroupPhotoResult gpResult = new GroupPhotoResult();

        int depth = 0;
        // User entry point, parser should ALREADY PASSED this StartTag.
        while (depth >= 0) {

            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {

                String name = parser.getName();
                String ns = parser.getNamespace();

                // Only the first direct <groupphoto> is parsed. A second one fails the null check,
                // falls through to the depth increment and is skipped like any unknown element, so
                // its content is ignored.
                if ((depth == 0)
                        && ns.equals("toktv:protocol:groupphoto")
                        && (name.equals("groupphoto"))
                        ) {
                    // there should be only ONE sub-module <groupphoto>
                    if (gpResult.groupPhoto == null) {
                        // The sub-parser stops on </groupphoto>, and the continue keeps that end
                        // tag from lowering depth.
                        gpResult.groupPhoto = GroupPhotoParser.parseGroupPhoto(parser);
                        continue;
                    }
                }
                depth += 1;
            } else if (event == XmlPullParser.END_TAG) {
                depth -= 1;
            }
        } // while

        return gpResult;
    }
}
