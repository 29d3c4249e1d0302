/*
 * Base class an app extends to receive analytics events. Only the five-argument trackEvent is
 * abstract. The final shorter forms fill the missing label and value with null before calling it,
 * so one implementation sees every event.
 */
package tv.tok;

import android.content.Context;

/**
 * Implement this class to receive analytics events.
 * You should override the
 * {@link #trackEvent(Context, String, String, String, Long)} method.
 * The other methods are final convenience overloads that call
 * {@link #trackEvent(Context, String, String, String, Long)}.
 */
public abstract class TokTvAnalyticsEventsReceiver {

  /**
   * @param ctx The Context.
   * @param category The event category.
   * @param action The event action.
   * @param label The event label, may be null.
   * @param value The event value, may be null.
   */
  public abstract void trackEvent(Context ctx, String category, String action, String label, Long value);

  /**
   * @param ctx The Context.
   * @param category The event category.
   * @param action The event action.
   * @param label The event label, may be null.
   */
  public final void trackEvent(Context ctx, String category, String action, String label) {
    // An event without a value arrives with value null, so implementations must accept a null
    // Long.
    trackEvent(ctx, category, action, label, null);
  }

  /**
   * @param ctx The Context.
   * @param category The event category.
   * @param action The event action.
   */
  public final void trackEvent(Context ctx, String category, String action) {
    // Both label and value arrive as null here.
    trackEvent(ctx, category, action, null, null);
  }
}
