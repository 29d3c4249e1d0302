// Stand-in for a Facebook access token: the token text and its account id; the current token is
// set by the stand-in login and cleared on logout.
package com.facebook;

public final class AccessToken {

  private static AccessToken currentAccessToken;

  private final String token;
  private final String userId;

  public AccessToken(String token, String userId) {
    this.token = token;
    this.userId = userId;
  }

  public static synchronized AccessToken getCurrentAccessToken() {
    return currentAccessToken;
  }

  /**
   * Only a static field holds the current token here; the SDK also caches it on the device and
   * broadcasts the change.
   */
  public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
    currentAccessToken = accessToken;
  }

  public String getToken() {
    return token;
  }

  public String getUserId() {
    return userId;
  }
}
