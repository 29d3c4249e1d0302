// Stand-in for WebRTC's media constraints: mandatory and optional key/value lists.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /**
   * Mandatory and optional pairs count alike, and only the exact value "true" matches.
   */
  boolean isTrue(String key) {
    List<KeyValuePair> pairs = new ArrayList<>(mandatory);
    pairs.addAll(optional);
    for (KeyValuePair pair : pairs) {
      if (pair.key.equals(key) && "true".equals(pair.value)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "mandatory: " + mandatory + ", optional: " + optional;
  }
}
