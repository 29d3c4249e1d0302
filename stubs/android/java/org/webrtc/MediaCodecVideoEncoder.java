// Stand-in for WebRTC's hardware encoder probe: asks MediaCodecList for a hardware H.264 encoder.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {

  public static boolean isH264HwSupported() {
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      // Any encoder outside the two software prefixes counts; WebRTC checks a vendor allowlist and
      // color formats.
      if (!info.isEncoder() || info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android.")) {
        continue;
      }
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase("video/avc")) {
          return true;
        }
      }
    }
    return false;
  }
}
