/*
 * Listener notified when a call starts and when it ends.
 */
package tv.tok;

public interface TokTvCallListener {
    /**
     * Call has started.
     */
    void onCallStarted();
    /**
     * Call has ended.
     */
    void onCallEnded();
}
