package tv.tok.fileprovider;

import android.support.v4.content.FileProvider;

/**
 * This is a thin wrapper around the Android Support Library's FileProvider.
 */
public class TokTvFileProvider extends FileProvider {
}
