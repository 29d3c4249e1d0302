/*
 * Plugs GroupPhotoParser into Smack as the parser for <groupphoto> extension elements in the
 * groupphoto namespace. register must run before such stanzas arrive, and the private constructor
 * leaves register as the only way to create an instance.
 */
package tv.tok.xmpp.groupphoto;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupPhotoProvider extends ExtensionElementProvider<GroupPhoto> {

    public static void register() {

        String namespace = "toktv:protocol:groupphoto";
        String elementName = "groupphoto";

        ExtensionElementProvider<GroupPhoto> provider = new GroupPhotoProvider();

        ProviderManager.addExtensionProvider(elementName, namespace, provider);
    }

    private GroupPhotoProvider() {
    }

    @Override
    public GroupPhoto parse(XmlPullParser parser, int depth_already) throws XmlPullParserException, IOException, SmackException {

        GroupPhoto groupPhoto =  GroupPhotoParser.parseGroupPhoto(parser);

        return groupPhoto;
    }
}
