/*
 * Callback interface an app implements to handle login and logout requests given a Context; each
 * method returns a boolean.
 */
package tv.tok;

import android.content.Context;

public interface TokTvAuthHandler {

    /**
     * Called when a login action is requested.
     *
     * @param context The available Context.
     */
    boolean onLoginActionRequested(Context context);

    /**
     * Called when a logout action is requested.
     *
     * @param context The available Context.
     */
    boolean onLogoutActionRequested(Context context);
}
