package tv.tok.xmpp.groupphoto;

import org.jivesoftware.smack.packet.IQ;

/**
 * Response for given matchInfo
 *
 * <iq type='result'>
    <query xmlns="toktv:protocol:groupphoto">
        <groupphoto id="value" serverURL="value">
            <sharetexts>
                <sharetext><![CDATA[{value:default}]]></sharetext>
                <sharetext alt="facebook"><![CDATA[{value:facebook}]]></sharetext>
                <sharetext alt="twitter"><![CDATA[{value:twitter}]]></sharetext>
                <sharetext alt="instagram"><![CDATA[{value:instagram}]]></sharetext>
                <sharetext alt="wechat"><![CDATA[{value:wechat}]]></sharetext>
            </sharetexts>
        </groupphoto>
    </query>
 </iq>
 */
public class GroupPhotoResult extends IQ {

    // Set by GroupPhotoResultProvider.
    GroupPhoto groupPhoto;

    /**
     * Package-private because only GroupPhotoResultProvider creates it, setting groupPhoto
     * directly.
     */
    GroupPhotoResult() {
        super("query", "toktv:protocol:groupphoto");
    }

    public GroupPhoto getGroupPhoto() {
        return groupPhoto;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the <query> start tag. A null groupPhoto yields an empty <query>.
        xml.rightAngleBracket();

        if (groupPhoto != null) {
            // The appended string carries its own xmlns, so namespace context is not inherited
            // here.
            xml.append(groupPhoto.toXML());
        }

        return xml;
    }
}
