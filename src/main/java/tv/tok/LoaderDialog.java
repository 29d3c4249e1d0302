/*
 * Translucent progress dialog that replaces its content with the toktv_dialog_loader layout and
 * cannot be cancelled. ProgressDismissTask holds one of these, and ProgressDismissListener
 * dismisses it when logout completes.
 */
package tv.tok;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class LoaderDialog extends ProgressDialog {
    public LoaderDialog(Context context) {
        super(context, R.style.TokTv_AppTheme_Translucent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toktv_dialog_loader);
        setCancelable(false);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }
}
