/*
 * Sending text and an optional photo with an ACTION_SEND intent, either through the system chooser
 * or limited to a single package, plus an installed-package check used by the package-specific
 * share helpers. Every failure ends in a general error toast and a false return, so callers only
 * need the boolean.
 */
package tv.tok.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import tv.tok.AppConfig;
import tv.tok.R;

public class AndroidShare
{

    /**
     * Log tag made from the app's tag with a class suffix.
     */
    private final static String TAG = AppConfig.logTag + ".AndroidShare";

    /**
     * Offers every app that accepts mimeType in the system chooser.
     */
    public static boolean share(Context context, String text, File photoFile, String mimeType)
    {
        return share(context, null, text, photoFile, mimeType);
    }

    /**
     * getApplicationInfo throws when the package is absent; any exception counts as not installed.
     */
    static boolean isInstalled(Context context, String packageName)
    {
        try
        {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * A SEND intent with the text and the photo, pinned to packageName unless it is null. Returns
     * false after a toast when no activity accepts it or the launch fails.
     */
    static boolean share(Context context, String packageName, String text, File photoFile, String mimeType)
    {
        // The type alone decides which apps match; the extras are added only after matching
        // succeeds.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (packageName != null)
        {
            intent.setPackage(packageName);
        }

        // Checked before starting the chooser; with a package set, a result of null means that
        // package cannot take this type.
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            Toast.makeText(context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            return false;
        }

        try
        {
            if (text != null)
            {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }

            if (photoFile != null)
            {
                intent.putExtra(Intent.EXTRA_STREAM, AppConfig.getFileUri(context, photoFile));
                // Lets the receiving app read the file URI without holding storage permission of
                // its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Even when pinned to one package the intent is wrapped in a chooser, titled with
            // toktv_share.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.toktv_share)));
            return true;
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "error launching send intent", ex);
            Toast.makeText(context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
