// Stand-in for the Facebook SDK entry point: records initialization; there is no Facebook service.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

  private static Context applicationContext;

  public static synchronized void sdkInitialize(Context context) {
    applicationContext = context.getApplicationContext();
  }

  public static synchronized boolean isInitialized() {
    return applicationContext != null;
  }
}
