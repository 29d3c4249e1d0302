// Stand-in for a Facebook Graph response; it carries the error of a failed request.
package com.facebook;

public class GraphResponse {

  private final FacebookRequestError error;

  GraphResponse(FacebookRequestError error) {
    this.error = error;
  }

  public FacebookRequestError getError() {
    return error;
  }
}
