/*
 * Helps share text and a photo file to the Instagram app through an ACTION_SEND intent. share asks
 * findShareIntent for a send intent pinned to the Instagram package, adds the extras, and starts
 * it through a system chooser. When Instagram isn't found, or launching throws, the user sees a
 * toast and share returns false. isInstalled is a separate check that only asks the package
 * manager whether the package exists.
 */
package tv.tok.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;

public class InstagramShare
{

    private final static String TAG = AppConfig.logTag + ".InstagramUtils";

    /**
     * Lists the activities that accept ACTION_SEND for mimeType and returns the intent bound to
     * the first one from the Instagram package, or null if none matches.
     */
    private static Intent findShareIntent(Context context, String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);

        PackageManager packManager = context.getPackageManager();
        List<?> resolvedInfoList = packManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean resolved = false;
        for (Object o : resolvedInfoList)
        {
            ResolveInfo resolveInfo = (ResolveInfo)o;
            String packageName = resolveInfo.activityInfo.packageName;

            if (packageName.equals("com.instagram.android"))
            {
                intent.setPackage(packageName);
                resolved = true;
                break;
            }
        }

        if (resolved) return intent;
        else return null;
    }

    public static boolean isInstalled(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            // An absent package makes this throw (NameNotFoundException), which the catch turns
            // into false.
            packageManager.getApplicationInfo("com.instagram.android", PackageManager.GET_META_DATA);
        }
        catch (Exception e)
        {
            return false;
        }
            
        return true;
    }

    public static boolean share(Context context, String text, File photoFile, String mimeType)
    {
        Intent intent = findShareIntent(context, mimeType);

        if (intent == null)
        {
            Toast.makeText(context, R.string.toktv_instagram_missing_app, Toast.LENGTH_LONG).show();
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
                // The photo is attached as a URI built by AppConfig.getFileUri, not as a raw path,
                // and the MIME type is set again alongside it.
                intent.putExtra(Intent.EXTRA_STREAM, AppConfig.getFileUri(context, photoFile));
                intent.setType(mimeType);
            }

            Intent chooser = Intent.createChooser(intent, context.getString(R.string.toktv_share));
            context.startActivity(chooser);
            
            return true;
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "error launching instagram send intent", ex);
            Toast.makeText(context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }

}
