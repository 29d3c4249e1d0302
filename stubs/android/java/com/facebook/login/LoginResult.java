// Stand-in for the Facebook login result: the issued token and the permissions declined this time.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * This class has no recently granted permission set, unlike the SDK's LoginResult.
 */
public class LoginResult {

  private final AccessToken accessToken;
  private final Set<String> recentlyDeniedPermissions;

  LoginResult(AccessToken accessToken, Set<String> recentlyDeniedPermissions) {
    this.accessToken = accessToken;
    this.recentlyDeniedPermissions = recentlyDeniedPermissions;
  }

  public AccessToken getAccessToken() {
    return accessToken;
  }

  public Set<String> getRecentlyDeniedPermissions() {
    return recentlyDeniedPermissions;
  }
}
