/*
 * Parses incoming attachment elements back into Attachment objects and registers itself with
 * Smack's ProviderManager for that element and namespace. parse walks the children, hands the
 * first img, audio or sound child to the matching helper, and skips everything else by depth
 * counting. Each helper starts with the parser on its element's start tag and must leave it on
 * that element's end tag, so that parse can continue with the next sibling. Bad numbers or bad
 * base64 are logged and replaced by 0 or null; they do not fail the stanza.
 */
package tv.tok.xmpp.attachment;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.AppConfig;
import tv.tok.xmpp.attachment.Attachment.AudioAttachment;
import tv.tok.xmpp.attachment.Attachment.ImageAttachment;
import tv.tok.xmpp.attachment.Attachment.SoundAttachment;

import static tv.tok.util.StringUtils.emptyToNull;
import static tv.tok.util.StringUtils.normalize;

/**
 * The {@link Attachment} provider.
 */
@SuppressLint("LongLogTag")
public class AttachmentProvider extends ExtensionElementProvider<Attachment> {
    private static final String LOG_TAG = AppConfig.logTag + ".AttachmentProvider";

    /**
     * Smack uses this provider only for stanzas parsed after this call.
     */
    public static void register() {
        ProviderManager.addExtensionProvider(
                "attachment", "toktv:protocol:attachments", new AttachmentProvider());
    }

    private AttachmentProvider() {
        // no-op
    }

    private static ImageAttachment parseImage(XmlPullParser xml)
            throws XmlPullParserException, IOException, SmackException {
        // Attributes must be read here, before the loop below moves the parser off the img start
        // tag.
        String src = emptyToNull(normalize(xml.getAttributeValue("", "src")));
        String url = emptyToNull(normalize(xml.getAttributeValue("", "url")));
        String widthStr = emptyToNull(normalize(xml.getAttributeValue("", "width")));
        String heightStr = emptyToNull(normalize(xml.getAttributeValue("", "height")));

        StringBuilder data = new StringBuilder();

        // depth counts open nested elements. The img end tag drives it to -1, which ends the loop
        // with the parser resting on that end tag.
        int depth = 0;
        while (depth >= 0) {
            int next = xml.next();
            // Only text directly inside img is kept, as the base64 thumbnail; text inside nested
            // elements is ignored. Fragments are joined without separators, and those that
            // emptyToNull turns into null are dropped.
            if (depth == 0 && next == XmlPullParser.TEXT) {
                String text = emptyToNull(normalize(xml.getText()));
                if (text != null) {
                    data.append(text);
                }
            } else if (next == XmlPullParser.START_TAG) {
                depth++;
            } else if (next == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        ImageAttachment attachment = new ImageAttachment();
        attachment.src = src;
        attachment.url = url;

        // Example: width="640" gives 640, while "0", "-5" or "abc" are logged and give 0, the same
        // value used when the attribute is missing.
        if (widthStr != null) {
            try {
                attachment.width = Integer.parseInt(widthStr);
                if (attachment.width < 1) {
                    // Sends non-positive values into the same catch block as unparseable ones.
                    throw new Exception();
                }
            } catch (Exception __) {
                Log.w(LOG_TAG, "invalid attached picture width: " + widthStr);
                attachment.width = 0;
            }
        } else {
            attachment.width = 0;
        }

        if (heightStr != null) {
            try {
                attachment.height = Integer.parseInt(heightStr);
                if (attachment.height < 1) {
                    throw new Exception();
                }
            } catch (Exception __) {
                Log.w(LOG_TAG, "invalid attached picture height: " + heightStr);
                attachment.height = 0;
            }
        } else {
            attachment.height = 0;
        }

        // With no text, data stays null. Undecodable base64 is logged and also yields null, while
        // src, url and the sizes are kept.
        if (data.length() > 0) {
            try {
                attachment.data = Base64.decode(data.toString(), Base64.DEFAULT);
            } catch (Exception __) {
                Log.w(LOG_TAG, "invalid attached picture thumbnail base64 data: " + heightStr);
                attachment.data = null;
            }
        }

        return attachment;
    }

    private static AudioAttachment parseAudio(XmlPullParser xml)
            throws XmlPullParserException, IOException, SmackException {
        String lengthStr = emptyToNull(normalize(xml.getAttributeValue("", "length")));
        String src = null;
        String type = null;

        // Same depth walk as parseImage. Only a source child directly under audio counts, and a
        // later one overwrites an earlier one's src and type, including with null.
        int depth = 0;
        while (depth >= 0) {
            int tag = xml.next();

            if (tag == XmlPullParser.START_TAG) {
                String name = xml.getName();
                String ns = xml.getNamespace();

                if (depth == 0 && ns.equals("toktv:protocol:attachments") && name.equals("source")) {
                    src = emptyToNull(normalize(xml.getAttributeValue("", "src")));
                    type = emptyToNull(normalize(xml.getAttributeValue("", "type")));
                }

                depth ++;
            } else if (tag == XmlPullParser.END_TAG) {
                depth --;
            }
        }

        AudioAttachment attachment = new AudioAttachment();
        attachment.src = src;
        attachment.type = type;

        // Length follows the width rule: a value that is missing, non-numeric or below 1 becomes
        // 0.
        if (lengthStr != null) {
            try {
                attachment.length = Integer.parseInt(lengthStr);
                if (attachment.length < 1) {
                    throw new Exception();
                }
            } catch (Exception __) {
                Log.w(LOG_TAG, "invalid attached audio length: " + lengthStr);
                attachment.length = 0;
            }
        } else {
            attachment.length = 0;
        }

        return attachment;
    }

    private static SoundAttachment parseSound(XmlPullParser xml)
            throws XmlPullParserException, IOException, SmackException {
        SoundAttachment attachment = new SoundAttachment();
        attachment.name = emptyToNull(normalize(xml.getAttributeValue("", "name")));
        attachment.author = emptyToNull(normalize(xml.getAttributeValue("", "author")));
        attachment.soundUrl = emptyToNull(normalize(xml.getAttributeValue("", "soundURL")));
        attachment.iconUrl = emptyToNull(normalize(xml.getAttributeValue("", "iconURL")));

        // sound carries only attributes, so this loop just consumes any children until the parser
        // sits on the sound end tag.
        int depth = 0;
        while (depth >= 0) {
            int next = xml.next();
            if (next == XmlPullParser.START_TAG) {
                depth++;
            } else if (next == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        return attachment;
    }

    @Override
    public Attachment parse(XmlPullParser xml, int __)
            throws XmlPullParserException, IOException, SmackException {
        Attachment attachment = new Attachment();

        int depth = 0;
        while (depth >= 0) {
            int next = xml.next();

            if (next == XmlPullParser.START_TAG) {
                String name = xml.getName();
                String ns = xml.getNamespace();

                // Only the first recognized child fills content. Later img, audio or sound
                // siblings, unknown names and other namespaces all fall through to depth counting
                // and are skipped.
                if (depth == 0 && ns.equals("toktv:protocol:attachments")) {
                    if (attachment.content == null) {
                        switch (name) {
                            case "img":
                                attachment.content = parseImage(xml);
                                // The helper has already consumed the child's end tag, so depth
                                // must not be raised here; raising it would leave the loop one
                                // level too deep and it would read past the attachment element.
                                continue;
                            case "audio":
                                attachment.content = parseAudio(xml);
                                continue;
                            case "sound":
                                attachment.content = parseSound(xml);
                                continue;
                        }
                    }
                }

                depth++;
            } else if (next == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        // content stays null when no recognized child was present.
        return attachment;
    }
}
