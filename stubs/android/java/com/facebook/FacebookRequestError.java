// Stand-in for a Facebook Graph request error.
package com.facebook;

public final class FacebookRequestError {

  private final String errorMessage;

  FacebookRequestError(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
