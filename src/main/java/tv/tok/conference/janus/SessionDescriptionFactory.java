/*
 * Builds the MediaConstraints used for peer connections, offers, answers and camera capture, and
 * rewrites SDP text. Each constraint builder starts from a fresh MediaConstraints, adds receive
 * flags as mandatory entries, and adds IceRestart as an optional entry when asked. The SDP helpers
 * split the text on CRLF, edit individual lines, then join it again with CRLF after every line.
 * applySdpOptions is the entry point JanusMediaSession calls for each description it creates.
 */
package tv.tok.conference.janus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.MediaConstraints;
import org.webrtc.SessionDescription;

import tv.tok.AppConfig;

public class SessionDescriptionFactory {

    // -------- Constants
    private static final String logTag = AppConfig.logTag + ".TOKSessionDescriptionFactory";

    // --------------------------------------------------------------------------------------------
    public static MediaConstraints createOfferConstraints()
    {
        // Receive-both without ICE restart; JanusMediaSession uses it as the default offer
        // constraints and for answers.
        return createAudioVideoConstraints(false);
    }

    public static MediaConstraints createVideoOnlyConstraints()
    {
        return createVideoOnlyConstraints(false);
    }

    public static MediaConstraints createAudioOnlyConstraints()
    {
        return createAudioOnlyConstraints(false);
    }

    /**
     * The only builder that asks for both audio and video; restartIce uses it with true for peers
     * that are neither audio nor video.
     */
    public static MediaConstraints createAudioVideoConstraints(boolean iceRestart)
    {
        MediaConstraints constraints = new MediaConstraints();
        if(iceRestart) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        }
        addAudioVideoReceive(constraints);
        return constraints;
    }

    public static MediaConstraints createVideoOnlyConstraints(boolean iceRestart)
    {
        MediaConstraints constraints = new MediaConstraints();
        if(iceRestart) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        }
        // Only video reception is requested, so an offer built with this omits the
        // OfferToReceiveAudio flag.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return constraints;
    }

    public static MediaConstraints createAudioOnlyConstraints(boolean iceRestart)
    {
        MediaConstraints constraints = new MediaConstraints();
        if(iceRestart) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        }
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return constraints;
    }


    /**
     * Allows widths 160 to 480, heights 120 to 360, and 15 to 30 frames per second, since the
     * maximum is twice the minimum of 15.
     */
    public static MediaConstraints createVideoCaptureConstraints()
    {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minWidth", Integer.toString(160)));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(480)));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minHeight", Integer.toString(120)));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(360)));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(15)));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(15 * 2)));
        return constraints;
    }

    public static MediaConstraints createEmptyConstraints(){
        return new MediaConstraints();
    }

    /**
     * Used by createPeerConnection: receive both media, plus the SCTP data channel and DTLS-SRTP
     * flags as optional entries.
     */
    public static MediaConstraints createDataChannelConstraints()
    {
        MediaConstraints constraints = new MediaConstraints();
        addAudioVideoReceive(constraints);
        addDataChannelOptions(constraints);
        return constraints;
    }

    /**
     * Changes the argument in place and returns it so callers can chain calls.
     */
    private static MediaConstraints addAudioVideoReceive(MediaConstraints constraints){
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return constraints;
    }

    private static MediaConstraints addDataChannelOptions(MediaConstraints constraints){
        constraints.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }

    // Mangle SDP to prefer the given codec in the audio or video media line.
    static public String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        // The codec name is placed into the pattern as written, and the whole line must match, for
        // example "a=rtpmap:98 VP8/90000" with codec VP8 gives payload 98.
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // The loop stops once both an m-line of the wanted kind and a matching rtpmap have been
        // seen; until then each new match overwrites the earlier one.
        for (int i = 0; (i < lines.length)
                && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }

            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            AppConfig.logDebug(logTag, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            AppConfig.logDebug(logTag, "No rtpmap for " + codec);
            return sdpDescription;
        }
        AppConfig.logDebug(logTag, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex]);
        String[] origLineParts = lines[mLineIndex].split(" ");
        // An m-line needs media, port, proto and at least one payload. For "m=video 9 RTP/SAVPF 96
        // 97 98" with payload 98, the result is "m=video 9 RTP/SAVPF 98 96 97".
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            AppConfig.logDebug(logTag, "Change media description: " + lines[mLineIndex]);
        } else {
            AppConfig.logDebug(logTag, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // Every line, the last included, is followed by CRLF, so the output always ends with CRLF
        // even if the input did not.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    // Add a bitrate parameter to the a=fmtp line of |codec|, or add such a line.
    static public String setCodecBitrate (String codec, boolean isVideo, String sdp, int bitrateKbps) {
        String[] lines = sdp.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;

        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        // Only the first rtpmap that matches the codec is used, and its index marks where a new
        // fmtp line would go.
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            AppConfig.logDebug(logTag, "No rtpmap for " + codec + " codec");
            return sdp;
        }
        AppConfig.logDebug(logTag, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        // Finds an existing fmtp line for that payload with at least one key=value parameter; a
        // bare fmtp line does not match.
        Pattern codecPatternRtp = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPatternRtp.matcher(lines[i]);
            if (codecMatcher.matches()) {
                AppConfig.logDebug(logTag, "Found " + codec + " " + lines[i]);
                // Video adds a start bitrate in kbps, while audio adds a maximum in bits per
                // second; for example, 32 kbps becomes "maxaveragebitrate=32000".
                if (isVideo) {
                    lines[i] += "; " + "x-google-start-bitrate" + "=" + bitrateKbps;
                } else {
                    lines[i] += "; " + "maxaveragebitrate" + "=" + bitrateKbps * 1000;
                }
                AppConfig.logDebug(logTag, "Update remote SDP line: " + lines[i]);
                sdpFormatUpdated = true;
                break;
            }
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideo) {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " " + "x-google-start-bitrate"
                            + "=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " " + "maxaveragebitrate"
                            + "=" + bitrateKbps * 1000;
                }
                AppConfig.logDebug(logTag, "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    private static String swapPayloadOrder(String sdpDescription)
    {
        // Plain text replacement of every occurrence of the literal substring, wherever it appears
        // in the SDP.
        return sdpDescription.replace("111 103","103 111");
    }

    // Codec selection is not applied; the description is returned unchanged.
    private static String selectCodec(String codec, String sdpDescription)
    {
        return sdpDescription;
    }

    private static String preferH264(String sdpDescription)
    {
        return selectCodec("H264", sdpDescription);
    }

    private static String preferVP8(String sdpDescription)
    {
        return selectCodec("VP8", sdpDescription);
    }

    /**
     * A nonzero swapPayload runs swapPayloadOrder; both codec branches go through selectCodec,
     * which returns its input, so only the swap can change the text. The result keeps the original
     * description type.
     */
    public static SessionDescription applySdpOptions(SessionDescription original, int swapPayload, int preferedCodec, int bitRateKbps, int preferedFPS)
    {
        String sdpDescription;

        if(swapPayload == 0)
            sdpDescription = original.description;
        else
            sdpDescription = swapPayloadOrder(original.description);

        if(preferedCodec == 0)
            sdpDescription = preferH264(sdpDescription);
        else
            sdpDescription = preferVP8(sdpDescription);

        return new SessionDescription(original.type, sdpDescription);
    }
}
