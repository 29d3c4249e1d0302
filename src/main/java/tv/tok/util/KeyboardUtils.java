/*
 * Showing and hiding the soft keyboard through the InputMethodManager system service, doing
 * nothing when the service is not available.
 */
package tv.tok.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils
{

    /**
     * The view should already have focus, as callers request it first.
     */
    public static void showKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // Flags 0 asks for the keyboard with no extra conditions.
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Any view of the window works, since the keyboard is closed by the window token.
     */
    public static void hideKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // A view not attached to a window has no token to give here.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
