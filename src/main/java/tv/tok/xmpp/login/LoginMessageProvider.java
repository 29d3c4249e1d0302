/*
 * Turns an incoming IQ whose query child is in the login namespace into a LoginResult, walking the
 * pull parser one event at a time. parse reads the direct children of the query and hands each
 * known one to a sub-parser, which fills one field of the result and returns with the parser on
 * that element's end tag. Every loop keeps a depth counter that starts at 0 just after a start tag
 * and stops when it falls to -1, at the end tag of the element it began in, so unknown elements
 * and their children are skipped. registerProviders must run before the reply arrives.
 */
package tv.tok.xmpp.login;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;
import tv.tok.xmpp.h0.VfcsParser;

public class LoginMessageProvider extends IQProvider<LoginResult> {

    /**
     * Registers one shared provider instance for query elements in the login namespace. This is
     * how Smack knows to hand such replies to this class.
     */
    public static void registerProviders() {
        ProviderManager.addIQProvider("query", "toktv:protocol:login#message", new LoginMessageProvider());
    }

    /**
     * Returns the UTF-8 text encoded in the base64 "text" attribute of the current element and
     * leaves the parser on that element's end tag.
     */
    private static String parseBase64Text(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The attribute must be read before parser.next() moves off the start tag. A missing or
        // empty attribute returns null once the element has been skipped.
        String text = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "text")));
        final byte[] data;
        try {
            data = text == null ? null : Base64.decode(text, Base64.DEFAULT);
        } catch (Exception e) {
            // Base64.decode rejects bad input with an unchecked exception. It is rethrown as
            // IOException so the failure surfaces as one of parse's declared exceptions.
            throw new IOException("invalid base64", e);
        }
        // For <message text="..."/> the first next() is already the end tag, so depth goes from 0
        // to -1 at once. For <message><x/></message> it goes 1, then 0, then -1 on the message end
        // tag.
        int curDepth = 0;
        while (curDepth >= 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    ++curDepth;
                    break;
                case XmlPullParser.END_TAG:
                    --curDepth;
                    break;
            }
        }
        // Null means the attribute was absent or empty. This String constructor replaces malformed
        // UTF-8 bytes instead of rejecting them.
        return data == null ? null : new String(data, "UTF-8");
    }

    /**
     * Reads the analytics element, parsing only a dimensions element directly inside it. If
     * several appear the last one wins; if none appears the result is null rather than an empty
     * array.
     */
    private LoginResult.Dimension[] parseDimensions(XmlPullParser parser) throws XmlPullParserException, IOException {
        LoginResult.Dimension[] list = null;
        int curDepth = 0;
        while (curDepth >= 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    String namespace = parser.getNamespace();
                    if (curDepth == 0 && namespace.equals("toktv:protocol:login#message") && name.equals("dimensions")) {
                        // the list parser consumes the element's end tag
                        list = parseDimensionList(parser);
                        continue;
                    }
                    ++curDepth;
                    break;
                case XmlPullParser.END_TAG:
                    --curDepth;
                    break;
            }
        }
        return list;
    }

    /**
     * Collects each direct dimension child whose index and value are both present and non-empty:
     * <dimension index="1" value="x"/> is kept, one without a value is dropped. Nested elements
     * only move the depth. The loop ends on the dimensions end tag, which is why the caller
     * continues without counting it.
     */
    private LoginResult.Dimension[] parseDimensionList(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<LoginResult.Dimension>list = new ArrayList<LoginResult.Dimension>();
        int curDepth = 0;
        while (curDepth >= 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    String namespace = parser.getNamespace();
                    if (curDepth == 0 && namespace.equals("toktv:protocol:login#message") && name.equals("dimension")) {
                        LoginResult.Dimension dim = new LoginResult.Dimension();
                        dim.index = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "index")));
                        dim.value = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "value")));
                        if (dim.index != null && dim.value != null)
                            list.add(dim);
                    }
                    ++curDepth;
                    break;
                case XmlPullParser.END_TAG:
                    --curDepth;
                    break;
            }
        }
        return list.toArray(new LoginResult.Dimension[list.size()]);
    }

    /**
     * The attributes are read while the parser is still on the audio start tag; the loop then
     * skips to its end tag.
     */
    private static LoginResult.AudioSettings parseAudioSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
        LoginResult.AudioSettings audioSettings = new LoginResult.AudioSettings();
        String codec = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "codec")));
        String quality = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "quality")));
        String audioPerPacket = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "audioPerPacket")));
        String threshold = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "threshold")));

        int curDepth = 0;
        while (curDepth >= 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    ++curDepth;
                    break;
                case XmlPullParser.END_TAG:
                    --curDepth;
                    break;
            }
        }
        return audioSettings;
    }

    private static LoginResult.PreviewSettings parsePreviewSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
        LoginResult.PreviewSettings previewSettings = new LoginResult.PreviewSettings();

        // A missing or empty URL attribute becomes null.
        previewSettings.backgroundUrl = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "backgroundUrl")));
        // preview and previewSound default to true and turn false only for exactly "false"
        // (case-sensitive equals), so "False" or a missing attribute leaves them on.
        // previewVibrate is the reverse: it is true only for exactly "true".
        previewSettings.preview = !"false".equals(StringUtils.normalize(parser.getAttributeValue("", "preview")));
        previewSettings.previewSound = !"false".equals(StringUtils.normalize(parser.getAttributeValue("", "previewSound")));
        previewSettings.previewSoundUrl = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "previewSoundUrl")));
        previewSettings.previewVibrate = "true".equals(StringUtils.normalize(parser.getAttributeValue("", "previewVibrate")));

        int curDepth = 0;
        while (curDepth >= 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    ++curDepth;
                    break;
                case XmlPullParser.END_TAG:
                    --curDepth;
                    break;
            }
        }
        return previewSettings;
    }

    /**
     * Reads the config element's settings from attributes of its direct children; names it does
     * not handle are ignored. ntpEnabled starts true, so a reply without an ntp element keeps NTP
     * on. notifications and groupChat keep their false defaults unless set.
     */
    private LoginResult.ConfigSettings parseConfigSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
        LoginResult.ConfigSettings configSettings = new LoginResult.ConfigSettings();
        configSettings.ntpEnabled = true;
        int curDepth = 0;
        while (curDepth >= 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    String namespace = parser.getNamespace();
                    // depth only counts top-level elements of the login namespace
                    if (curDepth == 0 && namespace.equals("toktv:protocol:login#message")) {
                        switch (name) {
                            case "notifications":
                                // "on" in any letter case enables the flag. "off", an empty value
                                // or a missing attribute gives false, because
                                // equalsIgnoreCase(null) is false.
                                configSettings.notifications = "on".equalsIgnoreCase(StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "value"))));
                                break;
                            case "groupchat":
                                configSettings.groupChat = "on".equalsIgnoreCase(StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "value"))));
                                break;
                            case "usersearch":
                                configSettings.userSearchUrl = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "serverURL")));
                                break;
                            case "geolocation":
                                configSettings.geolocationUrl = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "serverURL")));
                                break;
                            case "ntp": {
                                // emptyIfNull guarantees a non-null string. Only "false" in any
                                // case disables NTP: "FALSE" disables it, but "0" or a missing
                                // attribute leaves it enabled.
                                String enabled = StringUtils.emptyIfNull(StringUtils.normalize(parser.getAttributeValue("", "enabled")));
                                configSettings.ntpEnabled = !"false".equalsIgnoreCase(enabled);
                                configSettings.ntpHost = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "host")));
                                // A missing port makes portStr null, so parseInt throws and the
                                // catch stores 0. "abc" or an out-of-range "99999999999" also
                                // gives 0, while "123" gives 123.
                                String portStr = StringUtils.nullIfEmpty(StringUtils.normalize(parser.getAttributeValue("", "port")));
                                try {
                                    configSettings.ntpPort = Integer.parseInt(portStr);
                                } catch (Exception e) {
                                    configSettings.ntpPort = 0;
                                }
                                break;
                            }
                        }
                        ++curDepth;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    --curDepth;
                    break;
            }
        }
        return configSettings;
    }

    @Override
    public LoginResult parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        int curDepth = 0;
        LoginResult result = new LoginResult();

        while (curDepth >= 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    String namespace = parser.getNamespace();
                    if (curDepth == 0 && namespace.equals("toktv:protocol:login#message")) {
                        // each sub-parser consumes its element's end tag
                        switch (name) {
                            case "message":
                                result.message = parseBase64Text(parser);
                                continue;
                            case "analytics":
                                result.dimensions = parseDimensions(parser);
                                continue;
                            case "audio":
                                result.audioSettings = parseAudioSettings(parser);
                                continue;
                            case "groupphoto":
                                result.previewSettings = parsePreviewSettings(parser);
                                continue;
                            case "config":
                                result.configSettings = parseConfigSettings(parser);
                                continue;
                            case "vfcs":
                                result.vfcs = VfcsParser.parse(parser, "toktv:protocol:login#message");
                                continue;
                        }
                    }
                    ++curDepth;
                    break;
                case XmlPullParser.END_TAG:
                    --curDepth;
                    break;
            }
        }
        return result;
    }
}
