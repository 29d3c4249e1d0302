/*
 * Holds a default share text and per-platform overrides filled by GroupPhotoParser. getText falls
 * back to the default when the platform is null or has no entry, and it never returns null.
 */
package tv.tok.xmpp.groupphoto;

import java.util.HashMap;
import java.util.Map;

import tv.tok.util.StringUtils;

public class ShareTexts {

    public enum Platform {
        FACEBOOK,
        TWITTER,
        INSTAGRAM,
        WECHAT
    }

    String defaultText;
    final Map<Platform, String> textsByPlatform = new HashMap<>();

    public String getDefaultText() {
        return StringUtils.nullToEmpty(defaultText);
    }

    public String getText(Platform platform) {

        if (platform == null) {
            return getDefaultText();
        }

        String s = textsByPlatform.get(platform);
        if (s != null) {
            return StringUtils.nullToEmpty(s);
        } else {
            return getDefaultText();
        }
    }
}
