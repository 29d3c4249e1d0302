/*
 * Holds the parsed login reply. LoginMessageProvider fills the package-private fields directly,
 * and callers read them through the getters. Any element missing from the reply leaves its field
 * null.
 */
package tv.tok.xmpp.login;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.xmpp.h0.VfcsElement;

public class LoginResult extends IQ {

    /**
     * Decoded text of the message element; null when its text attribute is absent or empty.
     */
    String             message;
    Dimension[]        dimensions;
    AudioSettings      audioSettings;
    PreviewSettings    previewSettings;
    ConfigSettings     configSettings;
    VfcsElement        vfcs;

    /**
     * Package-private, so only code in this package can create a result.
     */
    LoginResult() {
        super("query", "toktv:protocol:login#message");
    }

    public String getMessage() {
        return message;
    }

    public Dimension[] getDimensions() {
        return dimensions;
    }

    public PreviewSettings getPreviewSettings() {
        return previewSettings;
    }

    public ConfigSettings getConfigSettings() {
        return configSettings;
    }

    public VfcsElement getVfcs() {
        return vfcs;
    }

    /**
     * One analytics pair. The provider keeps only pairs whose index and value are both non-empty,
     * so neither getter returns null for a parsed entry.
     */
    public static class Dimension {
        String index;
        String value;

        public String getIndex() {
            return index;
        }

        public String getValue() {
            return value;
        }
    }

    public static class AudioSettings {
    }

    public static class PreviewSettings {
        String backgroundUrl;
        boolean preview;
        boolean previewSound;
        String previewSoundUrl;
        boolean previewVibrate;

        public String getBackgroundUrl() {
            return backgroundUrl;
        }

        public boolean isPreview() {
            return preview;
        }

        public boolean isPreviewSound() {
            return previewSound;
        }

        public String getPreviewSoundUrl() {
            return previewSoundUrl;
        }

        public boolean isPreviewVibrate() {
            return previewVibrate;
        }
    }

    /**
     * The booleans default to false here. The provider sets ntpEnabled to true before reading, and
     * ntpPort is 0 when the port is missing or not a valid int.
     */
    public static class ConfigSettings {
        String userSearchUrl;
        String geolocationUrl;
        boolean notifications = false;
        boolean groupChat = false;
        boolean ntpEnabled;
        String ntpHost;
        int ntpPort;

        public String getUserSearchUrl() {
            return userSearchUrl;
        }

        public String getGeolocationUrl() {
            return geolocationUrl;
        }

        public boolean isGroupChat() {
            return groupChat;
        }

        public boolean isNotifications() {
            return notifications;
        }

        public boolean isNtpEnabled() {
            return ntpEnabled;
        }

        public String getNtpHost() {
            return ntpHost;
        }

        public int getNtpPort() {
            return ntpPort;
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();
        return builder;
    }
}
