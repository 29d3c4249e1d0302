/*
 * Models the chat message attachment extension: an outer attachment element in the
 * toktv:protocol:attachments namespace that wraps at most one image, audio or sound child. Each
 * child writes its own XML with Smack's XmlStringBuilder, and Attachment.toXML nests that XML
 * inside the outer element. The public constructors build outgoing attachments. The
 * package-private no-arg constructors and fields let AttachmentProvider fill instances directly
 * while parsing.
 */
package tv.tok.xmpp.attachment;

import android.util.Base64;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The message attachment extension element.
 */
public class Attachment implements ExtensionElement {
    /**
     * The base class of the attachment content.
     */
    public static abstract class AttachmentBase implements ExtensionElement {
        @Override
        public String getNamespace() {
            // Every content subclass shares the outer element's namespace, which is the namespace
            // AttachmentProvider checks before it dispatches on the element name.
            return "toktv:protocol:attachments";
        }
    }

    /**
     * The image attachment representation.
     */
    public static class ImageAttachment extends AttachmentBase {
        String src;
        String url;
        int width;
        int height;
        byte[] data;

        /**
         * Used by AttachmentProvider, which assigns the fields directly after parsing attributes
         * and text.
         */
        ImageAttachment() {}

        /**
         * Initializes the image attachment information.
         *
         * @param src the image source URI or {@code null}.
         * @param url the native image URL or {@code null}.
         * @param width the image width or zero.
         * @param height the image height or zero.
         * @param data the thumbnail image data or {@code null}.
         */
        public ImageAttachment(String src,
                               String url,
                               int width,
                               int height,
                               byte[] data) {
            this.src = src;
            this.url = url;
            this.width = width;
            this.height = height;
            this.data = data;
        }

        public String getSrc() {
            return src;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String getElementName() {
            return "img";
        }

        @Override
        public String toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.optAttribute("src", src);
            xml.optAttribute("url", url);
            // Width and height are always written, as "0" when unknown, whereas optAttribute
            // leaves src and url out entirely when they are null.
            xml.attribute("width", String.valueOf(width));
            xml.attribute("height", String.valueOf(height));
            xml.rightAngleBracket();
            if (data != null) {
                // NO_WRAP keeps the thumbnail base64 on one line of element text; parseImage joins
                // text fragments and decodes with DEFAULT, so the encoded data reads back.
                xml.append(Base64.encodeToString(data, Base64.NO_WRAP));
            }
            xml.closeElement(this);
            return xml.toString();
        }
    }

    public static class AudioAttachment extends AttachmentBase {
        String src;
        String type;
        int length;

        AudioAttachment() {}

        public AudioAttachment(String src,
                               String type,
                               int length) {
            this.src = src;
            this.type = type;
            this.length = length;
        }

        public String getSrc() {
            return src;
        }

        public String getType() {
            return type;
        }

        public int getLength() {
            return length;
        }

        @Override
        public String getElementName() {
            return "audio";
        }

        @Override
        public String toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            // A length of zero or less is left out, which matches the parser, which turns a
            // missing or non-positive length into 0.
            if (length > 0) {
                xml.attribute("length", String.valueOf(length));
            }
            xml.rightAngleBracket();

            // src and type go on a nested source child rather than on the audio element, which is
            // where parseAudio looks for them.
            xml.halfOpenElement("source");
            xml.optAttribute("src", src);
            xml.optAttribute("type", type);
            xml.closeEmptyElement();
            xml.closeElement(this);

            return xml.toString();
        }
    }

    public static class SoundAttachment extends AttachmentBase {
        String name;
        String author;
        String iconUrl;
        String soundUrl;

        SoundAttachment() {}

        public SoundAttachment(String name,
                               String author,
                               String iconUrl,
                               String soundUrl) {
            this.name = name;
            this.author = author;
            this.iconUrl = iconUrl;
            this.soundUrl = soundUrl;
        }

        public String getName() {
            return name;
        }

        public String getAuthor() {
            return author;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getSoundUrl() {
            return soundUrl;
        }

        @Override
        public String getElementName() {
            return "sound";
        }

        @Override
        public String toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.optAttribute("name", name);
            xml.optAttribute("author", author);
            xml.optAttribute("iconURL", iconUrl);
            xml.optAttribute("soundURL", soundUrl);
            // No rightAngleBracket comes before closeEmptyElement, so sound is a self-closing
            // element that carries only attributes.
            xml.closeEmptyElement();
            return xml.toString();
        }
    }

    /**
     * Null when the parser found no recognized child; getContent then returns null.
     */
    AttachmentBase content;

    Attachment() {}

    public Attachment(AttachmentBase content) {
        this.content = content;
    }

    /**
     * Returns the attachment content.
     *
     * @return the attachment content or {@code null}.
     */
    public AttachmentBase getContent() {
        return content;
    }

    @Override
    public String getElementName() {
        return "attachment";
    }

    @Override
    public String getNamespace() {
        return "toktv:protocol:attachments";
    }

    @Override
    public final String toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optAppend writes nothing when content is null, which yields an empty attachment element.
        xml.optAppend(content);
        xml.closeElement(this);
        return xml.toString();
    }
}
