// Stand-in for the Facebook callback manager: routes activity results, by request code, to the
// callbacks registered for them.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

  public interface Callback {
    boolean onActivityResult(int resultCode, Intent data);
  }

  public static class Factory {
    public static CallbackManager create() {
      return new CallbackManager();
    }
  }

  private final Map<Integer, Callback> callbacks = new HashMap<>();

  public void registerCallback(int requestCode, Callback callback) {
    callbacks.put(requestCode, callback);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    Callback callback = callbacks.get(requestCode);
    return callback != null && callback.onActivityResult(resultCode, data);
  }
}
