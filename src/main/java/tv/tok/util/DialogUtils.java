/*
 * Builds an alert dialog themed with TokTv_Dialog, with its title and message taken from resource
 * ids and a single OK button that only dismisses it. The dialog is created but not shown.
 */
package tv.tok.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import tv.tok.R;

public class DialogUtils {

  public static Dialog createAlertDialog(Context context, int titleResId, int messageResId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
    builder.setTitle(titleResId);
    builder.setMessage(messageResId);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }

    });
    return builder.create();
  }

}
