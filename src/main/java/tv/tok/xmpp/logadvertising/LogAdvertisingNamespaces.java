/*
 * Maps each advertising event to the XMPP namespace used by its request, its reply and its
 * provider registration. Because all three use this one switch, they stay in agreement.
 */
package tv.tok.xmpp.logadvertising;

abstract class LogAdvertisingNamespaces {

    private static String namespacePrefix = "toktv:protocol:log#advertising#";

    /**
     * Suffixes do not always follow the constant names: BANNER_IMPRESSION maps to display,
     * SOUND_PLAY to sound and VIDEO_CLICK to videoclickthru. A null event throws
     * NullPointerException at the switch.
     */
    static String getNamespace(LogAdvertisingEvent event) {
        switch (event) {
            case BANNER_IMPRESSION: return namespacePrefix + "display";
            case BANNER_CLICK: return namespacePrefix + "click";
            case VIDEO_START: return namespacePrefix + "videostart";
            case VIDEO_FIRST_QUARTILE: return namespacePrefix + "videofirstquartile";
            case VIDEO_MIDPOINT: return namespacePrefix + "videomidpoint";
            case VIDEO_THIRD_QUARTILE: return namespacePrefix + "videothirdquartile";
            case VIDEO_COMPLETE: return namespacePrefix + "videocomplete";
            case VIDEO_CLICK: return namespacePrefix + "videoclickthru";
            case VIDEO_CLOSE: return namespacePrefix + "videouserclose";
            case SOUND_VIEW: return namespacePrefix + "soundview";
            case SOUND_PLAY: return namespacePrefix + "sound";
            case BOT_LINK_VIEW: return namespacePrefix + "botlinkview";
            case BOT_LINK_CLICK: return namespacePrefix + "botlinkclick";
            case BOT_IMAGE_VIEW: return namespacePrefix + "botimagelinkview";
            case BOT_IMAGE_CLICK: return namespacePrefix + "botimagelinkclick";
        }
        // Reached only for a constant with no case above. Java needs a return or throw here
        // because it does not treat the switch as exhaustive.
        throw new RuntimeException("unknown log adv event: " + event);
    }
}
