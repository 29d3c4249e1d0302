/*
 * Handles the Close button of the wrong-credentials dialog: it dismisses the dialog, empties the
 * activity's password field, focuses that field and shows the keyboard so the user can type again.
 */
package tv.tok.ui.tpservices;

import android.content.DialogInterface;

import tv.tok.util.KeyboardUtils;

class ClearPasswordClickListener
	implements DialogInterface.OnClickListener
{
	final TPServiceLoginCallback loginCallback;
	
	ClearPasswordClickListener( TPServiceLoginCallback loginCallback )
	{
		this.loginCallback = loginCallback;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		dialog.dismiss();
		
		loginCallback.activity.passwordField.setText("");
		loginCallback.activity.passwordField.requestFocus();
		KeyboardUtils.showKeyboard(loginCallback.activity.passwordField);
	}
}
