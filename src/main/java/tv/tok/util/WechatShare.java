/*
 * Share shortcut that limits AndroidShare to the single package named in PACKAGE.
 */
package tv.tok.util;

import android.content.Context;

import java.io.File;

public class WechatShare
{

    /**
     * Package name handed to both the installed check and the share intent.
     */
    private final static String PACKAGE = "com.tencent.mm";

    public static boolean isInstalled(Context context)
    {
        return AndroidShare.isInstalled(context, PACKAGE);
    }

    /**
     * Shares through Wechat only; see AndroidShare.
     */
    public static boolean share(Context context, String text, File photoFile, String mimeType)
    {
        return AndroidShare.share(context, PACKAGE, text, photoFile, mimeType);
    }
}
