/*
 * Deprecated callback pair for login and logout requests, taking no Context.
 */
package tv.tok;

@Deprecated
public interface TokTvInjectedAuthHandler {
    void onLoginActionRequested();

    void onLogoutActionRequested();
}
