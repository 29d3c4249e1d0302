/*
 * Records analytics in two sinks at once and, on request, echoes events to the app's receiver.
 * Each event or screen view becomes a hit for Tracker, enriched with custom dimensions from user
 * preferences, plus a matching tracking object for TrackingDispatcher. Events then go to
 * TokTv.getAnalyticsEventsReceiver() when propagate is true and a receiver is set. The overloads
 * without propagate pass true, so only explicit false calls, such as the daily SDK init event,
 * stay internal.
 */
package tv.tok;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import tv.tok.analytics.EventHit;
import tv.tok.analytics.Hit;
import tv.tok.analytics.ScreenViewHit;
import tv.tok.analytics.Tracker;
import tv.tok.tracking.TrackingDispatcher;
import tv.tok.tracking.TrackingEvent;
import tv.tok.tracking.TrackingScreenView;

public class TokTvAnalyticsHelper {

  public static void trackEvent(Context ctx, String category, String action, String label, Long value, boolean propagate) {
    EventHit ev = new EventHit(category, action, label, value);
    // Dimensions are attached before send so the Tracker hit carries them; the TrackingEvent gets
    // none.
    forwardCustomDimensions(ctx, ev);
    Tracker.getInstance().send(ev);
    TrackingEvent trackingEvent = new TrackingEvent(
        category,
        action,
        label,
        value
    );
    TrackingDispatcher.getInstance().track(trackingEvent);
    if (propagate) {
      TokTvAnalyticsEventsReceiver eventsReceiver = TokTv.getAnalyticsEventsReceiver();
      if (eventsReceiver != null) {
        // The receiver gets the same arguments, so a null label or value reaches it unchanged.
        eventsReceiver.trackEvent(ctx, category, action, label, value);
      }
    }
  }

  public static void trackEvent(Context ctx, String category, String action, String label, Long value) {
    trackEvent(ctx, category, action, label, value, true);
  }

  public static void trackEvent(Context ctx, String category, String action, String label, boolean propagate) {
    EventHit ev = new EventHit(category, action, label);
    forwardCustomDimensions(ctx, ev);
    Tracker.getInstance().send(ev);
    TrackingEvent trackingEvent = new TrackingEvent(
        category,
        action,
        label
    );
    TrackingDispatcher.getInstance().track(trackingEvent);
    if (propagate) {
      TokTvAnalyticsEventsReceiver eventsReceiver = TokTv.getAnalyticsEventsReceiver();
      if (eventsReceiver != null) {
        // Calls the four-argument receiver overload, which forwards a null value to the abstract
        // method.
        eventsReceiver.trackEvent(ctx, category, action, label);
      }
    }
  }

  public static void trackEvent(Context ctx, String category, String action, String label) {
    trackEvent(ctx, category, action, label, true);
  }

  public static void trackEvent(Context ctx, String category, String action, boolean propagate) {
    EventHit ev = new EventHit(category, action);
    forwardCustomDimensions(ctx, ev);
    Tracker.getInstance().send(ev);
    TrackingEvent trackingEvent = new TrackingEvent(
        category,
        action
    );
    TrackingDispatcher.getInstance().track(trackingEvent);
    if (propagate) {
      TokTvAnalyticsEventsReceiver eventsReceiver = TokTv.getAnalyticsEventsReceiver();
      if (eventsReceiver != null) {
        // Calls the three-argument receiver overload, so label and value both arrive as null.
        eventsReceiver.trackEvent(ctx, category, action);
      }
    }
  }

  public static void trackEvent(Context ctx, String category, String action) {
    trackEvent(ctx, category, action, true);
  }

  /**
   * Screen views are never forwarded to the receiver, whatever the propagate setting of other
   * calls.
   */
  public static void trackScreenView(Context ctx, String screenName) {
    ScreenViewHit sv = new ScreenViewHit(screenName);
    forwardCustomDimensions(ctx, sv);
    Tracker.getInstance().send(sv);
    TrackingScreenView trackingScreenView = new TrackingScreenView(screenName);
    TrackingDispatcher.getInstance().track(trackingScreenView);
  }

  static void trackSDKInit(Context ctx) {
      SharedPreferences prefs = AppConfig.getGlobalPreferences(ctx);
      long now = System.currentTimeMillis();
      // Fires at most once per 86,400,000 ms (24 h). With no stored time the default 0 makes the
      // first call always fire, and the time is stored only when the event is sent.
      if (now - prefs.getLong("analytics.initLastTime", 0) > 1000 * 60 * 60 * 24 /* 24h */) {
          trackEvent(ctx, "SDK", "init", false);
          prefs.edit()
              .putLong("analytics.initLastTime", now)
              .apply();
      }
  }

  /**
   * Copies every user preference whose key is ga.customDimensionValue. followed by a positive
   * integer into the hit. For example, key ga.customDimensionValue.3 with value 7 sets dimension 3
   * to "7". Preferences are read again for each hit, so changes apply to the next one.
   */
  private static void forwardCustomDimensions(Context ctx, Hit hit) {
    SharedPreferences userPreferences = AppConfig.getUserPreferences(ctx);
    for (Map.Entry<String, ?> e : userPreferences.getAll().entrySet()) {
      String key = e.getKey();
      Object value = e.getValue();
      if (!key.startsWith("ga.customDimensionValue.")) {
        continue;
      }
      if (value == null) {
        continue;
      }
      int index;
      try {
        // 24 is the prefix length, so only the suffix is parsed; a non-numeric suffix throws and
        // the entry is skipped.
        index = Integer.parseInt(key.substring(24));
      } catch (Exception ex) {
        continue;
      }
      // Zero and negative indices are ignored.
      if (index > 0) {
        hit.setCustomDimension(index, value.toString());
      }
    }
  }
}
